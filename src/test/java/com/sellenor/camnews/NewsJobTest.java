/*
 * Drives the app end to end under Robolectric: the main screen starts, its jobs read every
 * configured feed into the database, and the tests check the stored rows, the refresh sent by the
 * alarm, the news page and its tags, the article page with sharing and comments, and the history
 * screen. Background work is awaited with waitFor rather than assumed done. Helpers find stored
 * articles by title, locate the news page on screen among the fragments, lay lists out tall enough
 * to bind every row, and collect card titles, counting each half of a paired card as its own card.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.HistoryActivity;
import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.adapters.DrawerAdapter;
import com.sellenor.afriquelive.fragments.VertChannelsFragment;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.MyRelatedfeedDao;
import com.sellenor.afriquelive.models.dao.CountryFeedDao;
import com.sellenor.afriquelive.models.dao.FeedDao;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** The news jobs from the app's start, on the back-end stand-in's feeds (stubs/standin/data/catalog.json). */
@RunWith(AppTestRunner.class)
public class NewsJobTest {
    /**
     * PONT and PONT_OUEST are one story carried by two channels, which the related-article linking
     * is expected to join.
     */
    static final String PONT = "Yaounde : le nouveau pont sur le Mfoundi ouvert a la circulation";
    static final String PONT_OUEST = "Yaoundé : le pont sur le Mfoundi enfin ouvert à la circulation";
    static final String DSCHANG = "Dschang : l'université fête ses étudiants";
    static final String LIONS = "Les Lions Indomptables convoquent trois nouveaux joueurs";

    Application app;

