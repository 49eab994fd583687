/*
 * Exercises background paths of the app under AppTestRunner. Each test starts from
 * AppTestSupport.startApp, triggers one event, and polls with waitFor until its effect shows. The
 * three events are a fired purge alarm, a Wi-Fi connected broadcast while FeedUpdateService runs,
 * and a ringing phone while the radio plays. After each test, any playback is stopped and the last
 * country is set back to CM.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.receivers.PurgeAlarmReceiver;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlaybackService;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What runs in the background: the cache purge alarm, the Wi-Fi receiver and the phone-state receiver. */
@RunWith(AppTestRunner.class)
public class BackgroundJobTest {
    private Application app;

    @Before public void start() {
        AppTestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
    }

    @After public void stopPlaying() {
        // getInstance is null when no test started the player.
        if (PlaybackService.getInstance() != null) PlaybackService.getInstance().stop();
        // Undoes the CI that the Wi-Fi test saves.
        Settings.getInstance(app).saveLastSelectedCode("CM");
    }

    /**
     * Creates an empty file and backdates it; hoursOld 49 sets it 176,400,000 ms in the past. The
     * assertions fail if the file already exists or its date cannot be set.
     */
    private static File cached(File dir, String name, long hoursOld) throws Exception {
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        assertTrue(f.setLastModified(System.currentTimeMillis() - hoursOld * 3600 * 1000));
        return f;
    }

    @Test public void purgeAlarmDeletesTheCachedImagesOlderThanTwoDays() throws Exception {
        // An activity of an earlier test is long gone: the country screen is not open.
        com.sellenor.afriquelive.CountryActivity.instance = null;
        FragmentsController main = AppTestSupport.startMainScreen(); // it sets the purge alarm
        File cache = app.getCacheDir(); // no external storage mounted
        // 49 and 47 hours fall on either side of the two-day (48-hour) limit.
        File old = cached(cache, "old-image", 49), recent = cached(cache, "recent-image", 47);

        ScheduledAlarm purge = null;
        // Keeps the alarm whose saved intent targets PurgeAlarmReceiver; if there are several, the
        // last one wins.
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && PurgeAlarmReceiver.class.getName().equals(i.getComponent().getClassName())) purge = a;
        }
        purge.operation.send(); // the alarm goes off
        waitFor("the old image deleted", () -> !old.exists());
        // Checked only after the old file is gone, so the purge has run.
        assertTrue(recent.exists());
    }

    @Test public void wifiConnectedRefreshesTheStationsOfTheLastCountry() {
        // CI differs from the CM default, so stations stored for CI show that the last country was
        // used.
        Settings.getInstance(app).saveLastSelectedCode("CI");
        app.startService(new Intent(app, FeedUpdateService.class)); // running since the app's last start
        // Creates the service and delivers its start command, which Robolectric only records.
        AppTestSupport.runStartedServices();

        // Wi-Fi network info in the CONNECTED state, as the system broadcasts it.
        Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(wifi);
        MyStationDao stations = new MyStationDao(app);
        waitFor("the stations of the country stored", () -> stations.getByCountry("CI") != null);
    }

    @Test public void ringingPhoneStopsTheRadio() {
        FragmentsController main = AppTestSupport.startMainScreen();
        PlaybackService player = main.getPlayer();
        // Starts playback and waits until isPlaying turns true.
        player.sendPlaySignal("http://media-host.example/stream/magic");
        waitFor("the radio playing", player::isPlaying);

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The ringing state is given two ways: as the phone-state broadcast and as the shadow
        // telephony manager's call state.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // Runs the receivers that the broadcast queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+237600000000");
        waitFor("the radio stopped", () -> !player.isPlaying());
    }
}
