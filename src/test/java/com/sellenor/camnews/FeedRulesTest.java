/*
 * Checks, under Robolectric with AppTestSupport.startApp() run before each test, the rules the
 * news jobs rely on. FeedReader turns RSS and Atom documents into string maps. DateParser reads
 * the date forms those feeds and the back end use. Settings stores channels and articles and hands
 * them back grouped by category. Most tests register channels with channel(), push articles built
 * by articles(), then read them back through Settings or MyFeedDao queries; helpers flatten
 * grouped pages into title lists and build single card maps for the adapter.
 */
package com.sellenor.camnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;
import com.google.gson.Gson;
import com.sellenor.afriquelive.adapters.ArticleAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.dao.FeedDao;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.utils.DateParser;
import com.sellenor.afriquelive.utils.MutableInt;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules the news jobs rest on: feed parsing, dates, categories, read state, and the stored articles and channels. */
@RunWith(AppTestRunner.class)
public class FeedRulesTest {
    Application app;
    Settings settings;

    /**
     * Runs before each test, so every test works on a started app and reads settings through the
     * application context.
     */
    @Before public void start() {
        AppTestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
        settings = Settings.getInstance(app);
    }

    /**
     * Reads an RSS feed declared as ISO-8859-1, whose accented titles must come out intact, and an
     * Atom feed. Each item becomes a HashMap keyed by field name, with maintitle taken from the
     * channel name passed in and readed starting as no.
     */
    @Test public void readsRssInTheFeedsCharsetAndAtom() {
        FeedReader reader = new FeedReader(app);
        List<HashMap<String, String>> ouest = reader.read("https://feeds.example/rss/messager-ouest.xml", "Le Messager de l'Ouest", null);
        assertEquals(4, ouest.size());
        HashMap<String, String> first = ouest.get(0);
        assertEquals("Dschang : l'université fête ses étudiants", first.get("title"));
        assertTrue(first.get("description"), first.get("description").contains("<p>Cérémonie de remise des diplômes à l'amphithéâtre.</p>"));
        assertEquals("Le Messager de l'Ouest", first.get("maintitle"));
        assertEquals("https://feeds.example/news/messager-ouest/1.html", first.get("link"));
        assertEquals("https://images.example/img/news/messager-ouest-1.jpg", first.get("image"));
        assertEquals("ISO-8859-1", first.get("encoding"));
        assertEquals("no", first.get("readed"));
        // The timestamp field must be the pubdate parsed by DateParser, as epoch milliseconds in
        // text, so both values describe the same instant.
        assertEquals(String.valueOf(DateParser.parseDate(first.get("pubdate")).getTime()), first.get("timestamp"));

        List<HashMap<String, String>> lions = reader.read("https://feeds.example/atom/lions-sport.xml", "Lions Sport", null);
        assertEquals(4, lions.size());
        HashMap<String, String> entry = lions.get(0);
        assertEquals("Les Lions Indomptables convoquent trois nouveaux joueurs", entry.get("title"));
        // In Atom the link comes from an href attribute rather than element text.
        assertEquals("https://feeds.example/news/lions-sport/1.html", entry.get("link"));   // <link href="..."/>
        assertEquals("https://images.example/img/news/lions-sport-1.jpg", entry.get("image")); // from the summary's <img>
        assertEquals("Lions Sport", entry.get("maintitle"));
        // Atom dates keep their ISO form, ending in Z for UTC.
        assertTrue(entry.get("pubdate"), entry.get("pubdate").endsWith("Z"));
        // newest first, 90 minutes apart
        long t0 = Long.parseLong(entry.get("timestamp")), t1 = Long.parseLong(lions.get(1).get("timestamp"));
        // Ninety minutes is 90 * 60000 = 5,400,000 ms between the first two entries.
        assertEquals(90 * 60000L, t0 - t1);
    }

    /**
     * The five-argument read reports the HTTP status through the MutableInt and returns null, not
     * an empty list, when the server answers 404.
     */
    @Test public void aFeedThatAnswers404GivesNoArticles() {
        MutableInt status = new MutableInt(0);
        assertNull(new FeedReader(app).read("https://feeds.example/rss/sport-archives.xml", "Archives Sport", null, null, status));
        assertEquals(404, status.value);
    }

