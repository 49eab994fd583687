/*
 * Exercises the app's FeedManager and FeedAgent directly against the test back end, with no
 * screens. It covers the country and feed catalogues, media lists and station submission, tokens
 * and profiles, comments, likes and abuse reports, stream metadata, notifications, invitations and
 * the playlist. Each test builds a new FeedManager on a freshly started app. Some calls return
 * their reply, while others hand it to a listener, which Remote or a lambda stores so waitFor can
 * poll it. Because the back end keeps state between tests, tests use separate countries, e-mails
 * or timestamp-based names.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.widget.ListView;
import com.google.gson.Gson;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnProfileUpdateListener;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListener;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.net.FeedAgent;
import com.sellenor.afriquelive.utils.Utils;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's back-end protocol, as its own FeedManager/FeedAgent calls it against the stand-in
 * (stubs/standin): the keys each call sends, the reply shapes it parses, and the error replies.
 */
@RunWith(AppTestRunner.class)
public class ProtocolTest {
    private static final String AMINA = "amina.ngono@mail.example"; // seeded user (stubs/standin/data/users.json)
    /**
     * Stream URL that the metadata test expects the CM titles map to hold an entry for.
     */
    private static final String MAGIC = "http://media-host.example/stream/magic";

    /**
     * Reset in start for every test; settings is the app-wide instance that the FeedManager calls
     * write into.
     */
    private Application app;
    private Settings settings;
    private FeedManager fm;

    @Before public void start() throws Exception {
        AppTestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
        settings = Settings.getInstance(app);
        fm = new FeedManager(app);
    }

    // ---------------------------------------------------------------- catalogue

    @Test public void countriesAndCountryFeedsAreParsedAndStored() throws Exception {
        // The back end's list, not the built-in one (which alone holds DZ).
        ArrayList<HashMap<String, String>> countries = fm.getCountries();
        // The back end's list is recognised by holding CM, SN, CI and GA but not DZ.
        List<String> codes = values(countries, "code");
        assertTrue(codes.toString(), codes.containsAll(Arrays.asList("CM", "SN", "CI", "GA")) && !codes.contains("DZ"));
        assertEquals("Cameroon", countries.get(codes.indexOf("CM")).get("country"));
        ListView list = new ListView(app);
        // loadCountries must give the list view an adapter with one row per country.
        fm.loadCountries(list, countries);
        assertEquals(countries.size(), list.getAdapter().getCount());

        // An unchanged signature gives no list: the caller keeps the stored one.
        HashMap<String, String> req = new HashMap<>();
        req.put("provider", "p");
        req.put("sig", settings.getCountriesSignature());
        req.put("action", "GETCOUNTRIES");
        // Sending the current signature makes getCountries return null, and FeedManager then
        // serves the same codes from what it stored.
        assertNull(new FeedAgent(app).getCountries(req));
        assertEquals(codes, values(fm.getCountries(), "code"));

        HashMap<String, Object> feeds = fm.getFeedChannelsByCode("CM", 0, 60);
        @SuppressWarnings("unchecked")
        List<HashMap<String, String>> channels = (List<HashMap<String, String>>) feeds.get("channels");
        // Channels are picked by name, not by position, since their order is not checked.
        HashMap<String, String> first = channels.get(values(channels, "name").indexOf("Cameroun Actu"));
        HashMap<String, String> second = channels.get(values(channels, "name").indexOf("Le Messager de l'Ouest"));
        assertEquals("News", first.get("category"));
        assertEquals("https://feeds.example/rss/cameroun-actu.xml", first.get("url"));
        // Each channel's hash must be 40 lowercase hex characters.
        assertTrue(first.get("hash").matches("[0-9a-f]{40}"));
        assertTrue(((List<?>) feeds.get("groups")).containsAll(Arrays.asList("News", "Sport", "Economy", "Culture")));
        List<Object> stored = new ArrayList<>();
        // The channels are also stored in settings under the lower-case group name "news", and
        // both picked urls must be among them.
        for (HashMap<String, Object> c : settings.getFeedChannels("CM", "news")) stored.add(c.get("url"));
        assertTrue(stored.toString(), stored.containsAll(Arrays.asList(first.get("url"), second.get("url"))));
    }

