/*
 * Robolectric tests drive the main screen's navigation drawer and check what each item opens: the
 * settings dialog, the terms dialog, the privacy page, the about dialog, the share chooser and the
 * exit confirmation. tapDrawerItem opens the drawer, clicks the row with a given label and then
 * runs pending main-looper work, so each assertion sees the dialog or started activity that the
 * tap produced. start resets the stored preferences before each test, and stopPlaying stops any
 * player a test left running. texts, webView and feedAlarmInterval inspect view trees and
 * scheduled alarms.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.sellenor.afriquelive.FeedAlarmReceiver;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.adapters.DrawerAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.dialogs.AboutDialog;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.services.PlayerNotification;
import com.thefinestartist.finestwebview.FinestWebViewActivity;
import java.io.InputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer of the main screen: Settings, Terms, Privacy, About, Share the app and Exit. */
@RunWith(AppTestRunner.class)
public class DrawerJobTest {
    private Application app;
    private Settings settings;

    @Before public void start() {
        AppTestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
        settings = Settings.getInstance(app);
        // What a new install holds.
        settings.saveNotificationEnabled(false);
        settings.saveNewsNotificationBeep(false);
        settings.saveNewsNotificationVibrate(false);
        settings.saveNewsNotificationLight(false);
        settings.saveNewsNotificationActive(false);
        // Both rates start at 120 minutes, which the first test reads back as "120" in the
        // dialog's rate field before changing it.
        settings.saveFeedUpdateRate(120);
        settings.saveUserFeedUpdateRate(120);
    }

    @After public void stopPlaying() {
        // The null check covers tests that never started a player; stopping one here keeps a
        // running service from carrying into the next test.
        if (PlaybackService.getInstance() != null) PlaybackService.getInstance().stop();
    }