    /**
     * Only starts the app; each test opens the main screen itself, and that starts the feed
     * reading.
     */
    @Before public void start() {
        AppTestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Waits for all 18 articles, checks each stored row belongs to CM and none to the channel
     * answering 404, then makes the news channels due, fires the feed alarm and expects a
     * notification and a related link.
     */
    @Test public void feedsAreReadAtStartAndAgainByTheAlarm() throws Exception {
        AppTestSupport.startMainScreen();
        FeedDao feeds = new FeedDao(app);
        // 4 + 4 (ISO-8859-1) RSS news, 4 Atom sport, 3 economy, 3 culture; the retired sport feed answers 404
        waitFor("the articles of every feed", () -> feeds.listAll().size() == 18);
        List<String> channels = new ArrayList<>();
        for (CountryFeed c : new CountryFeedDao(app).listAll()) channels.add(c.getCategory() + "/" + c.getName());
        // Six channels are stored even though one yields no articles, so a 404 keeps its channel.
        assertEquals(6, channels.size());
        assertTrue(channels.toString(), channels.contains("sport/Archives Sport"));
        assertEquals("news", stored(DSCHANG).getCategory());
        assertEquals("Le Messager de l'Ouest", stored(DSCHANG).getName());
        assertEquals("https://feeds.example/news/lions-sport/1.html", stored(LIONS).getLink());
        for (Feed f : feeds.listAll()) {
            assertEquals("CM", f.getCode());
            assertFalse(f.getName().equals("Archives Sport"));
        }

        // An hour later: the news feeds are due again and Cameroun Actu has published its newest article.
        CountryFeedDao cfDao = new CountryFeedDao(app);
        // Moving lastUpdate two hours back makes the news channels due, and lowering the hash by
        // 3,600,000 ms sets the stored Last-Modified an hour earlier than the server's.
        for (CountryFeed c : cfDao.listAll()) {
            if (!c.getCategory().equals("news")) continue;
            c.setLastUpdate(new Date(System.currentTimeMillis() - 2 * 3600_000L));
            c.setHash(String.valueOf(Long.parseLong(c.getHash()) - 3600_000L)); // the Last-Modified of then
            cfDao.update(c);
        }
        // Deleting PONT makes it new again on the next read, so it is the article the alarm run
        // reports.
        feeds.delete(stored(PONT).getId());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm feedAlarm = null;
        // The last scheduled alarm whose saved intent targets a class ending in FeedAlarmReceiver
        // is kept; sending its PendingIntent runs the refresh as the alarm would.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith(".FeedAlarmReceiver")) feedAlarm = a;
        }
        assertNotNull("the feed alarm is set", feedAlarm);
        feedAlarm.operation.send();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor("the new article's notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification title must be PONT, the only article missing from the database before
        // the alarm.
        assertEquals(PONT, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("CM", stored(PONT).getCode());
        // and the related-article linking, run after the notification, links it to the same story in the other paper
        MyRelatedfeedDao related = new MyRelatedfeedDao(app);
        // getRelatedIds is polled until non-empty; its first id must be the other channel's
        // version of the same story.
        waitFor("the related articles linked", () -> !related.getRelatedIds(stored(PONT)).isEmpty());
        assertEquals(Long.valueOf(stored(PONT_OUEST).getId()), related.getRelatedIds(stored(PONT)).get(0));
    }

    /**
     * Waits for the news page to show PONT, checks the category filter and one card's source, age
     * and image, then refreshes after a read and switches to the sport tag.
     */
    @Test public void newsPageShowsTheCategoryAndSwitchesAndRefreshes() throws Exception {
        FragmentsController main = AppTestSupport.startMainScreen();
        List<String> titles = waitForTitles(main, PONT);
        assertTrue(titles.toString(), titles.contains(DSCHANG));
        // LIONS is a sport article, so the news page must not list it.
        assertFalse(titles.contains(LIONS));
        View card = card(newsList(main), PONT);
        assertEquals("Cameroun Actu", text(card, R.id.feed_source));
        // The publication date is shown as a relative age.
        assertTrue(text(card, R.id.feed_pubdate), text(card, R.id.feed_pubdate).contains("ago"));
        ImageView image = card.findViewById(R.id.ivImage);
        waitFor("the card's image", () -> image.getDrawable() != null);

        // An article read on its page leaves the list at the next refresh (pull to refresh).
        new MyFeedDao(app).markAsRead(stored(PONT).getId());
        VertChannelsFragment page = newsPage(main);
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor("the list reloaded without the read article", () -> {
            List<String> t = titles(newsList(main));
            // An empty list during the reload does not pass; the reloaded list must hold titles
            // and lack PONT.
            return !t.isEmpty() && !t.contains(PONT);
        });
        assertTrue(titles(newsList(main)).contains(DSCHANG));

        // The "Sport" tag switches the page to that category.
        ViewGroup tags = page.getView().findViewById(R.id.tagview);
        TextView sport = null;
        // Tags are matched by their text; the last child reading Sport is the one clicked.
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (((TextView) tags.getChildAt(i)).getText().toString().equals("Sport")) sport = (TextView) tags.getChildAt(i);
        }
        assertNotNull(sport);
        sport.performClick();
        List<String> sportTitles = waitForTitles(main, LIONS);
        assertFalse(sportTitles.contains(DSCHANG));
        // After the switch, the fragment on screen carries sport as its feed_category argument.
        assertEquals("sport", newsPage(main).getArguments().getString("feed_category"));
    }

    /**
     * Posts a comment, opens the article from its card, then checks the HTML loaded into the
     * WebView, the read mark, the share chooser, the link opening, the comment list and the page
     * surviving recreation.
     */
    @Test public void tappedArticleShowsItsPageSharesOpensTheLinkAndItsComments() throws Exception {
        FragmentsController main = AppTestSupport.startMainScreen();
        waitForTitles(main, DSCHANG);
        String link = stored(DSCHANG).getLink();
        // The comment is posted before the page opens, so the page's comment list can include it.
        comment("paul.eto@mail.example", DSCHANG, "Bravo aux diplomes de Dschang !");

        card(newsList(main), DSCHANG).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedViewActivity.class.getName(), open.getComponent().getClassName());
        FeedViewActivity page = AppTestSupport.launch(FeedViewActivity.class, open);
        android.webkit.WebView web = page.findViewById(R.id.feedWebView);
        waitFor("the article's page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<div class=\"title\">" + DSCHANG + "</div>"));
        assertTrue(html, html.contains("<div class=\"sub-title-left\">Le Messager de l'Ouest</div>"));
        assertTrue(html, html.contains("Cérémonie de remise des diplômes"));
        // The regex uses (?s) to match across lines and requires a whole number of hours.
        assertTrue(html, html.matches("(?s).*<div class=\"sub-title-right\">\\d+ hours ago</div>.*"));
        ImageView header = page.findViewById(R.id.image_header);
        waitFor("the article's image", () -> header.getDrawable() != null);
        // Showing the page marks the article read in the database.
        waitFor("the article marked read", () -> stored(DSCHANG).isReaded());

        // menu > share
        shadowOf(page).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(DSCHANG, send.getStringExtra(Intent.EXTRA_SUBJECT));

