/*
 * Drives the app's push handling end to end under Robolectric. Each test builds a c2dm RECEIVE
 * broadcast from key/value extras, sends it to the app and idles the main looper. It then checks
 * what the message left behind: Settings values, the notification with id 0, the latest alert
 * dialog, or the stored feeds and stations. The @Before method seeds what every test counts on:
 * selected code CM, notifications on but silent, and a feed rate and user rate of 120. The
 * update-cycle tests treat that 120 as both the ceiling and the reset value.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.utils.Utils;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Push registration and push messages, as the system delivers them: a broadcast of
 * com.google.android.c2dm.intent.RECEIVE to the manifest receiver (GCMIntentService).
 */
@RunWith(AppTestRunner.class)
public class PushJobTest {
    private Application app;
    private Settings settings;

    @Before public void start() {
        AppTestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
        settings = Settings.getInstance(app);
        // What a device that had chosen these would hold.
        settings.saveLastSelectedCode("CM");
        settings.saveNotificationEnabled(true);
        settings.saveNewsNotificationActive(true);
        // News notifications stay active but with beep, vibration and light off, so the first
        // notification in notificationsFollowTheUsersSettings has no sound, no vibration and LED
        // colour 0.
        settings.saveNewsNotificationBeep(false);
        settings.saveNewsNotificationVibrate(false);
        settings.saveNewsNotificationLight(false);
        // 120 is both the current and the user's rate: an UPDATE_CYCLE value must be below the
        // user's rate to be taken, and RESET_UPDATE_CYCLE brings the rate back to it, as the
        // update-cycle test shows.
        settings.saveFeedUpdateRate(120);
        settings.saveUserFeedUpdateRate(120);
    }

    /**
     * Extras come as key/value pairs at even and odd positions; an odd count throws
     * ArrayIndexOutOfBoundsException when the last key is read.
     */
    private void push(String... extras) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        app.sendBroadcast(i);
        // Idling runs what the broadcast queued on the main looper, so work the receiver does
        // there is finished before the caller asserts; anything handed to other threads still
        // needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification the app shows (it gives all of them the id 0), or null. */
    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private Notification waitForNotification(String text) {
        // A one-slot array, because the lambda can only capture effectively final locals; it holds
        // the last notification seen, so the one returned is the one whose text matched.
        Notification[] n = new Notification[1];
        // String.valueOf turns a null content text into "null" instead of throwing, so a
        // notification without text simply keeps the wait going.
        waitFor("a notification with " + text, () -> (n[0] = shown()) != null
                && String.valueOf(shadowOf(n[0]).getContentText()).contains(text));
        return n[0];
    }