    @Test public void datesOfRssAtomAndTheBackEnd() {
        // Date.UTC counts years from 1900 and months from zero, which is why 126 and 11 appear;
        // every form below must reduce to this same instant.
        long t = Date.UTC(126, 11, 14, 13, 5, 30); // 2026-12-14 13:05:30 UTC
        assertEquals(t, DateParser.parseDate("Mon, 14 Dec 2026 13:05:30 +0000").getTime());
        // The offset is applied: 14:05:30 at +0100 is 13:05:30 UTC.
        assertEquals(t, DateParser.parseDate("Mon, 14 Dec 2026 14:05:30 +0100").getTime());
        assertEquals(t, DateParser.parseDate("Mon, 14 Dec 2026 13:05:30 GMT").getTime());
        // EST is five hours behind UTC, so 08:05:30 EST equals 13:05:30 UTC.
        assertEquals(t, DateParser.parseDate("Mon, 14 Dec 2026 08:05:30 EST").getTime());
        assertEquals(t, DateParser.parseDate("14 Dec 2026 13:05:30 UT").getTime());
        assertEquals(t, DateParser.parseDate("2026-12-14T13:05:30Z").getTime());
        assertEquals(t, DateParser.parseDate("2026-12-14T14:05:30+01:00").getTime());
        // Only the millisecond part of a longer fraction counts: .250123 adds 250 ms.
        assertEquals(t + 250, DateParser.parseDate("2026-12-14T13:05:30.250123Z").getTime());
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        local.setTimeZone(TimeZone.getDefault());
        // A timestamp with no zone is read in the default time zone, so formatting t in that zone
        // and parsing it back must return t.
        assertEquals(t, DateParser.parseDate(local.format(new Date(t))).getTime()); // the back end's local time
        // Empty, null and unparseable text all give null rather than an exception.
        assertNull(DateParser.parseDate(""));
        assertNull(DateParser.parseDate(null));
        assertNull(DateParser.parseDate("hier soir"));
    }

    /**
     * Registers eight enabled channels, each in its own category, plus one disabled channel, then
     * saves the server's category order as a JSON array of capitalised names.
     */
    @Test public void categoriesComeInTheServersOrderAndTheMenuIsCapped() {
        String[] cats = {"news", "sport", "economy", "culture", "politics", "tech", "sante", "musique"};
        for (int i = 0; i < cats.length; i++) {
            channel(cats[i], "Flux " + i, i, true);
        }
        channel("voyage", "Flux retire", 9, false);
        // Only two of the eight are named; their lower-cased order must come first, followed by
        // the other enabled categories, eight in all.
        settings.saveOnlineCategories("[\"Sport\",\"News\"]");

        List<String> active = settings.getCountryActiveCategories("CM");
        assertEquals(Arrays.asList("sport", "news"), active.subList(0, 2));
        assertEquals(8, active.size());
        // A category whose only channel is disabled is left out.
        assertFalse(active.contains("voyage"));
        // the short menu: at most media_max_tag (6) names, translated or capitalised
        List<String> menu = settings.getMinCountryActiveCategoriesForMenu("CM");
        // The short menu keeps the server's order for its first names, while the long variant
        // below is not capped and returns all eight.
        assertEquals(6, menu.size());
        assertEquals(Arrays.asList("Sport", "News"), menu.subList(0, 2));
        assertTrue(menu.toString(), menu.contains("Economy"));
        assertEquals(8, settings.getMaxCountryActiveCategoriesForMenu("CM").size());
        // a tag leads back to its category
        assertEquals("sante", settings.getCountryActiveCategoriesForMenuRealName("CM", "Sante"));
        assertEquals("sport", settings.getCountryActiveCategoriesForMenuRealName("CM", "Sport"));
    }

    /**
     * Pushes three articles to one channel, marks the middle one read, and checks that it leaves
     * the unread page and appears in the read history with readed set to yes.
     */
    @Test public void readArticlesLeaveTheUnreadListAndFillTheHistory() {
        channel("news", "Cameroun Actu", 1, true);
        settings.pushFeedGroup("CM", "news", "Cameroun Actu", articles(T, "A", "B", "C"), 0);
        MyFeedDao dao = new MyFeedDao(app);
        long b = byTitle("B").getId();
        // markAsRead returns a positive count the first time and -1 when the article is already
        // read.
        assertTrue(dao.markAsRead(b) > 0);
        assertEquals("read once", -1, dao.markAsRead(b));
        assertEquals(Arrays.asList("A", "C"), titles(settings.getVerticalChannelsFromCategory("CM", "news", null)));
        List<HashMap<String, Object>> history = settings.getVerticalChannelsReadFromCategory("CM");
        assertEquals(Collections.singletonList("B"), titles(history));
        @SuppressWarnings("unchecked")
        Map<String, String> read = ((List<Map<String, String>>) history.get(0).get("feeds")).get(0);
        assertEquals("yes", read.get("readed"));

        // a sponsored article stays listed once read
        Feed c = byTitle("C");
        // The flag is saved through FeedDao before the read mark, so the pages built afterwards
        // see it.
        c.setSponsorised(1);
        new FeedDao(app).update(c);
        dao.markAsRead(c.getId());
        // Read but sponsored, C still shows on the unread page and also joins the history, which
        // now holds B and C.
        assertEquals(Arrays.asList("A", "C"), titles(settings.getVerticalChannelsFromCategory("CM", "news", null)));
        assertEquals(2, titles(settings.getVerticalChannelsReadFromCategory("CM")).size());
    }

