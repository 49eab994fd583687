/*
 * Robolectric tests for the station store, the Radio page, stream type detection, ASX parsing, the
 * alarm and the last-listened strip. Each test starts the app and gets a new MyStationDao over the
 * application. Store tests first delete every row of the country they use, so earlier rows do not
 * shift names or positions. Results are read back through the dao queries the jobs use, or through
 * the alarms scheduled, the activities started and the rows listed on screen. The helpers at the
 * end build station maps in the server's field shape, attach a Radio page, pick out alarms aimed
 * at AlarmReceiver and deliver a ring by hand.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.waitFor;
import static com.sellenor.camnews.RadioJobTest.MAGIC;
import static com.sellenor.camnews.RadioJobTest.contextMenu;
import static com.sellenor.camnews.RadioJobTest.find;
import static com.sellenor.camnews.RadioJobTest.names;
import static com.sellenor.camnews.RadioJobTest.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;
import com.google.gson.Gson;
import com.sellenor.afriquelive.FavoritesActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.StationFragment;
import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.receivers.AlarmReceiver;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.utils.AsxParser;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules the radio jobs rest on: station rows, paging, stream types, favourites, alarm days and times. */
@RunWith(AppTestRunner.class)
public class RadioRulesTest {
    private Application app;
    private MyStationDao dao;

    /**
     * Runs before every test, so each one works with a freshly started app and its own dao
     * instance.
     */
    @Before public void start() {
        AppTestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
        dao = new MyStationDao(app);
    }

    // ---------------------------------------------------------------- station rows and the Radio page

    @Test public void stationRowsAreReadBackByTheQueriesTheJobsUse() throws InterruptedException {
        clear("CI");
        ArrayList<HashMap<String, String>> remote = new ArrayList<>();
        // Only the middle station is a TV channel, so the radio query should give stations 0 and 2
        // and the TV query station 1.
        for (int i = 0; i < 3; i++) remote.add(station("CI", "Radio CI " + i, i == 1 ? "tv" : "radio"));
        dao.updateFromServer("CI", remote, 20); // the station update at start
        assertEquals(Arrays.asList("Radio CI 0", "Radio CI 2"), stationNames(dao.getStationsByCode("CI", 0)));
        assertEquals("Radio CI 1", dao.getTVByCountry("CI").get(0).get("name"));

        // Saving position -1 puts "Radio CI 2" ahead of "Radio CI 0", whose position came from the
        // update, so getStationNames is expected in saved position order.
        dao.setPositionFromName("Radio CI 2", "CI", -1); // the reorder job saves positions
        assertEquals(Arrays.asList("Radio CI 2", "Radio CI 0"), dao.getStationNames("CI"));

        dao.setListenLast("Radio CI 0", remote.get(0).get("url"));
        // The short sleep keeps the two listen-last times apart, so getLastListen can put the
        // later one, "Radio CI 2", first.
        Thread.sleep(5);
        dao.setListenLast("Radio CI 2", remote.get(2).get("url"));
        List<String> last = stationNames(dao.getLastListen());
        assertTrue(last.indexOf("Radio CI 2") < last.indexOf("Radio CI 0"));
        // Unsetting one station takes only that station out of the last-listened list.
        dao.unsetListenLast("Radio CI 2", remote.get(2).get("url"));
        assertTrue(!stationNames(dao.getLastListen()).contains("Radio CI 2"));
    }

    @Test public void favouritesAreTheMarkedRadiosAndSurviveUpdatesFromTheServer() {
        clear("CI");
        ArrayList<HashMap<String, String>> remote = new ArrayList<>();
        remote.add(station("CI", "Radio Fav A", "radio"));
        remote.add(station("CI", "Radio Fav B", "radio"));
        // The TV channel is also marked below, to check that the favourites list leaves it out
        // even when it is marked.
        remote.add(station("CI", "Tele Fav", "tv"));
        dao.updateFromServer("CI", remote, 20);
        dao.markAsFavorite("Radio Fav B", true);
        dao.markAsFavorite("Tele Fav", true);
        dao.setListenLast("Radio Fav B", remote.get(1).get("url"));
        // Position 7 is what the later updates must not reset: with it, "Radio Fav B" stays after
        // "Radio Fav A" at index 1.
        dao.setPositionFromName("Radio Fav B", "CI", 7);
        assertTrue(favouriteNames().contains("Radio Fav B"));
        assertTrue("only radios", !favouriteNames().contains("Tele Fav") && !favouriteNames().contains("Radio Fav A"));

        // Both server updates (the one at start and the Radio page's own) keep what the user set.
        dao.updateFromServer("CI", remote, 20);
        // This overload takes RADIOS objects. They are built here by turning the same map into
        // JSON and back, as the Radio page's own update receives them.
        dao.updateFromServer("CI", new Gson().fromJson("[" + new Gson().toJson(remote.get(1)) + "]", RADIOS[].class));
        assertTrue(favouriteNames().contains("Radio Fav B"));
        assertTrue(dao.isFavorite("Radio Fav B"));
        assertTrue(stationNames(dao.getLastListen()).contains("Radio Fav B"));
        assertEquals("Radio Fav B", dao.getStationNames("CI").get(1));

        dao.markAsFavorite("Radio Fav B", false);
        assertTrue(!favouriteNames().contains("Radio Fav B"));
    }