    @Test public void mediaListsAndStationSubmissions() {
        List<String> radios = Arrays.asList("CRTV Poste National", "Radio Balafon", "Magic FM Yaounde", "Radio Siantou");
        List<String> tvs = Arrays.asList("CRTV Television", "Canal 2 International", "Vision 4");
        HashMap<String, Object> media = fm.getCountryMedia("CM");
        assertTrue(values(media.get("radios"), "name").containsAll(radios));
        // Every radio must carry mt "radio" and every TV mt "tv". distinct keeps first-seen order,
        // so a single value gives a one-element list.
        assertEquals(Arrays.asList("radio"), distinct(values(media.get("radios"), "mt")));
        assertTrue(values(media.get("tvs"), "name").containsAll(tvs));
        assertEquals(Arrays.asList("tv"), distinct(values(media.get("tvs"), "mt")));
        assertTrue(values(media.get("feeds"), "feedUrl").contains("https://feeds.example/rss/cameroun-actu.xml"));
        // Fetching the country's media stores its signature, which must be 40 hex characters.
        assertTrue(settings.getCountryMediaSignature("CM").matches("[0-9a-f]{40}"));

        // GET_PROVIDER_MEDIA names its TV list "TV", not "TVS".
        HashMap<String, Object> local = fm.getProviderMediaLocal("CM");
        assertTrue(values(local.get("tvs"), "name").containsAll(tvs));
        assertEquals(Arrays.asList("tv"), distinct(values(local.get("tvs"), "mt")));
        assertTrue(values(local.get("radios"), "name").containsAll(radios));

        // The station lists page with LIMIT/OFFSET (models.Media, as StationFragment reads it).
        List<String> all = names(fm.getProviderMediaData("CM", 0, 0));
        assertTrue(all.containsAll(radios));
        assertEquals(all.subList(2, 4), names(fm.getProviderMediaData("CM", 2, 2)));

        // addstation: "0" added (the only success), "2" already known, "1" refused.
        String url = "http://media-host.example/stream/proto-km";
        assertEquals("0", fm.submitRadio("Radio Proto", "KM", "Test", "Talk", url));
        assertEquals("2", fm.submitRadio("Radio Proto", "KM", "Test", "Talk", url));
        assertEquals("1", fm.submitRadio("Radio Sans Lien", "KM", "", "", "not a url"));
        // Only the accepted station appears in KM's media.
        assertEquals(Arrays.asList("Radio Proto"), values(fm.getCountryMedia("KM").get("radios"), "name"));

        // A play counts a hit; the next station request reports it (HITS) and the lists carry it.
        settings.incrementHits(url);
        // The hit is stored under the hash of the URL. The next KM request is expected to report
        // it, so the first radio's hits must read 1.
        waitFor("the counted hit", () -> settings.getHits().contains(Utils.getRealSHA1(url)));
        assertEquals("1", fm.getProviderMediaData("KM", 0, 0).getRADIOS()[0].getHits());
    }

    // ---------------------------------------------------------------- token and profiles

