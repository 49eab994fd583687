/*
 * Drives the app from start to finish under Robolectric with native graphics. It launches
 * CountryActivity, waits for the intent that activity starts, then launches FragmentsController
 * with that intent and visits each pager page and then the drawer. After each screen it waits,
 * draws the window's decor view into a bitmap, writes it as a PNG and prints the rows it read.
 * Page rows come from binding each adapter position into a fresh view holder, so rows off screen
 * are printed too.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.texts;
import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.sellenor.afriquelive.FragmentsController;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do (README "Start the app"): the launcher with the back-end stand-in,
 * its hand-over to the main screen, each page and the drawer. Writes a screenshot of each screen to
 * the directory in the system property shots.dir and prints what each screen lists.
 * Not part of the test suite: run with {@code mvn clean test -Dtest=StartApp}.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Falls back to target/shots, relative to the working directory, when shots.dir is unset;
     * start creates the directory before the first screenshot.
     */
    private final File shots = new File(System.getProperty("shots.dir", "target/shots"));

    @Test public void start() throws Exception {
        AppTestSupport.startApp();
        shots.mkdirs();

        CountryActivity launcher = AppTestSupport.launch(CountryActivity.class, null);
        shot(launcher, "1-launcher");
        // Peeking leaves the intent queued, so getNextStartedActivity on the next line can take
        // it.
        waitFor("the launcher's hand-over", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Launcher hands over to " + next.getComponent().getShortClassName()
                + " (code " + next.getStringExtra("code") + ")");

        // Passing the launcher's intent carries extras such as code into the main screen.
        FragmentsController main = AppTestSupport.launch(FragmentsController.class, next);
        AppTestSupport.finished(launcher);
        ViewPager pager = main.findViewById(R.id.pager);
        // Waits until the adapter exists and reports at least two pages; the page count is then
        // read only once, below.
        waitFor("the main screen's pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 2);

        int pages = pager.getAdapter().getCount();
        for (int i = 0; i < pages; i++) {
            final int page = i;
            pager.setCurrentItem(page, false);
            String title = String.valueOf(pager.getAdapter().getPageTitle(page));
            // The page's fragment and list are looked up again on every poll, because the fragment
            // may not exist yet after setCurrentItem.
            waitFor("page " + title + " filled", () -> !items(list(main, page)).isEmpty());
            System.out.println("Page " + (page + 1) + ": " + title);
            for (String item : items(list(main, page))) System.out.println("  " + item);
            // Page files are numbered from 2, after the launcher's 1; for example, page 0 titled
            // "Top News" is saved as 2-page-Top_News.png, with each run of non-word characters
            // turned into an underscore.
            shot(main, (page + 2) + "-page-" + title.replaceAll("\\W+", "_"));
        }

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Clicks every ImageButton among the toolbar's direct children.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick(); // the drawer button
        }
        // The drawer slides in as frames are drawn.
        waitFor("the drawer open", () -> draw(main) != null && drawer.isDrawerOpen(GravityCompat.START));
        ListView navList = main.findViewById(R.id.navList);
        System.out.println("Drawer:");
        ListAdapter drawerItems = navList.getAdapter();
        for (int i = 0; i < drawerItems.getCount(); i++) {
            // Each row is built by the adapter with no view to recycle; rows whose text is empty
            // are not printed.
            String text = texts(drawerItems.getView(i, null, navList));
            if (!text.isEmpty()) System.out.println("  " + text);
        }
        // Numbered after the last page: with 3 pages, the pages use 2 to 4 and the drawer uses
        // 5-drawer.
        shot(main, (pages + 2) + "-drawer");
        System.out.println("Screenshots in " + shots);
    }

    /** The list of a page of the main screen (FragmentPagerAdapter tags its pages by pager id and item id). */
    private static RecyclerView list(FragmentsController main, int page) {
        // The cast requires a FragmentPagerAdapter, whose default getItemId returns the position
        // itself.
        long id = ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getItemId(page);
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + id);
        // Returns null until the page's fragment and its view exist; items then returns an empty
        // list, which keeps the caller's wait polling.
        return f == null || f.getView() == null ? null : find(f.getView());
    }

    private static RecyclerView find(View v) {
        // Depth-first search for the first RecyclerView that already has an adapter; one without
        // an adapter is searched as an ordinary ViewGroup.
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = find(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The texts of each row of a list, as its adapter shows them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> items(RecyclerView list) {
        List<String> res = new ArrayList<>();
        if (list == null) return res;
        RecyclerView.Adapter a = list.getAdapter();
        for (int p = 0; p < a.getItemCount(); p++) {
            // A new holder is created and bound for each position outside of layout, so all rows
            // are read whatever fits on screen.
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(p));
            a.bindViewHolder(h, p);
            String text = texts(h.itemView);
            if (!text.isEmpty()) res.add(text);
        }
        return res;
    }


    /**
     * Renders the whole window at its current size, drawer included; a width or height of zero
     * before layout would make createBitmap throw.
     */
    private static Bitmap draw(Activity a) {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    private void shot(Activity a, String name) throws Exception {
        // waitFor polls until two seconds of wall-clock time have passed.
        long settled = System.currentTimeMillis() + 2000; // images arrive after the lists
        waitFor("the screen to settle", () -> System.currentTimeMillis() > settled);
        Bitmap b = draw(a);
        File f = new File(shots, name + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("  [screenshot " + f.getName() + "]");
    }
}