        // the title links to the original page
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        waitFor("the original page opened", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        // the comments on the article (topic = its title)
        waitFor("the comments", () -> {
            RecyclerView list = page.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        RecyclerView comments = page.findViewById(R.id.list);
        assertEquals(DSCHANG, ((CommentRecyclerAdapter) comments.getAdapter()).getEntry(0).get("article"));
        // Laid out by hand so the first row is bound and its text can be read.
        comments.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        comments.layout(0, 0, 1080, 4000);
        assertTrue(text(comments.getChildAt(0), R.id.comment).contains("Bravo aux diplomes de Dschang !"));

        // turned on its side, the page is made again and keeps its article
        org.robolectric.android.controller.ActivityController<FeedViewActivity> turned =
                org.robolectric.Robolectric.buildActivity(FeedViewActivity.class, open).setup().recreate();
        assertFalse(turned.get().isFinishing());
        android.webkit.WebView again = turned.get().findViewById(R.id.feedWebView);
        waitFor("the article's page again", () -> shadowOf(again).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(again).getLastLoadDataWithBaseURL().data.contains("<div class=\"title\">" + DSCHANG + "</div>"));
    }

    /**
     * Reads one article, opens History from the drawer and checks it lists only that article,
     * dimmed, then opens History from the options submenu and checks the intent's extras.
     */
    @Test public void historyListsTheArticlesRead() throws Exception {
        FragmentsController main = AppTestSupport.startMainScreen();
        waitForTitles(main, DSCHANG);
        card(newsList(main), DSCHANG).performClick();
        FeedViewActivity page = AppTestSupport.launch(FeedViewActivity.class, shadowOf(main).getNextStartedActivity());
        waitFor("the article marked read", () -> stored(DSCHANG).isReaded());
        page.finish();

        ListView drawer = main.findViewById(R.id.navList);
        // Drawer rows are recognised by the icon resource in their DrawerAdapter.ViewHolder tag,
        // not by position.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (row.getTag() instanceof DrawerAdapter.ViewHolder && ((DrawerAdapter.ViewHolder) row.getTag()).res == R.drawable.ic_history) {
                drawer.performItemClick(row, i, i);
            }
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
        HistoryActivity history = AppTestSupport.launch(HistoryActivity.class, next);
        RecyclerView list = history.findViewById(R.id.List);
        waitFor("the history list", () -> !titles(list).isEmpty());
        assertEquals(java.util.Collections.singletonList(DSCHANG), titles(list));
        TextView title = card(list, DSCHANG).findViewById(R.id.feed_title);
        assertEquals("read articles are dimmed", 0xe6555555, title.getCurrentTextColor());

        // the news page's options > History leads there too
        shadowOf(main).clickMenuItem(R.id.action_submenu);
        // The submenu opens as a popup window whose content view is a ListView of MenuItems,
        // matched by title.
        ListView options = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (String.valueOf(((android.view.MenuItem) options.getAdapter().getItem(i)).getTitle()).equals("History")) {
                options.performItemClick(null, i, i);
            }
        }
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("History", again.getStringExtra("feed_category"));
        assertEquals("CM", again.getStringExtra("feed_code"));
    }

    // ------------------------------------------------------------------------------------------

    Feed stored(String title) {
        // Queried afresh on each call, so waits see rows the jobs write later.
        Feed probe = new Feed();
        probe.setTitle(title);
        return new FeedDao(app).getByExample(probe);
    }

    /** The news page the pager shows. */
    static VertChannelsFragment newsPage(FragmentsController main) {
        // Several VertChannelsFragment instances may exist; the one whose view has a parent is the
        // page on screen, and null is returned when none has.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof VertChannelsFragment && f.getView() != null && f.getView().getParent() != null) {
                return (VertChannelsFragment) f;
            }
        }
        return null;
    }

    static RecyclerView newsList(FragmentsController main) {
        VertChannelsFragment page = newsPage(main);
        return page == null ? null : page.getView().findViewById(R.id.List);
    }

    static List<String> waitForTitles(FragmentsController main, String title) {
        // Polls until the title appears, then lays the list out once more to return every title.
        waitFor("the card " + title, () -> titles(newsList(main)).contains(title));
        return titles(newsList(main));
    }

    /** The titles of the cards, each card bound (the list laid out tall enough for all). */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // An empty list is returned while the page or its adapter is not ready, so waits keep
        // polling instead of failing.
        if (list == null || list.getAdapter() == null) return titles;
        // A 20,000 pixel tall layout lets the RecyclerView bind every row, not only those fitting
        // a screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        collect(list, titles, null);
        return titles;
    }

    /** The card (left or right half) showing the title. */
    static View card(RecyclerView list, String title) {
        // Laying the list out first binds every card before the search.
        titles(list);
        List<View> cards = new ArrayList<>();
        collect(list, new ArrayList<>(), cards);
        for (View c : cards) if (text(c, R.id.feed_title).equals(title)) return c;
        throw new AssertionError("no card " + title);
    }

    /**
     * Walks the view tree depth first; a view counts as one card when it holds a feed_title and is
     * a half of a pair, or a direct row of the RecyclerView with no pair inside. The list itself
     * is excluded because findViewById on it would find any row's title, and a matched card's
     * children are not visited.
     */
    private static void collect(View v, List<String> titles, List<View> cards) {
        TextView t = v.findViewById(R.id.feed_title);
        if (t != null && v.getId() != R.id.List && (v.getId() == R.id.article_left || v.getId() == R.id.article_right
                || v.getParent() instanceof RecyclerView && v.findViewById(R.id.article_left) == null)) {
            titles.add(t.getText().toString());
            if (cards != null) cards.add(v);
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), titles, cards);
        }
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Another reader comments on an article (the stand-in's push call). */
    static void comment(String email, String article, String text) throws Exception {
        // Posts form-encoded fields to the comments endpoint, naming the article by its title as
        // the page does.
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/feedcomments/push").openConnection();
        c.setDoOutput(true);
        String body = "EMAIL=" + URLEncoder.encode(email, "UTF-8") + "&COUNTRY=CM&CHANNEL=news&ARTICLE="
                + URLEncoder.encode(article, "UTF-8") + "&COMMENT=" + URLEncoder.encode(text, "UTF-8");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes("UTF-8"));
        }
        // A 200 response is required, and the body stream is closed to end the exchange.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }
}