    @Test public void tokenIsAskedOncePerCountryAndFillsTheProfileSettings() throws Exception {
        // Clears the token so get_token has to ask the back end.
        settings.setRegToken("");
        AtomicInteger answered = new AtomicInteger();
        OnProfileUpdateListener l = new OnProfileUpdateListener() {
            @Override public void onProfileUpdate(boolean updated) {}
            @Override public void onGetToken(boolean key) { answered.incrementAndGet(); }
        };
        // No e-mail: the back end refuses (RESP KO) and no token is stored.
        tokenThread("GA", null, l);
        assertEquals(1, answered.get());
        assertEquals("", settings.getRegToken());

        // The seeded user's e-mail fills the token (40 hex characters) and the profile and reward
        // settings, with threshold 5 and reward 3.
        tokenThread("CM", AMINA, l);
        assertEquals(2, answered.get());
        assertTrue(settings.getRegToken().matches("[0-9a-f]{40}"));
        assertEquals("Amina", settings.getUserNickname());
        assertEquals("Yaounde", settings.getUserCity());
        assertEquals("Centre", settings.getUserState());
        assertTrue(settings.isUserRewardEnabled());
        assertEquals(5, settings.getUserRewardThreshold());
        assertEquals(3, settings.getUserReward());

        tokenThread("CM", AMINA, l); // same country, token held: nothing is sent
        assertEquals(2, answered.get());
    }