    /**
     * Binds four items through ArticleAdapter in a real RecyclerView: a read card, an unread card,
     * a pair whose right half is a read article stored as JSON under right_feed, and a footer row.
     */
    @Test public void cardsOfReadArticlesAreDimmed() {
        HashMap<String, String> read = card("Lu", "yes"), unread = card("Pas lu", "no");
        HashMap<String, String> pair = card("Gauche", "no");
        pair.put("right_feed", new Gson().toJson(card("Droite lue", "yes")));
        HashMap<String, String> footer = new HashMap<>();
        footer.put("footer", "--");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        ArticleAdapter adapter = new ArticleAdapter(activity, new ArrayList<>(Arrays.asList(read, unread, pair, footer)), a -> { });
        list.setAdapter(adapter);
        // Measuring and laying out at a fixed 1080 by 8000 makes the RecyclerView create and bind
        // its rows in a unit test, where no frame is drawn; it is run again after each change.
        Runnable layout = () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 8000);
        };
        layout.run();

        int dimmed = 0xe6555555, plain = 0xff555555;
        assertEquals(dimmed, title(list.getChildAt(0)).getCurrentTextColor());
        assertEquals(plain, title(list.getChildAt(1)).getCurrentTextColor());
        // In the pair the left half is unread and stays plain while the right half, parsed from
        // right_feed, is dimmed on its own.
        assertEquals(plain, title(list.getChildAt(2).findViewById(R.id.article_left)).getCurrentTextColor());
        TextView right = title(list.getChildAt(2).findViewById(R.id.article_right));
        assertEquals("Droite lue", right.getText().toString());
        assertEquals(dimmed, right.getCurrentTextColor());

        // a card shown for an alert and then for a plain article loses the alert's red
        list.setItemAnimator(null); // the same card is bound again
        // Alert 1 gives the rebound title a red background; setting it back to 0 and rebinding the
        // same row must clear it, so each bind has to reset that background.
        read.put("alert", "1");
        adapter.notifyItemChanged(0);
        layout.run();
        assertTrue(red(title(list.getChildAt(0))));
        read.put("alert", "0");
        adapter.notifyItemChanged(0);
        layout.run();
        assertFalse(red(title(list.getChildAt(0))));
    }

    /**
     * Red means the background is a ColorDrawable of exactly 0xffde001a; any other drawable or
     * colour counts as not red.
     */
    private static boolean red(View v) {
        return v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == 0xffde001a;
    }

    /**
     * Stores two channels in one category at positions 2 and 1, pushes articles to both, and reads
     * them back through the page, DAO and channel queries the jobs use.
     */
    @Test public void storedArticlesAndChannelsComeBackByTheQueriesTheJobsUse() {
        channel("news", "Cameroun Actu", 2, true);
        channel("news", "Le Messager de l'Ouest", 1, true);
        // the reader gives the newest first; a second read of the same items adds nothing
        assertEquals(4, settings.pushFeedGroup("CM", "news", "Cameroun Actu", articles(T, "A", "B", "C", "D"), 0));
        // pushFeedGroup returns how many articles were new; A and B are already stored, so the
        // second push adds 0 and the total stays 4.
        assertEquals(0, settings.pushFeedGroup("CM", "news", "Cameroun Actu", articles(T, "A", "B"), 0));
        assertEquals(4, settings.getAllFeedGroup("CM", "news", "Cameroun Actu").size());
        // E is one hour newer than A, so it becomes the newest article; it goes to the other
        // channel with 3 as the last argument, which its card reports as seek.
        HashMap<String, String> e = articles(T + 3600_000L, "E").get(0);
        assertTrue(settings.pushSingleFeed("CM", "news", "Le Messager de l'Ouest", e, 3) > 0);

        // the news page: newest first, two articles with images to a card
        List<HashMap<String, Object>> page = settings.getVerticalChannelsFromCategory("CM", "news", null);
        @SuppressWarnings("unchecked")
        List<Map<String, String>> cards = (List<Map<String, String>>) page.get(0).get("feeds");
        // With E, A, B, C, D stored newest first, the first card pairs E on the left with A on the
        // right and the second card starts with B.
        assertEquals(Arrays.asList("E", "B"), Arrays.asList(cards.get(0).get("title"), cards.get(1).get("title")));
        assertEquals("A", new Gson().fromJson(cards.get(0).get("right_feed"), Map.class).get("title"));
        assertEquals("3", cards.get(0).get("seek"));
        assertEquals("Le Messager de l'Ouest", cards.get(0).get("maintitle"));

        // the related-article linking's list: newest first, limited
        Feed probe = new Feed();
        probe.setCode("CM");
        probe.setCategory("news");
        // getListDESC matches the probe's code and category and returns at most 3 rows, newest
        // first: E, A, B.
        List<Feed> last = new MyFeedDao(app).getListDESC(probe, 3);
        assertEquals(3, last.size());
        assertEquals("E", last.get(0).getTitle());
        assertEquals("B", last.get(2).getTitle());

        // channels by position, each with the time it was last read
        List<HashMap<String, Object>> channels = settings.getFeedChannels("CM", "news");
        assertEquals("Le Messager de l'Ouest", channels.get(0).get("name"));
        // The channel at position 1 comes first and has never been read, so its lastUpdate is
        // null.
        assertNull(channels.get(0).get("lastUpdate"));
        // The probe carries the code, category, URL and name that channel() used, so
        // setChannelLastUpdate reaches the row shown second in getFeedChannels.
        CountryFeed actu = new CountryFeed("CM", "news");
        actu.setUrl(url("Cameroun Actu"));
        actu.setName("Cameroun Actu");
        Date read = new Date(T);
        assertTrue(settings.setChannelLastUpdate(actu, read) > 0);
        assertEquals(read, settings.getFeedChannels("CM", "news").get(1).get("lastUpdate"));
    }

    // ------------------------------------------------------------------------------------------

    void channel(String category, String name, int position, boolean enabled) {
        // Every channel is registered for country CM, with its URL from url(name) so tests can
        // rebuild it, and a hash made from its position.
        settings.pushChannel("CM", category, name, "desc", url(name), "hash-" + position, position, 0, 0,
                "https://images.example/img/feeds/logo.png", "https://feeds.example/news/", enabled);
    }

    static String url(String name) {
        // Each run of non-word characters becomes one dash and the result is lower-cased; for
        // example Flux 3 gives .../flux-3.xml.
        return "https://feeds.example/rss/" + name.replaceAll("\\W+", "-").toLowerCase() + ".xml";
    }

    /**
     * Base time, in epoch milliseconds, for the articles the tests push.
     */
    static final long T = 1_797_000_000_000L;

    /** Articles as the reader gives them, newest first (from the given time), 90 minutes apart, each with an image. */
    static ArrayList<HashMap<String, String>> articles(long t, String... titles) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (String title : titles) {
            HashMap<String, String> a = new HashMap<>();
            a.put("title", title);
            a.put("link", "https://feeds.example/news/x/" + title + ".html");
            a.put("description", "<p>Article " + title + ", assez long pour une page entiere de lecture.</p>");
            a.put("image", "https://images.example/img/news/" + title + ".jpg");
            a.put("maintitle", "Le Messager de l'Ouest");
            // pubdate holds Date.toString() text, while timestamp holds the exact milliseconds.
            a.put("pubdate", new Date(t).toString());
            a.put("timestamp", String.valueOf(t));
            a.put("readed", "no");
            list.add(a);
            // Each next title is 90 minutes older, so the first title given is the newest.
            t -= 90 * 60000L;
        }
        return list;
    }

    /**
     * Finds a stored article by title through FeedDao's query by example; titles are distinct in
     * these tests.
     */
    Feed byTitle(String title) {
        Feed probe = new Feed();
        probe.setTitle(title);
        return new FeedDao(app).getByExample(probe);
    }

    @SuppressWarnings("unchecked")
    static List<String> titles(List<HashMap<String, Object>> groups) {
        // Titles come out in display order; a paired card adds its left title, then the title
        // decoded from its right_feed JSON.
        List<String> titles = new ArrayList<>();
        for (HashMap<String, Object> g : groups) {
            for (Map<String, String> a : (List<Map<String, String>>) g.get("feeds")) {
                titles.add(a.get("title"));
                if (a.get("right_feed") != null) titles.add((String) new Gson().fromJson(a.get("right_feed"), Map.class).get("title"));
            }
        }
        return titles;
    }

    static HashMap<String, String> card(String title, String readed) {
        // A minimal article for the adapter, with image NONE and alert and seek at 0, so only
        // title and readed vary between cards.
        HashMap<String, String> a = new HashMap<>();
        a.put("id", "1");
        a.put("title", title);
        a.put("description", "<p>Texte</p>");
        a.put("link", "https://feeds.example/news/x/1.html");
        a.put("image", "NONE");
        a.put("maintitle", "Cameroun Actu");
        a.put("pubdate", "Mon, 14 Dec 2026 13:05:30 +0000");
        a.put("readed", readed);
        a.put("alert", "0");
        a.put("seek", "0");
        return a;
    }

    static TextView title(View card) {
        return card.findViewById(R.id.feed_title);
    }
}