    /** Opens the drawer (Back on the main screen) and taps the item with this label. */
    static void tapDrawerItem(FragmentsController main, String label) {
        main.onBackPressed();
        ListView list = main.findViewById(R.id.navList);
        ListAdapter a = list.getAdapter();
        // Each row is built fresh with a null convertView, so its tag holds a ViewHolder with that
        // row's label; rows without a ViewHolder tag are skipped.
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            if (row.getTag() instanceof DrawerAdapter.ViewHolder
                    && label.equals(((DrawerAdapter.ViewHolder) row.getTag()).name.getText().toString())) {
                // Clicking with the row's position and id runs the list's item-click listener as a
                // real tap would, and idling the main looper lets posted work finish before the
                // caller asserts.
                list.performItemClick(row, i, a.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row carries the label, for example a misspelled one.
        fail("no drawer item " + label);
    }

    /**
     * Collects the text of every TextView depth-first, one per line; a TextView is returned as a
     * leaf. For a title "A" beside a group that holds "B", the result is "A\nB\n".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Returns the first WebView found depth-first, or null when the tree has none.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /**
     * Keeps the repeat interval, in milliseconds, of the last scheduled alarm whose intent targets
     * FeedAlarmReceiver; -1 means no such alarm, so a missing alarm fails the caller's equality
     * check.
     */
    private static long feedAlarmInterval(Context c) {
        long interval = -1;
        for (ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && FeedAlarmReceiver.class.getName().equals(i.getComponent().getClassName())) {
                interval = a.interval;
            }
        }
        return interval;
    }

    @Test public void settingsAreSavedBySaveAndByDoneAndTheFeedAlarmTakesTheRate() {
        FragmentsController main = AppTestSupport.startMainScreen();
        // Kept so the later relaunch of the main screen gets the same starting intent.
        Intent handOver = main.getIntent();

        tapDrawerItem(main, "Settings");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // start left all five boxes off, so one click turns each on, and the next assertion shows
        // the clicks reach the stored settings before Save is pressed.
        for (int id : new int[] {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5}) {
            ((CheckBox) dialog.findViewById(id)).performClick();
        }
        assertTrue(settings.isNotificationEnabled() && settings.isNewsNotificationBeep() && settings.isNewsNotificationVibrate()
                && settings.isNewsNotificationLight() && settings.isNewsNotificationActive());
        EditText rate = dialog.findViewById(R.id.auto_update_min);
        assertEquals("120", rate.getText().toString());
        rate.setText("45");
        // Save both closes the dialog and stores the typed 45 as the feed update rate.
        dialog.findViewById(R.id.buttonSave).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(45, settings.getFeedUpdateRate());
        // The server's reset of the update cycle goes back to the user's own rate: the one just saved.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("RESET_UPDATE_CYCLE", "1"));
        // Idling lets the broadcast receiver run before the rate is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45, settings.getFeedUpdateRate());

        tapDrawerItem(main, "Settings");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        rate = dialog.findViewById(R.id.auto_update_min);
        assertEquals("45", rate.getText().toString());
        rate.setText("20");
        rate.onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's Done
        assertFalse(dialog.isShowing());
        assertEquals(20, settings.getFeedUpdateRate());
        // Done stores the value both as the current rate and as the user's own rate, so a later
        // server reset falls back to 20.
        assertEquals(20, settings.getUserFeedUpdateRate());
        // The toast joins the rate, the unit and the warning string, e.g. "20min " followed by the
        // notification usage warning.
        assertEquals("20min " + app.getString(R.string.notification_usage_warning), ShadowToast.getTextOfLatestToast());

        // The next start of the main screen sets the feed alarm with the new rate.
        AppTestSupport.launch(FragmentsController.class, handOver);
        // 20 minutes × 60 seconds × 1000 gives 1,200,000 milliseconds.
        assertEquals(20 * 60 * 1000L, feedAlarmInterval(app));
    }

    @Test public void drawerShowsTermsPrivacyAboutSharesTheAppAndExits() throws Exception {
        FragmentsController main = AppTestSupport.startMainScreen();

        tapDrawerItem(main, "Terms and conditions");
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // Checks both the visible heading and that the dialog's WebView loaded the bundled terms
        // page.
        assertTrue(texts(terms.getWindow().getDecorView()).contains("TERMS AND CONDITIONS"));
        assertEquals("file:///android_asset/www/terms-conditions.html",
                shadowOf(webView(terms.getWindow().getDecorView())).getLastLoadedUrl());
        terms.dismiss();

        tapDrawerItem(main, "Privacy policy");
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("file:///android_asset/www/privacy-policy.html", privacy.getStringExtra("url"));
        // Opening the asset shows the page the intent names exists, and a first byte of at least 0
        // shows it is not empty.
        try (InputStream page = main.getAssets().open("www/privacy-policy.html")) {
            assertTrue(page.read() >= 0);
        }

        tapDrawerItem(main, "About");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog && about.isShowing());
        assertTrue(texts(about.getWindow().getDecorView()).contains(app.getString(R.string.app_name)));
        about.dismiss();

        tapDrawerItem(main, "Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // String.valueOf turns the CharSequence extra into a String for comparison.
        assertEquals(app.getString(R.string.share_with), String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        CharSequence text = send.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertEquals(app.getString(R.string.app_on_market), text.toString());
        // The share text is Spanned, and its first URLSpan must point at the market link; an empty
        // span array fails the test with an exception.
        URLSpan[] link = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
        assertTrue(link[0].getURL().startsWith(app.getString(R.string.market_link)));

        PlaybackService player = main.getPlayer();
        player.sendPlaySignal("http://media-host.example/stream/magic");
        // waitFor polls until playback has started and the notification instance exists, so Exit
        // is tested with both running.
        waitFor("the radio playing, with its notification", () -> player.isPlaying() && PlayerNotification.getInstance() != null);
        tapDrawerItem(main, "Exit");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.close_app), String.valueOf(shadowOf(confirm).getTitle()));
        // Confirming closes the app; the checks that follow show the activity finishing, playback
        // stopped and both player and notification having stopped themselves.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the app closed", main::isFinishing);
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(player).isStoppedBySelf());
        assertTrue(shadowOf(PlayerNotification.getInstance()).isStoppedBySelf());
    }
}
