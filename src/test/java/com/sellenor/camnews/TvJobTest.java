package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.TVPlayerActivity;
import com.sellenor.afriquelive.fragments.TVStationFragment;
import com.sellenor.afriquelive.services.PlaybackService;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The TV job from the launcher: the TV page of the main screen lists the country's channels that the back-end
 * stand-in serves (CM: 42 with a stream, one without), page by page, and a tapped channel opens the video player.
 */
@RunWith(AppTestRunner.class)
public class TvJobTest {
    @Before public void start() { AppTestSupport.startApp(); }

    /** The launcher, its hand-over to the main screen, then a swipe to the TV page; returns its filled list. */
    private static RecyclerView tvList(FragmentsController[] mainOut) {
        // mainOut is a one-element array, so the caller gets the activity as well as the list.
        FragmentsController main = AppTestSupport.startMainScreen();
        mainOut[0] = main;
        ViewPager pager = main.findViewById(R.id.pager);
        waitFor("the main screen's pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 2);
        int tv = -1;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The TV page is found by its title, not by position, so reordering the pages does not
            // matter.
            if (main.getString(R.string.tvs).equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) tv = i;
        }
        assertTrue("a TV page", tv >= 0);
        pager.setCurrentItem(tv, false);
        // The pager creates the page's fragment and view later, so wait for a TVStationFragment
        // that has a view.
        waitFor("the TV page", () -> tvPage(main) != null);
        RecyclerView list = tvPage(main).getView().findViewById(R.id.List);
        // Children, not adapter items: rows must be laid out before their names can be read.
        waitFor("the TV channels", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private static TVStationFragment tvPage(FragmentsController main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TVStationFragment && f.getView() != null) return (TVStationFragment) f;
        }
        return null;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.media_title)).getText().toString();
    }

    /** The channels shown at the top of the list (the one served without a stream, third, is left out). */
    private static List<String> top(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Child order is screen order, so the list must be at the top with at least three rows
        // laid out. A missing child gives null and fails in name.
        for (int i = 0; i < 3; i++) names.add(name(list.getChildAt(i)));
        return names;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are searched, and null comes back when the channel is not on
            // screen.
            if (name.equals(name(list.getChildAt(i)))) return list.getChildAt(i);
        }
        return null;
    }

    /** Scrolls to the last row until no more rows come; returns the row count. */
    private static int scrollToEnd(RecyclerView list) {
        int count;
        do {
            count = list.getAdapter().getItemCount();
            // Each pass scrolls to the last item and then runs the main looper. The loop stops
            // when that adds nothing, e.g. 20, 40, 42, then 42 again, which returns 42.
            list.scrollToPosition(count - 1);
            shadowOf(Looper.getMainLooper()).idle();
        } while (list.getAdapter().getItemCount() > count);
        return count;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static final List<String> TOP = Arrays.asList("CRTV Television", "Canal 2 International", "Chaine Locale 01");

    @Test public void tvPageListsChannelsWithLogosLoadsMoreOnScrollAndRefreshes() {
        FragmentsController[] main = new FragmentsController[1];
        RecyclerView list = tvList(main);
        assertEquals("the first page", 20, list.getAdapter().getItemCount());
        assertEquals(TOP, top(list));
        waitFor("the channels' logos", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                Drawable logo = ((ImageView) list.getChildAt(i).findViewById(R.id.radio_icon)).getDrawable();
                // A row is ready only when its icon is a bitmap not made from the def_radio_icon
                // placeholder.
                if (!(logo instanceof BitmapDrawable) || shadowOf(logo).getCreatedFromResId() == R.drawable.def_radio_icon) return false;
            }
            return true;
        });

        // The channels past the first 20 are stored in the background; then they come page after page: 40, 42.
        MyStationDao stations = new MyStationDao(main[0]);
        // Two channels from 40 on means all 42 are stored.
        waitFor("all channels stored", () -> stations.getTVStationByCountry("CM", 40).size() == 2);
        assertEquals(42, scrollToEnd(list));
        // The 42 rows are the two named channels plus Chaine Locale 01 to 40.
        assertEquals("Chaine Locale 40", name(list.getChildAt(list.getChildCount() - 1)));

        // A push asks for the country's media again: the page reloads its TV channels from the first page.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.sellenor.camnews").putExtra("TYPE", "UPDATE_MEDIA").putExtra("CODE", "CM"));
        // The count falling back to 20 shows the list restarted from its first page.
        waitFor("the TV page reloaded from its first page", () -> list.getAdapter().getItemCount() == 20);
        assertEquals(TOP, top(list));
        assertEquals(42, scrollToEnd(list));

        // Refresh stations: a channel the device lost is fetched from the server again, and the page reloads.
        stations.delete(stations.getTVStationByCountry("CM", 40).get(1).getId());
        // Calls the menu handler directly with a fake item instead of opening the menu.
        tvPage(main[0]).onOptionsItemSelected(new RoboMenuItem(R.id.REFRESH_STATIONS));
        waitFor("the channel stored again and the page reloaded", () -> stations.getTVStationByCountry("CM", 40).size() == 2
                && list.getAdapter().getItemCount() == 20);
    }

    @Test public void tappedChannelPlaysInTheVideoPlayerAndStopsTheRadio() throws Exception {
        FragmentsController[] main = new FragmentsController[1];
        RecyclerView list = tvList(main);
        // The radio's state, as the screens that show it hear it.
        List<Integer> radioStates = new ArrayList<>();
        // Installed before the tap, so the radio's stop message is recorded.
        PlaybackService.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { radioStates.add(msg.getData().getInt("MSG_ID")); }
        });

        // The click goes to the title view, not to the whole row.
        row(list, "Canal 2 International").findViewById(R.id.media_title).performClick();
        Intent watch = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(TVPlayerActivity.class.getName(), watch.getComponent().getClassName());
        TVPlayerActivity tv = AppTestSupport.launch(TVPlayerActivity.class, watch);
        // Private fields read by name: renaming them in the player breaks these checks.
        Object video = field(tv, "player");
        assertEquals("http://media-host.example/tv/canal2.m3u8", field(video, "mUrl"));
        assertEquals("Canal 2 International", field(video, "mTitle"));
        assertEquals(true, field(video, "mPlaying"));
        waitFor("the radio stopped", () -> radioStates.contains(101));

        tv.onBackPressed();
        // isFinishing turns true as soon as finish is called.
        assertTrue("back leaves the player", tv.isFinishing());
    }
}