    @Test public void profilesAreReadAndATakenNicknameIsRefused() throws Exception {
        Remote r = new Remote();
        fm.get_profile("CM", null, r); // no e-mail: no request, a null profile
        // The listener runs even then, and it is given null.
        assertTrue(r.profileCalled);
        assertNull(r.profile.get());

        // The user's feeduser key is taken from the Football comment whose name is Amina.
        String amina = null;
        for (Map<?, ?> c : list(fm.pullComments("CM", "Football", settings.getUserEmail()), "COMMENTS")) {
            if ("Amina".equals(c.get("name"))) amina = (String) c.get("feeduser");
        }
        fm.get_public_profile("CM", amina, "Amina", r);
        waitFor("the public profile", () -> r.publicProfile.get() != null);
        Map<?, ?> p = r.publicProfile.get();
        assertEquals("Amina", p.get("NICKNAME"));
        assertEquals("3", p.get("USER_INVITATIONS"));
        assertEquals("amina.png", p.get("AVATAR"));
        assertFalse("a public profile holds no token", p.containsKey("TOKEN"));

        r.publicProfile.set(null);
        // An unknown key gets a reply whose RESP is NOT_FOUND rather than a null map.
        fm.get_public_profile("CM", "0000000000000000000000000000000000000000", "Nobody", r);
        waitFor("the unknown profile", () -> r.publicProfile.get() != null);
        assertEquals("NOT_FOUND", r.publicProfile.get().get("RESP"));

        // update_profile: the picture is taken, the nickname of another user is not.
        String email = "proto.avatar@mail.example";
        // The avatar file name is getRealSHA1 of "avatar_" plus the e-mail, with .png added. It is
        // written under the same directory rule as ProfileJobTest.imageDir.
        String avatar = Utils.getRealSHA1("avatar_" + email) + ".png";
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? new File(Environment.getExternalStorageDirectory(), "data/africalive") : app.getCacheDir();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, avatar))) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        }
        settings.setUserNickname("Before");
        AtomicInteger updated = new AtomicInteger();
        // PaulD belongs to another seeded user, so the nickname part of the update is refused.
        fm.postAvatar("CM", email, "PaulD", avatar, "desc", "Kribi", "Sud", "CM", new OnProfileUpdateListener() {
            @Override public void onProfileUpdate(boolean ok) { updated.incrementAndGet(); }
            @Override public void onGetToken(boolean key) {}
        });
        // The listener must run once and a nickname_not_available toast must show. The stored
        // nickname is not replaced, yet the host avatar becomes the uploaded name.
        waitFor("the refused nickname", () -> updated.get() == 1
                && app.getString(R.string.nickname_not_available).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Before", settings.getUserNickname());
        assertEquals(avatar, settings.getHostAvatar());
    }

    // ---------------------------------------------------------------- comments

    @Test public void commentCallsListTopicsAndCommentsAndRefuseBadPosts() {
        String email = settings.getUserEmail();
        // (The app keeps a country's topics for the life of the process: a country no other test reads.)
        assertEquals("OK", fm.postGeneralComment("SN", "proto.dakar@mail.example", "ProtoDakar", "Proto Dakar",
                "Bonjour Dakar", new HashMap<>(), null).get("RESP"));
        // SN's topics are pulled to the listener and must include the topic the post above
        // created.
        Remote r = new Remote();
        fm.pullTopics("SN", email, r);
        waitFor("the topics", () -> r.topics.get() != null);
        assertEquals("OK", r.topics.get().get("RESP"));
        assertTrue(values(r.topics.get().get("TOPICS"), "name").contains("Proto Dakar"));

        // pull over the form transport (feeds.example): every entry is a map of strings.
        fm.pullGeneralComments("CM", "Football", email, r);
        waitFor("the comments", () -> r.comments.get() != null);
        List<Map<?, ?>> comments = list(r.comments.get(), "COMMENTS");
        assertTrue(values(comments, "comment").contains("Qui a vu le match hier soir ?"));
        // Every value of every entry must be a String.
        for (Map<?, ?> c : comments) {
            for (Object v : c.values()) assertTrue(c.toString(), v instanceof String);
        }

        // push: the nickname of another user, or none at all, is refused with a message.
        HashMap<String, Object> taken = fm.postGeneralComment("CM", "proto.taken@mail.example", "Amina", "Football",
                "Bonjour", new HashMap<>(), null);
        // A nickname held by another user gives KO with a message naming it; a null nickname gives
        // KO with some message.
        assertEquals("KO", taken.get("RESP"));
        assertTrue(String.valueOf(taken.get("MSG")).contains("Amina"));
        HashMap<String, Object> anonymous = fm.postGeneralComment("CM", "proto.anon@mail.example", null, "Football",
                "Bonjour", new HashMap<>(), null);
        assertEquals("KO", anonymous.get("RESP"));
        assertNotNull(anonymous.get("MSG"));

        // The station chat: push (channel radio) over OkHttp, pull back over the multipart transport.
        HashMap<String, Object> posted = fm.postComment("CM", "proto.chat@mail.example", "ProtoChat", "Magic FM Yaounde",
                "Salut Magic", null, null);
        assertEquals("OK", posted.get("RESP"));
        // The pushed chat line is read back by pulling the station's comments.
        assertTrue(values(fm.pullComments("CM", "Magic FM Yaounde", email).get("COMMENTS"), "comment").contains("Salut Magic"));
    }

    // ---------------------------------------------------------------- likes, user media, abuse

    @Test public void likesUserMediaAndAbuseReports() {
        String email = settings.getUserEmail();
        HashMap<String, Object> posted = fm.postGeneralComment("CM", "proto.liked@mail.example", "ProtoLiked", "Proto likes",
                "A aimer", new HashMap<>(), null);
        // The post's COMMENTID is the id the like and unlike refer to.
        String id = (String) posted.get("COMMENTID");
        fm.postLike(id, "Proto likes", "CM", "radio_general");
        // After a like, the topic's first comment has likes 1. The unlike then sets likes back to
        // 0 and unlikes to 1, replacing the like rather than adding to it.
        waitFor("the like", () -> "1".equals(comment(email, "Proto likes").get("likes")));
        fm.postUnlike(id, "Proto likes", "CM", "radio_general");
        waitFor("the unlike replacing the like", () -> "0".equals(comment(email, "Proto likes").get("likes"))
                && "1".equals(comment(email, "Proto likes").get("unlikes")));

        // pull_user_media: a user's messages with media, the media a JSON string as MediaHolder parses it.
        Remote r = new Remote();
        fm.get_my_medias("CM", AMINA, null, null, r);
        waitFor("Amina's media", () -> r.comments.get() != null);
        List<Map<?, ?>> messages = list(r.comments.get(), "MESSAGES");
        assertFalse(messages.isEmpty());
        Gson gson = new Gson();
        for (Map<?, ?> m : messages) {
            // The media field is a JSON string decoded into a map, and each one needs a url and an
            // image, mp4 video or mp3 audio type.
            Map<?, ?> media = gson.fromJson((String) m.get("media"), HashMap.class);
            assertTrue(m.toString(), ((String) media.get("type")).matches("image/.*|video/mp4|audio/mp3"));
            assertNotNull(media.get("url"));
        }

        // notify_abuse, with the media JSON plus commentID as MediaHolder sends it.
        Map<?, ?> m = messages.get(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> media = gson.fromJson((String) m.get("media"), HashMap.class);
        media.put("commentID", m.get("commentID"));
        // A report is accepted. Delete is DENIED because this user is not the author. With no
        // media JSON the message is not found.
        assertEquals("OK", abuse("abuse", m, email, gson.toJson(media)).get("RESP"));
        assertEquals("DENIED", abuse("delete", m, email, gson.toJson(media)).get("RESP")); // not the author
        assertEquals("NOT_FOUND", abuse("abuse", m, email, null).get("RESP"));
    }

    // ---------------------------------------------------------------- metadata and notifications

    @Test public void streamMetadataAndReadingNotifications() throws Exception {
        AtomicReference<Map<String, String>> meta = new AtomicReference<>();
        AtomicReference<String> metaCode = new AtomicReference<>();
        // getMetaData hands its callback a country code and a map from stream URL to title.
        // getMetaStreamTitle must return the same title the map holds.
        fm.getMetaData("CM", (code, json) -> { metaCode.set(code); meta.set(json); });
        waitFor("the stream titles", () -> meta.get() != null);
        assertNotNull(meta.get().get(MAGIC));
        assertEquals(meta.get().get(MAGIC), fm.getMetaStreamTitle(MAGIC));

        // update_metadata: the title a listener's player reads goes to the last selected country.
        settings.saveLastSelectedCode("KM");
        String url = "http://media-host.example/stream/proto-meta";
        // After the post, the callback's code must become KM, the last selected code, and both the
        // lookup and the map must give the new title.
        fm.postStreamMeta("Radio Proto", url, "Proto - Titre", url);
        waitFor("the posted title", () -> "Proto - Titre".equals(fm.getMetaStreamTitle(url)) && "KM".equals(metaCode.get()));
        assertEquals("Proto - Titre", meta.get().get(url));

        // notifyReading and notifyTopic return the parsed reply; an empty topic name yields null.
        JSONObject read = fm.notifyReading("CM", "News", "Un titre", "https://feeds.example/news/cameroun-actu/1", "Resume");
        assertEquals("OK", read.getString("RESP"));
        JSONObject topic = fm.notifyTopic("CM", "Football");
        assertEquals("OK", topic.getString("RESP"));
        assertNull(fm.notifyTopic("CM", ""));
    }

    // ---------------------------------------------------------------- invitations and playlist

    @Test public void invitationsAndPlaylistReachTheProfile() {
        String email = settings.getUserEmail();
        // Sets the last selected code to CM, the country profile() reads.
        settings.saveLastSelectedCode("CM");
        // The count is read first, so the check stays relative to what earlier tests added.
        int before = Integer.parseInt((String) profile(email).get("USER_INVITATIONS"));
        // nanoTime makes the ids and the stream URL new on each run, so the song's count starts at
        // 1.
        long n = System.nanoTime();
        fm.postInvitations(Arrays.asList("proto-a-" + n, "proto-b-" + n));
        String url = "http://media-host.example/stream/proto-" + n;
        fm.postPlaylist("Radio Proto " + n, url);
        // Polls the profile until USER_INVITATIONS is before + 2, for example 5 from 3, and a
        // PLAYLIST entry whose Globalmedia url matches has count 1.
        waitFor("the invitations and the playlist", () -> {
            Map<?, ?> p = profile(email);
            Map<?, ?> song = null;
            for (Map<?, ?> e : list(p, "PLAYLIST")) {
                if (url.equals(((Map<?, ?>) e.get("Globalmedia")).get("url"))) song = e;
            }
            return String.valueOf(before + 2).equals(p.get("USER_INVITATIONS"))
                    && song != null && "1".equals(song.get("count"));
        });
    }

    // ---------------------------------------------------------------- helpers

    /** Runs get_token on its own thread, as BaseActivity.getToken does, until it returns. */
    private void tokenThread(String code, String email, OnProfileUpdateListener l) throws InterruptedException {
        // join waits at most 30 seconds. If get_token has not returned by then, the test goes on,
        // and the counts checked afterwards may not yet include its call.
        Thread t = new Thread(() -> fm.get_token(code, email, l));
        t.start();
        t.join(30000);
    }

    private Map<?, ?> profile(String email) {
        Remote r = new Remote();
        fm.get_profile("CM", email, r);
        // get_profile delivers its reply through the listener, so the reply is polled.
        waitFor("the profile", () -> r.profile.get() != null);
        return r.profile.get();
    }

    private Map<?, ?> comment(String email, String topic) {
        // Returns the topic's first comment, or an empty map, so a poll that runs before the post
        // shows reads null instead of failing.
        List<Map<?, ?>> list = list(fm.pullComments("CM", topic, email), "COMMENTS");
        return list.isEmpty() ? new HashMap<>() : list.get(0);
    }

    private Map<String, Object> abuse(String action, Map<?, ?> m, String email, String media) {
        AtomicReference<Map<String, Object>> resp = new AtomicReference<>();
        // The message's own fields fill the report. The reply arrives through the callback and is
        // stored by resp::set.
        fm.notifyAbuse(action, (String) m.get("code"), email, (String) m.get("feeduser"), (String) m.get("name"),
                (String) m.get("article"), (String) m.get("channel"), (String) m.get("comment"), media, resp::set);
        waitFor("the abuse reply", () -> resp.get() != null);
        return resp.get();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<?, ?>> list(Map<?, ?> reply, String key) {
        // A null reply fails the assertion, and a missing key gives an empty list, so loops over
        // it do nothing.
        assertNotNull(key + " reply", reply);
        Object l = reply.get(key);
        return l == null ? new ArrayList<>() : (List<Map<?, ?>>) l;
    }

    private static List<String> names(Media media) {
        List<String> out = new ArrayList<>();
        for (RADIOS r : media.getRADIOS()) out.add(r.getName());
        return out;
    }

    private static List<String> distinct(List<String> l) {
        // LinkedHashSet drops repeats and keeps first-seen order; for example, [radio, radio]
        // gives [radio].
        return new ArrayList<>(new java.util.LinkedHashSet<>(l));
    }

    private static List<String> values(Object maps, String key) {
        List<String> out = new ArrayList<>();
        // Each item must be a Map, and a missing key adds null.
        for (Object m : (List<?>) maps) out.add((String) ((Map<?, ?>) m).get(key));
        return out;
    }

    /** The app's remote listener: keeps each reply. */
    private static final class Remote implements OnRemoteOperationListener {
        /**
         * One slot per callback, held in AtomicReference and volatile fields so a value set from
         * another thread is seen by the polling test.
         */
        final AtomicReference<Map<?, ?>> topics = new AtomicReference<>(), comments = new AtomicReference<>(),
                profile = new AtomicReference<>(), publicProfile = new AtomicReference<>();
        volatile boolean profileCalled;

        @Override public void onGetPublicProfile(Map<?, ?> m) { publicProfile.set(m); }
        @Override public void onPullTopics(Map<?, ?> m) { topics.set(m); }
        /**
         * profileCalled separates a null profile from no call at all.
         */
        @Override public void onGetProfile(Map<?, ?> m) { profileCalled = true; profile.set(m); }
        @Override public void onPullComments(Map<?, ?> m) { comments.set(m); }
    }
}