    private static Intent tap(Notification n) {
        // The saved intent of the content PendingIntent is what a tap would start; callers only
        // check its target and extras, and nothing is launched here.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static AlertDialog waitForDialog(String title) {
        // Only the most recent alert dialog counts: if another dialog opens after the wanted one,
        // the wait fails even though the wanted one is still showing.
        waitFor("the dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void launcherRegistersTheDeviceAndSendsItsIdWithRequests() {
        settings.setRegID("");   // a device that never registered
        settings.setRegToken(""); // and has no token yet, so the main screen asks for one
        AppTestSupport.startMainScreen();
        // An id being present is not enough; the second wait also requires it to equal the one
        // regIdOf records against the user's email.
        waitFor("the registration id stored", () -> !settings.getRegID().isEmpty());
        waitFor("the id sent with the token request", () -> settings.getRegID().equals(
                standin.BackendStandIn.regIdOf(settings.getUserEmail())));
    }

    @Test public void pushMessagesOfEachTypeReachTheUser() {
        settings.setRegToken("");
        AppTestSupport.startMainScreen();
        // The token reply carries the reward settings: let it land before the pushes change them.
        waitFor("the user's token", () -> !settings.getRegToken().isEmpty());

        // 45 and 90 are both above 30 and below the user's 120, so each is taken; the reset then
        // restores the 120 saved in start().
        push("UPDATE_CYCLE", "45");
        assertEquals(45, settings.getFeedUpdateRate());
        push("UPDATE_CYCLE", "90");
        assertEquals(90, settings.getFeedUpdateRate());
        push("RESET_UPDATE_CYCLE", "1");
        assertEquals(120, settings.getFeedUpdateRate());

        // One above the installed version counts as a newer release and brings up the update
        // dialog; the same version leaves the stored new version unchanged, as
        // messagesLackingWhatTheirTypeNeedsAreIgnored checks.
        push("TYPE", "UPDATE_APP", "CODE", "CM", "NEW_RELEASE", String.valueOf(Utils.getAppVersion(app) + 1));
        waitForDialog(app.getString(R.string.update_available));

        // The HTML in MSG is rendered to plain text: both the notification and the dialog show it
        // without the b tags.
        push("TYPE", "USER_NOTIFICATION", "CODE", "CM", "TITLE", "Maintenance", "MSG", "Back at <b>noon</b>",
                "LINK", "https://feeds.example/news/notice.html", "IMG", "https://images.example/img/news/notice.png");
        // A tap on the notice would open CountryActivity; the dialog titled with TITLE is then
        // waited for without launching the tapped intent.
        assertEquals(CountryActivity.class.getName(), tap(waitForNotification("Back at noon")).getComponent().getClassName());
        AlertDialog notice = waitForDialog("Maintenance");
        assertEquals("Back at noon", String.valueOf(shadowOf(notice).getMessage()));

        // The dialog text is built from both numbers: USER_REWARD_THRESHOLD 12 becomes the friend
        // count and REWARD 7 the amount.
        push("TYPE", "ENABLE_USER_REWARD", "CODE", "CM", "USER_REWARD_THRESHOLD", "12", "REWARD", "7");
        AlertDialog reward = waitForDialog(app.getString(R.string.app_invitation));
        assertEquals("Invite 12 friends and get 7.", String.valueOf(shadowOf(reward).getMessage()));
        // DISABLE_USER_REWARD needs only TYPE and CODE; its effect is read straight from the
        // settings.
        push("TYPE", "DISABLE_USER_REWARD", "CODE", "CM");
        assertFalse(settings.isUserRewardEnabled());

        String article = "Les Lions indomptables ont remporte hier soir leur match de qualification a Yaounde, "
                + "devant un stade plein et sous les yeux du selectionneur.";
        push("TYPE", "NEW_EVENT", "CODE", "CM", "CATEGORY", "sport", "SOURCE", "Lions Sport",
                "TITLE", "Victoire des Lions", "ARTICLE", article, "LINK", "https://feeds.example/news/lions-sport/1.html",
                "TIME", "Mon, 03 Mar 2025 18:00:00 +0000", "ENCODING", "UTF-8",
                "IMG", "https://images.example/img/news/lions-sport-1.jpg");
        // The notification text is the article's opening words, and the tap targets
        // FeedViewActivity; launching it with that intent loads a page whose data includes the
        // event's TITLE.
        Intent open = tap(waitForNotification("Les Lions indomptables"));
        assertEquals(FeedViewActivity.class.getName(), open.getComponent().getClassName());
        FeedViewActivity view = AppTestSupport.launch(FeedViewActivity.class, open);
        WebView page = view.findViewById(R.id.feedWebView);
        waitFor("the article's page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Victoire des Lions"));

        // NEW_STATION opens the player: the media extra is a HashMap whose name is the ROOM value.
        push("TYPE", "NEW_STATION", "CODE", "CM", "ROOM", "Magic FM Yaounde", "MSG", "Now on the air", "WHO", "Magic",
                "IMG", "magic.png");
        Intent station = tap(waitForNotification("Now on the air"));
        assertEquals(PlayerActivity.class.getName(), station.getComponent().getClassName());
        assertEquals("Magic FM Yaounde", ((HashMap<?, ?>) station.getSerializableExtra("media")).get("name"));

        // A message with ROOM and no TYPE is a chat message; its notification reads WHO, a colon
        // and MSG, and the second one takes the first one's place under id 0.
        push("ROOM", "Radio Balafon", "CODE", "CM", "WHO", "Ada", "MSG", "Bonsoir a tous");
        waitForNotification("Ada: Bonsoir a tous");
        push("ROOM", "CRTV Poste National", "CODE", "CM", "WHO", "Bea", "MSG", "Le match commence");
        Intent room = tap(waitForNotification("Bea: Le match commence"));
        // Both rooms stay marked as having messages even though only the latest notification is
        // shown.
        assertTrue(settings.inRoomWithMessage("Radio Balafon") && settings.inRoomWithMessage("CRTV Poste National"));
        // The notification opens the country screen, which hands the room over to the main screen.
        ActivityController<com.sellenor.afriquelive.CountryActivity> opened =
                Robolectric.buildActivity(com.sellenor.afriquelive.CountryActivity.class, room).setup();
        try {
            // The country screen may start other activities first; any head of the started queue
            // that lacks on_chat_message "true" is popped, so a later poll sees the next one until
            // the hand-over reaches the head.
            waitFor("the station's room handed over", () -> {
                Intent next = shadowOf(opened.get()).peekNextStartedActivity();
                if (next != null && !"true".equals(next.getStringExtra("on_chat_message"))) shadowOf(opened.get()).getNextStartedActivity();
                return next != null && "true".equals(next.getStringExtra("on_chat_message"));
            });
            // Pops the hand-over found by the wait; it names the room of the latest chat message,
            // not the first.
            Intent handOver = shadowOf(opened.get()).getNextStartedActivity();
            assertEquals(FragmentsController.class.getName(), handOver.getComponent().getClassName());
            assertEquals("CRTV Poste National", handOver.getStringExtra("station_name"));
            assertEquals("CM", handOver.getStringExtra("code"));
        } finally {
            // Pausing, stopping and destroying the controller even when an assertion fails keeps
            // the built activity from running on into later tests.
            opened.pause().stop().destroy();
        }
    }