    @Test public void aStationStoredTwiceIsUpdatedAndNotStoredAgainByTheRadioPagesUpdate() {
        clear("CI");
        RADIOS[] radios = new Gson().fromJson("[" + new Gson().toJson(station("CI", "Radio Twice", "radio")) + "]", RADIOS[].class);
        // Inserting the same station twice gives two rows for one name. The update that follows
        // must refresh them without storing a third row or dropping either one.
        dao.insert(Station.fromRadio(radios[0])); // stored by two updates that ran at once
        dao.insert(Station.fromRadio(radios[0]));
        dao.updateFromServer("CI", radios);
        assertEquals(Arrays.asList("Radio Twice", "Radio Twice"), dao.getStationNames("CI"));
    }

    @Test public void theRadioPageListsTheStationsItFetchesItself() {
        clear("SN"); // nothing stored for the country: the page asks getmedias itself
        StationFragment page = stationPage("SN");
        RecyclerView list = page.getView().findViewById(R.id.List);
        // The row appears only after the page's own fetch answers, so the check polls.
        waitFor("the fetched station listed", () -> names(list).contains("Sud FM"));
    }

    @Test public void scrollingTheRadioPageLoadsEveryStation() {
        clear("GA");
        ArrayList<HashMap<String, String>> remote = new ArrayList<>();
        // Two-digit numbers make the names sort as text in number order, for example "Radio GA 09"
        // before "Radio GA 10".
        for (int i = 0; i < 45; i++) remote.add(station("GA", String.format("Radio GA %02d", i), "radio"));
        for (HashMap<String, String> s : remote) {
            // The maps differ by name, so indexOf finds each map at its own loop index and gives
            // positions 0 to 44.
            s.put("position", String.valueOf(remote.indexOf(s)));
            dao.addIfNew(s);
        }
        RecyclerView list = stationPage("GA").getView().findViewById(R.id.List);
        // The page first shows 20 of the 45 rows.
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        // Each pass scrolls to the last row and lets the main looper run 200 ms so the next page
        // can load. Going from 20 rows to 40 and then 45 takes two loads, and the remaining passes
        // leave room.
        for (int i = 0; i < 5; i++) { // to the end, and again once more rows came
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(45, list.getAdapter().getItemCount());
        assertEquals(String.format("Radio GA %02d", 44), names(list).get(44));
    }

    // ---------------------------------------------------------------- stream types

    @Test public void streamTypesAreToldApartByUrlAndHeaders() {
        PlaybackService player = PlaybackService.getInstance();
        assertEquals(1000, player.detectStreamHeader("http://media-host.example/stream/magic")); // audio/mpeg
        assertEquals(3000, player.detectStreamHeader("http://media-host.example/live/crtv.asx")); // an ASX list
        assertEquals(2000, player.detectStreamHeader("mms://media-host.example/live/crtv")); // no header probe
        assertEquals(2000, player.detectStreamHeader("mmsh://media-host.example/live/crtv"));
        // Port 9 gets no answer, which gives its own code, 8001, different from the 8000 of a
        // string that is not a URL.
        assertEquals(8001, player.detectStreamHeader("http://media-host.example:9/stream/siantou")); // no answer
        assertEquals(8000, player.detectStreamHeader("media-host.example/stream/magic")); // not a URL
    }

    /**
     * Only Ref elements inside an Entry count, so the Ref before the first Entry is left out. Ref,
     * ref and REF, with HREF or href, are all read, in document order.
     */
    @Test public void asxListsGiveTheReferencesOfTheirEntries() {
        assertEquals(Arrays.asList("mms://a.example/live", "http://b.example/live.mp3", "http://c.example/x"),
                new AsxParser().parsing("<ASX version=\"3.0\"><Title>T</Title><Ref HREF=\"http://before.example/\"/>"
                        + "<Entry><Ref HREF=\"mms://a.example/live\"/><ref href=\"http://b.example/live.mp3\"/></Entry>"
                        + "<Entry><REF HREF=\"http://c.example/x\"/></Entry></ASX>"));
    }

    // ---------------------------------------------------------------- alarm days and times

    @Test public void theAlarmSavesItsDaysAndRingsNextOnTheFirstCheckedDayToCome() {
        FavoritesActivity favourites = favouritesWithMagic();
        ListView list = favourites.findViewById(R.id.listView1);
        contextMenu(list, MAGIC, R.id.SET_ALARM);
        Dialog alarm = ShadowDialog.getLatestDialog();
        ((CheckBox) alarm.findViewById(R.id.alarm_checkBox)).setChecked(true);
        // Only Monday and today's box end up checked. When today is Monday both tests pick the
        // same box, so one day is set.
        for (int box : new int[] {R.id.checkBoxMo, R.id.checkBoxTu, R.id.checkBoxWe, R.id.checkBoxTh, R.id.checkBoxFr,
                R.id.checkBoxSa, R.id.checkBoxSu}) {
            ((CheckBox) alarm.findViewById(box)).setChecked(box == R.id.checkBoxMo || box == RadioJobTest.todayBox());
        }
        TimePicker time = alarm.findViewById(R.id.Alarm_timePicker);
        time.setCurrentHour(0); // today's alarm at a time already past
        time.setCurrentMinute(0);
        alarm.findViewById(R.id.saveButton).performClick();

        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Monday (DAY_OF_WEEK 2) maps to bit 8-2=6 and Saturday (7) to bit 1, while Sunday (1) is
        // bit 0. On a Wednesday (4) this gives 1<<6 | 1<<4 = 80.
        int bits = 1 << 6 | 1 << (today == Calendar.SUNDAY ? 0 : 8 - today); // Monday is bit 6 ... Sunday bit 0
        // The mask keeps the seven day bits of the saved value.
        assertEquals(bits, Settings.getInstance(app).getAlarmDays() & 0x7F);
        long now = System.currentTimeMillis();
        List<Integer> days = new ArrayList<>();
        // Each alarm has to carry its weekday as the alarmDay extra and fire at 00:00 on that
        // weekday. As 00:00 today has already passed, each falls within the next seven days, and
        // each repeats every 86,400,000 ms.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.triggerAtTime);
            int day = RadioJobTest.fired(a).getIntExtra("alarmDay", 0);
            days.add(day);
            assertEquals(day, at.get(Calendar.DAY_OF_WEEK));
            // The hour and the minute are never negative, so a sum of 0 means both are 0.
            assertEquals(0, at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE));
            assertTrue("rings next on that day, not now", a.triggerAtTime > now && a.triggerAtTime <= now + 7 * 24 * 3600 * 1000L);
            assertEquals(24 * 3600 * 1000L, a.interval);
        }
        assertTrue(days.contains(Calendar.MONDAY) && days.contains(today) && days.size() == (today == Calendar.MONDAY ? 1 : 2));

        // Reopening the dialog must show the saved days checked.
        contextMenu(list, MAGIC, R.id.SET_ALARM); // the dialog shows the saved days again
        alarm = ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) alarm.findViewById(R.id.checkBoxMo)).isChecked());
        ((CheckBox) alarm.findViewById(R.id.alarm_checkBox)).setChecked(false);
        alarm.findViewById(R.id.saveButton).performClick();
        assertTrue(alarms().isEmpty());
    }

    @Test public void theAlarmRingsOnlyOnItsDayAndOnWifiWhenAsked() {
        Settings s = Settings.getInstance(app);
        s.saveAlarmStationName(MAGIC);
        s.saveAlarmStationUrl("http://media-host.example/stream/magic");
        s.saveAlarmStationCountry("CM");
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as disconnected, so a Wi-Fi-only alarm has no network it may ring on.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        s.saveAlarmWifiOnly(false);
        // In Calendar numbering, today % 7 + 1 is the next day, and it wraps: Saturday (7) gives 7
        // % 7 + 1 = 1, Sunday.
        ring(today % 7 + 1); // another day
        // A ring that must do nothing starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        s.saveAlarmWifiOnly(true);
        ring(today); // today, but not on Wi-Fi
        assertNull(shadowOf(app).getNextStartedActivity());
        s.saveAlarmWifiOnly(false);
        ring(today);
        // Only the third ring meets both conditions, so it must open the country screen with the
        // alarm's station in its extras.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(com.sellenor.afriquelive.CountryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Arrays.asList(true, MAGIC, "http://media-host.example/stream/magic", "CM"), Arrays.asList(
                open.getBooleanExtra("onAlarm", false), open.getStringExtra("stationName"),
                open.getStringExtra("stationUrl"), open.getStringExtra("stationCountry")));
    }

    // ---------------------------------------------------------------- last listened

    @Test public void longPressOnTheLastListenedStripRemovesWithoutPlaying() {
        FragmentsController main = RadioJobTest.startMain();
        waitFor("the stations stored", () -> names(RadioJobTest.stationList(main)).contains(MAGIC));
        dao.setListenLast(MAGIC, "http://media-host.example/stream/magic");
        main.postEvent(704);
        RecyclerView strip = RadioJobTest.listenLast(main).getView().findViewById(R.id.List);
        waitFor("the station in the strip", () -> names(strip).contains(MAGIC));
        View item = RadioJobTest.row(strip, MAGIC);

        // Holding the finger down longer than the tap and long-press timeouts together lets the
        // long press fire before the up event arrives.
        long t = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()
                + ViewConfiguration.getTapTimeout() + 100));
        item.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The long press shows a popup menu, and its first item is picked. The checks below
        // require that this removes the station.
        ListView menu = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(menu.getChildAt(0), 0, 0);

        waitFor("the station gone from the strip", () -> !names(strip).contains(MAGIC));
        // Removing may start another activity, but not the player.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertTrue("nothing played", started == null || !PlayerActivity.class.getName().equals(started.getComponent().getClassName()));
    }

    // ---------------------------------------------------------------- helpers

    static HashMap<String, String> station(String code, String name, String mt) {
        // Each map has the fields a server station carries. The URL comes from the lowercased name
        // with hyphens for spaces, so "Radio Fav B" gives ".../stream/radio-fav-b".
        HashMap<String, String> s = new HashMap<>();
        s.put("name", name);
        s.put("url", "http://media-host.example/stream/" + name.toLowerCase().replace(' ', '-'));
        s.put("country", code);
        s.put("mt", mt);
        s.put("br", "64");
        s.put("genre", "Talk");
        s.put("description", "");
        s.put("image", "x.png");
        s.put("hits", "0");
        s.put("shoucastID", "");
        return s;
    }

    /**
     * Deletes each row that listByExample returns for an example whose only set field is the
     * country code.
     */
    private void clear(String code) {
        Station example = new Station();
        example.setCountry(code);
        for (Station s : dao.listByExample(example)) dao.delete(s.getId());
    }

    private static List<String> stationNames(List<Station> stations) {
        List<String> res = new ArrayList<>();
        for (Station s : stations) res.add(s.getName());
        return res;
    }

    /**
     * A null from getFavorites counts as no favourites.
     */
    private List<String> favouriteNames() {
        List<String> res = new ArrayList<>();
        List<HashMap<String, String>> favs = dao.getFavorites();
        for (int i = 0; favs != null && i < favs.size(); i++) res.add(favs.get(i).get("name"));
        return res;
    }

    /** The Radio page of a country, as the main screen's pager gives it its arguments. */
    private static StationFragment stationPage(String code) {
        // A plain FragmentActivity hosts the page, and commitNow attaches it at once, so getView
        // is ready when this returns.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StationFragment page = (StationFragment) StationFragment.newInstance("Radio", null);
        Bundle args = new Bundle();
        args.putString("code", code);
        page.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    /**
     * The station is stored under the MAGIC name with the same stream URL the other tests use, and
     * marked as a favourite. The activity is returned once that name shows in its list.
     */
    private FavoritesActivity favouritesWithMagic() {
        HashMap<String, String> magic = station("CM", MAGIC, "radio");
        magic.put("url", "http://media-host.example/stream/magic");
        magic.put("image", "magic.png");
        dao.addIfNew(magic);
        dao.markAsFavorite(MAGIC, true);
        FavoritesActivity favourites = AppTestSupport.launch(FavoritesActivity.class, null);
        waitFor("the favourite", () -> rowTexts(favourites.findViewById(R.id.listView1)).contains(MAGIC));
        return favourites;
    }

    /**
     * Keeps only scheduled alarms whose PendingIntent targets AlarmReceiver; other alarms, and any
     * without an operation, are skipped.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        List<ShadowAlarmManager.ScheduledAlarm> res = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                    .equals(AlarmReceiver.class.getName())) res.add(a);
        }
        return res;
    }

    /**
     * Calls the receiver directly with the given weekday, without going through AlarmManager, so
     * each test can choose the day that rings.
     */
    private void ring(int day) {
        Intent i = new Intent(app, AlarmReceiver.class);
        i.putExtra("alarmDay", day);
        new AlarmReceiver().onReceive(app, i);
    }
}