    @Test public void stationRefreshPushStoresTheStationsOfTheSelectedCountry() {
        settings.saveLastSelectedCode("SN");
        app.startService(new Intent(app, FeedUpdateService.class)); // running since the app's last start
        // Called so the service started above is running when the UPDATE_MEDIA push for the
        // selected SN arrives.
        AppTestSupport.runStartedServices();
        push("TYPE", "UPDATE_MEDIA", "CODE", "SN");
        MyStationDao stations = new MyStationDao(app);
        // The wait treats null as nothing stored yet for SN; once a list is there, its first
        // station must be Sud FM.
        waitFor("the country's stations stored", () -> stations.getByCountry("SN") != null);
        assertEquals("Sud FM", stations.getByCountry("SN").get(0).get("name"));
    }

    // ---------------------------------------------------------------- the rules the push jobs rest on

    private static final String ARTICLE = " a Douala: les commercants du marche central attendent les nouvelles mesures "
            + "annoncees par le ministere du commerce pour la semaine prochaine.";

    /** A complete news event for Cameroon; its text starts with the given words. */
    private static String[] event(String words) {
        // Every field a news event needs is present, IMG included; tests use without or with to
        // drop or replace one field and get an incomplete or foreign variant. The article begins
        // with the title words, so its notification can be found by them.
        return new String[] {"TYPE", "NEW_EVENT", "CODE", "CM", "CATEGORY", "news", "SOURCE", "Cameroun Actu",
                "TITLE", words, "ARTICLE", words + ARTICLE, "LINK", "https://feeds.example/news/cameroun-actu/2.html",
                "TIME", "Tue, 04 Mar 2025 08:00:00 +0000", "IMG", "https://images.example/img/news/cameroun-actu-2.jpg"};
    }

    private static String[] with(String[] extras, String... more) {
        // Copies the pairs and appends the new ones; a key given twice ends with the later value,
        // since push puts extras in order and putExtra replaces.
        String[] all = java.util.Arrays.copyOf(extras, extras.length + more.length);
        System.arraycopy(more, 0, all, extras.length, more.length);
        return all;
    }

    private static String[] without(String[] extras, String key) {
        java.util.List<String> l = new java.util.ArrayList<>();
        // Only keys at even positions are compared, and each matching key is dropped with its
        // value; a value that happens to equal the key is kept.
        for (int k = 0; k < extras.length; k += 2) if (!extras[k].equals(key)) { l.add(extras[k]); l.add(extras[k + 1]); }
        return l.toArray(new String[0]);
    }

    private boolean stored(String title) {
        // Reads every stored feed and compares titles exactly; an empty store gives false.
        for (com.sellenor.afriquelive.models.Feed f : new com.sellenor.afriquelive.models.dao.FeedDao(app).listAll()) {
            if (title.equals(f.getTitle())) return true;
        }
        return false;
    }

    @Test public void updateCycleIsTakenOnlyAbove30AndBelowTheUsersRateAndResetWins() {
        // 30 is not above 30, 120 is not below the user's 120, and "soon" is not a number, so none
        // of the three changes the rate.
        push("UPDATE_CYCLE", "30");
        push("UPDATE_CYCLE", "120");
        push("UPDATE_CYCLE", "soon");
        assertEquals(120, settings.getFeedUpdateRate());
        // 31 is the smallest whole value that is taken.
        push("UPDATE_CYCLE", "31");
        assertEquals(31, settings.getFeedUpdateRate());
        // With both keys in one message the reset is applied and the 60 is not, leaving 120.
        push("UPDATE_CYCLE", "60", "RESET_UPDATE_CYCLE", "1");
        assertEquals(120, settings.getFeedUpdateRate());
    }

    @Test public void messagesLackingWhatTheirTypeNeedsAreIgnored() {
        // The stored new version starts equal to the installed one, so the UPDATE_APP push below,
        // with that same version, must leave it there.
        settings.saveNewAppVersion(Utils.getAppVersion(app));
        // An event with no image, then one for SN while CM is selected: both are dropped, neither
        // notified nor stored.
        push(without(event("Sans image"), "IMG"));
        push(with(without(event("Autre pays"), "CODE"), "CODE", "SN"));
        // USER names an email that is not the user's, so this notice is ignored; the next one has
        // no MSG and is ignored too.
        push("TYPE", "USER_NOTIFICATION", "CODE", "CM", "TITLE", "Pour un autre", "MSG", "Bonjour",
                "LINK", "https://feeds.example/news/notice.html", "USER", "someone.else@mail.example");
        push("TYPE", "USER_NOTIFICATION", "CODE", "CM", "TITLE", "Sans message", "LINK", "https://feeds.example/news/notice.html");
        push("TYPE", "UPDATE_APP", "CODE", "CM", "NEW_RELEASE", String.valueOf(Utils.getAppVersion(app)));
        assertEquals(Utils.getAppVersion(app), settings.getNewAppVersion());
        // Neither notice was kept as a user notification.
        assertFalse(settings.hasUserNotification());

        push(event("Complet")); // the same event with all it needs is shown
        // The notification shows the article text, which is the title words followed by ARTICLE;
        // 20 characters of ARTICLE are enough to match it.
        waitForNotification("Complet" + ARTICLE.substring(0, 20));
        assertTrue(stored("Complet"));
        assertFalse(stored("Sans image") || stored("Autre pays"));
    }

    @Test public void notificationsFollowTheUsersSettings() {
        // With every effect off from start(), the notification has no sound, no vibration pattern
        // and LED colour 0.
        push(event("Silencieux"));
        Notification quiet = waitForNotification("Silencieux");
        assertNull(quiet.sound);
        assertNull(quiet.vibrate);
        assertEquals(0, quiet.ledARGB);

        push(with(event("Avec bip"), "BEEP", "1")); // the server asks for the sound
        assertNotNull(waitForNotification("Avec bip").sound);

        // With all three switched on, the notification gets a sound, a two-entry vibration pattern
        // and a blue LED.
        settings.saveNewsNotificationBeep(true);
        settings.saveNewsNotificationVibrate(true);
        settings.saveNewsNotificationLight(true);
        push(event("Sonore"));
        Notification loud = waitForNotification("Sonore");
        assertNotNull(loud.sound);
        assertEquals(2, loud.vibrate.length);
        assertEquals(Color.BLUE, loud.ledARGB);

        settings.saveNewsNotificationActive(false); // news notifications off: the article is still kept
        push(event("Muet"));
        waitFor("the article kept", () -> stored("Muet"));
        // Nothing signals that no notification was posted, so the test waits one second past now
        // to give a late one time to appear, then checks that id 0 still shows the earlier one.
        long shownAt = System.currentTimeMillis() + 1000;
        waitFor("a moment", () -> System.currentTimeMillis() > shownAt);
        assertTrue(String.valueOf(shadowOf(shown()).getContentText()).startsWith("Sonore"));

        settings.saveNotificationEnabled(false); // chat notifications off: the room is still marked
        push("ROOM", "CRTV Poste National", "CODE", "CM", "WHO", "Ada", "MSG", "Qui ecoute ?");
        // The room is marked even though no chat notification replaced the last news one.
        assertTrue(settings.inRoomWithMessage("CRTV Poste National"));
        assertTrue(String.valueOf(shadowOf(shown()).getContentText()).startsWith("Sonore"));
    }
}
