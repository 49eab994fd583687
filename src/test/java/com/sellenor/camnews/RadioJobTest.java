/*
 * Exercises the radio features through the app's own views under Robolectric: station listing with
 * logos, playing with stream title, notification and chat, stopping and failed streams, the
 * last-listened strip, favourites, the alarm clock, sorting, submitting, reordering and the saved
 * playlist. Tests start from startMain, act through clicks, context menus and options items, and
 * follow each requested activity by launching its Intent. Adapters are read directly, so
 * off-screen rows count, and waits poll until asynchronous loads settle. @After stops playback so
 * it does not reach the next test.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.texts;
import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import com.mobeta.android.dslv.DragSortListView;
import com.sellenor.afriquelive.FavoritesActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.PlaylistActivity;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.adapters.DrawerAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.ListenLastFragment;
import com.sellenor.afriquelive.fragments.StationFragment;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.services.PlayerNotification;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The radio jobs, each from the app's start (or from the component the system starts) on the stand-in's stations. */
@RunWith(AppTestRunner.class)
public class RadioJobTest {
    /**
     * The station names the tests look for on the CM Radio page; SIANTOU is the one used for a
     * stream that fails to connect.
     */
    static final String CRTV = "CRTV Poste National", BALAFON = "Radio Balafon", MAGIC = "Magic FM Yaounde",
            SIANTOU = "Radio Siantou";

    @Before public void start() { AppTestSupport.startApp(); }

    @After public void stopPlaying() {
        // getInstance is static, so a service left playing would still be reachable, and audible
        // to assertions, in the next test.
        if (PlaybackService.getInstance() != null) PlaybackService.getInstance().stop();
    }

    // ---------------------------------------------------------------- the jobs

    @Test public void radioPageListsTheCountrysStationsWithTheirLogos() {
        FragmentsController main = startMain();
        RecyclerView list = stationList(main);
        // Names are read from the adapter but logos only from attached rows, so both must hold at
        // the same poll.
        waitFor("the Radio page's stations and logos", () -> names(list).containsAll(Arrays.asList(CRTV, BALAFON, MAGIC, SIANTOU))
                && logosShown(list));
        assertTrue("only radios are listed", !names(list).contains("CRTV Television"));
    }

    @Test public void aTappedStationPlaysWithItsTitleNotificationAndChatRoom() {
        FragmentsController main = startMain();
        PlayerActivity player = play(main, CRTV); // an ASX station
        TextView streamTitle = player.findViewById(R.id.radioBr);
        // The title view shows whatever the stream currently sends, which changes over time, so
        // any of the crtv titles passes.
        waitFor("the title the stream sends", () -> Streams.titles("crtv").contains(streamTitle.getText().toString()));
        // The player's title joins the station name and its description with a dash.
        assertEquals(CRTV + " - La radio nationale du Cameroun", text(player, R.id.textViewTitle));
        // The main screen's player bar is updated apart from the player screen: its title must
        // start with the name and its button show the stop icon.
        waitFor("the main screen's player bar", () -> text(main, R.id.textViewTitle).startsWith(CRTV)
                && icon(main) == R.drawable.ic_action_playback_stop_white);

        // The foreground notification's custom content view is inflated against the application so
        // its texts can be read.
        Notification n = shadowOf(PlayerNotification.getInstance()).getLastForegroundNotification();
        assertNotNull("the now-playing notification", n);
        assertTrue(texts(n.contentView.apply(RuntimeEnvironment.getApplication(), null)).contains(CRTV));

        // The nickname is set before the click, so the send runs with a nickname in Settings; the
        // message then shows in the player's room list.
        Settings.getInstance(player).setUserNickname("Ekwalla");
        ((EditText) player.findViewById(R.id.editTextMessage)).setText("Bonjour la CRTV");
        player.findViewById(R.id.buttonSend).performClick();
        RecyclerView room = player.findViewById(R.id.list);
        waitFor("the message in the station's chat room", () -> texts(room).contains("Bonjour la CRTV"));

        // Taken just before the click: if stopping waited for the stream to end, the elapsed time
        // would pass the 10-second bound below.
        long pressed = System.currentTimeMillis();
        main.findViewById(R.id.btPlay).performClick(); // stop from the main screen's player bar
        waitFor("stopped", () -> !main.getPlayer().isPlaying() && icon(main) == R.drawable.ic_action_playback_play_white);
        assertTrue("stopped at once, not at the stream's end", System.currentTimeMillis() - pressed < 10000);
        // The same button toggles: pressed again it restarts playback and shows the stop icon.
        main.findViewById(R.id.btPlay).performClick(); // and play again
        waitFor("playing again", () -> main.getPlayer().isPlaying() && icon(main) == R.drawable.ic_action_playback_stop_white);
    }

    @Test public void aStationWhoseUrlDoesNotAnswerTellsConnectionFailed() {
        FragmentsController main = startMain();
        play(main, SIANTOU);
        // A stream that never answers ends with the connection-failed toast, nothing playing, and
        // the button back on the play icon.
        waitFor("connection failed", () -> main.getString(R.string.connection_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!main.getPlayer().isPlaying());
        assertEquals(R.drawable.ic_action_playback_play_white, icon(main));
    }

    @Test public void lastListenedListsWhatWasPlayedAndPlaysItAgain() {
        FragmentsController main = startMain();
        play(main, BALAFON); // an M3U station: its playlist's entry is what plays
        waitFor("playing", () -> main.getPlayer().isPlaying() && BALAFON.equals(main.getPlayer().getCurrentStationName()));
        play(main, MAGIC);
        waitFor("playing", () -> main.getPlayer().isPlaying() && MAGIC.equals(main.getPlayer().getCurrentStationName()));
        // Playback is stopped so the strip can be checked for both stations played.
        main.getPlayer().sendStopSignal();
        RecyclerView strip = listenLast(main).getView().findViewById(R.id.List);
        waitFor("both stations in the last-listened strip", () -> names(strip).containsAll(Arrays.asList(MAGIC, BALAFON)));
        waitFor("stopped", () -> !main.getPlayer().isPlaying());

        // The tap asks for PlayerActivity with a media HashMap naming the station; launching that
        // intent is what the following wait checks.
        row(strip, MAGIC).performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(MAGIC, ((java.util.HashMap<?, ?>) again.getSerializableExtra("media")).get("name"));
        AppTestSupport.launch(PlayerActivity.class, again);
        waitFor("playing it again", () -> main.getPlayer().isPlaying() && MAGIC.equals(main.getPlayer().getCurrentStationName()));
    }

    @Test public void favouritesAreAddedFromThePlayerListedAndRemovedOneByOne() {
        FragmentsController main = startMain();
        waitFor("the stations stored", () -> names(stationList(main)).contains(BALAFON));
        MyStationDao dao = new MyStationDao(main);
        // Forty more CM radios make the Radio page longer than the screen, so play has to scroll
        // to the station's row.
        for (int i = 0; i < 40; i++) dao.addIfNew(RadioRulesTest.station("CM", "Radio CM " + i, "radio")); // pages to scroll
        PlayerActivity player = play(main, BALAFON);
        View star = player.findViewById(R.id.btFavorite);
        // The star's alpha shows the state: below 1 when not a favourite, exactly 1 after the
        // click.
        assertTrue("not lit", star.getAlpha() < 1f);
        star.performClick();
        assertEquals("lit", 1f, star.getAlpha(), 0f);
        // Two more favourites are set straight in the DAO, so the list should show three rows.
        dao.markAsFavorite(MAGIC, true); // marked earlier
        dao.markAsFavorite(CRTV, true);
        FavoritesActivity favourites = openFavourites(main);
        ListView list = favourites.findViewById(R.id.listView1);
        waitFor("the favourites listed", () -> rowTexts(list).size() == 3 && rowTexts(list).contains(BALAFON));

        // rest is the expected list once the row at index 1 is removed; taking out the middle one
        // checks that the others keep their order.
        List<String> rest = new ArrayList<>(rowTexts(list));
        String second = rest.remove(1);
        contextMenu(list, second, R.id.REM_TO_FAVORITE);
        waitFor("the second removed", () -> rowTexts(list).equals(rest));
        // Then the new second and first rows, until nothing is left and the empty view shows the
        // no-favourites text.
        contextMenu(list, rest.get(1), R.id.REM_TO_FAVORITE);
        contextMenu(list, rest.get(0), R.id.REM_TO_FAVORITE);
        waitFor("the list emptied", () -> rowTexts(list).isEmpty());
        assertEquals(favourites.getString(R.string.no_favorites), ((TextView) favourites.findViewById(R.id.empty)).getText().toString());
    }

    @Test public void theAlarmClockIsSavedFiresAndPlaysTheStationAndIsCleared() {
        FragmentsController main = startMain();
        waitFor("the stations stored", () -> names(stationList(main)).contains(MAGIC));
        new MyStationDao(main).markAsFavorite(MAGIC, true);
        FavoritesActivity favourites = openFavourites(main);
        ListView list = favourites.findViewById(R.id.listView1);
        waitFor("the favourite listed", () -> rowTexts(list).contains(MAGIC));

        // The alarm dialog is set to on, Wi-Fi only and today's day, at 6:45, then saved.
        contextMenu(list, MAGIC, R.id.SET_ALARM);
        Dialog alarm = ShadowDialog.getLatestDialog();
        ((CheckBox) alarm.findViewById(R.id.alarm_checkBox)).setChecked(true);
        ((CheckBox) alarm.findViewById(R.id.wifi_only_checkBox)).setChecked(true);
        ((CheckBox) alarm.findViewById(todayBox())).setChecked(true);
        TimePicker time = alarm.findViewById(R.id.Alarm_timePicker);
        time.setCurrentHour(6);
        time.setCurrentMinute(45);
        alarm.findViewById(R.id.saveButton).performClick();

        // Saving copies the station's name, url, getAlarmStationBr value 128 and country from the
        // stored station into Settings, along with the time and both flags.
        Settings s = Settings.getInstance(main);
        assertEquals(Arrays.asList(MAGIC, "http://media-host.example/stream/magic", "128", "CM", 6, 45, true, true),
                Arrays.asList(s.getAlarmStationName(), s.getAlarmStationUrl(), s.getAlarmStationBr(),
                        s.getAlarmStationCountry(), s.getAlarmHour(), s.getAlarmMin(), s.isAlarmEnabled(), s.isAlarmWifiOnly()));
        assertTrue(s.getAlarmStationLogoUrl().endsWith("/img/radio_icon/magic.png"));
        // Each day's alarm has the day number as its request code; todaysAlarm picks today's.
        ShadowAlarmManager.ScheduledAlarm today = todaysAlarm(main);
        assertNotNull("today's alarm scheduled", today);

        // When it rings (the device on Wi-Fi): AlarmReceiver opens the app, which plays the station.
        main.getPlayer().sendStopSignal();
        // Playback is stopped first, so the final wait proves the alarm started it.
        waitFor("nothing playing", () -> !main.getPlayer().isPlaying());
        Application app = RuntimeEnvironment.getApplication();
        // The alarm was saved as Wi-Fi only, so the device is given a connected Wi-Fi network
        // before it rings.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The receiver is called directly with the intent the system would deliver; it starts
        // CountryActivity, which starts the main screen, and each hop is followed by launching the
        // started intent.
        new com.sellenor.afriquelive.receivers.AlarmReceiver().onReceive(app, fired(today));
        waitFor("the app opened by the alarm", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(com.sellenor.afriquelive.CountryActivity.class.getName(), open.getComponent().getClassName());
        com.sellenor.afriquelive.CountryActivity opened = AppTestSupport.launch(com.sellenor.afriquelive.CountryActivity.class, open);
        waitFor("the main screen asked for", () -> shadowOf(opened).peekNextStartedActivity() != null);
        FragmentsController woken = AppTestSupport.launch(FragmentsController.class, shadowOf(opened).getNextStartedActivity());
        waitFor("the alarm's station playing", () -> woken.getPlayer().isPlaying()
                && MAGIC.equals(woken.getPlayer().getCurrentStationName()));

        // Unchecking the alarm and saving cancels today's scheduled alarm and clears the saved
        // station.
        contextMenu(list, MAGIC, R.id.SET_ALARM);
        alarm = ShadowDialog.getLatestDialog();
        ((CheckBox) alarm.findViewById(R.id.alarm_checkBox)).setChecked(false);
        alarm.findViewById(R.id.saveButton).performClick();
        assertNull("no alarm left", todaysAlarm(main));
        assertTrue(!s.isAlarmEnabled() && s.getAlarmStationName().isEmpty());
    }

    @Test public void theRadioPageMenuSortsTheStationsAndSubmitsANewOne() {
        FragmentsController main = startMain();
        RecyclerView list = stationList(main);
        waitFor("the stations", () -> names(list).containsAll(Arrays.asList(CRTV, BALAFON, MAGIC, SIANTOU)));
        // az is case-insensitive name order and za its reverse.
        List<String> az = new ArrayList<>(names(list));
        az.sort(String.CASE_INSENSITIVE_ORDER);
        List<String> za = new ArrayList<>(az);
        java.util.Collections.reverse(za);
        // The first sort may go either way; the second must give the opposite order.
        radioPage(main).onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_list));
        List<String> sorted = names(list);
        assertTrue("sorted by name", sorted.equals(az) || sorted.equals(za));
        radioPage(main).onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_list));
        assertEquals("the other way round", sorted.equals(az) ? za : az, names(list));

        // The submit form's four fields are filled and sent; after the answer toast, a refresh
        // must list the new station.
        radioPage(main).onOptionsItemSelected(new RoboMenuItem(R.id.action_submit_radio));
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.editStationName)).setText("Radio Equinoxe");
        ((EditText) form.findViewById(R.id.editStationDesc)).setText("La radio de Douala");
        ((EditText) form.findViewById(R.id.editStationGenre)).setText("Pop");
        ((EditText) form.findViewById(R.id.editStationUrl)).setText("http://media-host.example/stream/equinoxe");
        form.findViewById(R.id.btSubmit).performClick();
        waitFor("the server's answer", () -> "Request sucessful!".equals(ShadowToast.getTextOfLatestToast()));
        radioPage(main).onOptionsItemSelected(new RoboMenuItem(R.id.REFRESH_STATIONS));
        waitFor("the refreshed page listing it", () -> names(list).contains("Radio Equinoxe"));
    }

    @Test public void shuffleSavesTheNewOrderAndTheRadioPageShowsIt() {
        FragmentsController main = startMain();
        RecyclerView list = stationList(main);
        waitFor("the stations", () -> names(list).containsAll(Arrays.asList(CRTV, BALAFON, MAGIC, SIANTOU)));
        // Shuffle asks for ShuffleActivity; the DragSortListView inside its container is found by
        // type.
        radioPage(main).onOptionsItemSelected(new RoboMenuItem(R.id.action_shuffle));
        waitFor("the reorder screen asked for", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent shuffle = shadowOf(main).getNextStartedActivity();
        ShuffleActivity reorder = AppTestSupport.launch(ShuffleActivity.class, shuffle);
        DragSortListView dslv = find(reorder.findViewById(R.id.container), DragSortListView.class);
        List<String> before = rowTexts(dslv);
        String first = before.get(0);
        dslv.moveItem(0, before.size() - 1); // drag the first station to the end
        // Expected order: everything after the first station, then the first; the Radio page must
        // follow it without a refresh.
        List<String> after = new ArrayList<>(before.subList(1, before.size()));
        after.add(first);
        assertEquals(after, rowTexts(dslv));
        waitFor("the Radio page in the new order", () -> names(list).equals(after));

        // The News page's sources of its category, in the order it reads them.
        NewsJobTest.waitForTitles(main, NewsJobTest.PONT);
        // The News page's shuffle item opens the same activity for the two CM news sources.
        NewsJobTest.newsPage(main).onOptionsItemSelected(new RoboMenuItem(R.id.ic_action_shuffle_dark));
        ShuffleActivity sources = AppTestSupport.launch(ShuffleActivity.class, shadowOf(main).getNextStartedActivity());
        DragSortListView news = find(sources.findViewById(R.id.container), DragSortListView.class);
        List<String> read = rowTexts(news);
        assertEquals(2, read.size());
        // Swapping the only two reverses them, so getFeedChannels must return the names in that
        // reversed order.
        news.moveItem(0, 1);
        java.util.Collections.reverse(read);
        List<String> fetched = new ArrayList<>();
        for (java.util.HashMap<String, Object> f : Settings.getInstance(main).getFeedChannels("CM", "news")) fetched.add((String) f.get("name"));
        assertEquals(read, fetched);
    }

    @Test public void playlistPlaysFromTheSavedPlaylist() {
        FragmentsController main = startMain();
        // The playlist is written straight into the app's preferences as a JSON array of strings,
        // each string the JSON text of one station.
        prefs(main).edit().putString("playlist", new org.json.JSONArray(Arrays.asList(
                "{\"name\":\"" + BALAFON + "\",\"url\":\"http://media-host.example/live/balafon.m3u\",\"code\":\"CM\",\"desc\":\"Musiques du terroir\",\"image_url\":\"balafon.png\"}",
                "{\"name\":\"" + MAGIC + "\",\"url\":\"http://media-host.example/stream/magic\",\"code\":\"CM\",\"desc\":\"\",\"image_url\":\"magic.png\"}")).toString()).commit();
        main.getPlayer().setCurrentStationLogo(null); // as on a fresh start: no station logo known yet
        PlaylistActivity playlist = AppTestSupport.launch(PlaylistActivity.class, null);
        ListView list = playlist.findViewById(R.id.country_list);
        waitFor("the saved playlist", () -> rowTexts(list).containsAll(Arrays.asList(BALAFON, MAGIC)));

        int pos = rowTexts(list).indexOf(BALAFON); // an M3U station
        // The row view comes from the adapter, and the position is passed both as position and as
        // id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        waitFor("the M3U station playing", () -> main.getPlayer().isPlaying()
                && BALAFON.equals(main.getPlayer().getCurrentStationName()));
        // The played url is the stream listed inside the M3U file, not the .m3u url stored in the
        // playlist.
        assertEquals("the playlist's entry is played", "http://media-host.example/stream/balafon", main.getPlayer().getPlayedUrl());
        waitFor("the now-playing notification", () -> shadowOf(PlayerNotification.getInstance()).getLastForegroundNotification() != null);

        // The context menu's PLAY item switches playback to the other station.
        contextMenu(list, MAGIC, R.id.PLAY);
        waitFor("the other station playing", () -> main.getPlayer().isPlaying()
                && MAGIC.equals(main.getPlayer().getCurrentStationName()));
    }

    // ---------------------------------------------------------------- helpers

    /** The preferences the app's Settings reads and writes (the saved playlist lives there). */
    static android.content.SharedPreferences prefs(Context c) {
        // Settings keeps its preferences in a private field, read here by reflection; a lookup
        // failure surfaces as an AssertionError wrapping it.
        try {
            java.lang.reflect.Field f = Settings.class.getDeclaredField("appSharedPrefs");
            f.setAccessible(true);
            return (android.content.SharedPreferences) f.get(Settings.getInstance(c));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static FragmentsController startMain() {
        FragmentsController main = AppTestSupport.startMainScreen();
        // The Radio page counts only once its fragment has a view, since stationList reads from
        // that view.
        waitFor("the Radio page", () -> radioPage(main) != null);
        return main;
    }

    static StationFragment radioPage(FragmentActivity main) {
        return fragment(main, StationFragment.class);
    }

    static ListenLastFragment listenLast(FragmentsController main) {
        waitFor("the last-listened strip", () -> fragment(main, ListenLastFragment.class) != null);
        return fragment(main, ListenLastFragment.class);
    }

    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> cls) {
        // Returns the first fragment of the class that has a view, so fragments without one are
        // skipped; null when none matches.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) return cls.cast(f);
        }
        return null;
    }

    static RecyclerView stationList(FragmentsController main) {
        // Needs a Radio page with a view; startMain waits for that before returning.
        return radioPage(main).getView().findViewById(R.id.List);
    }

    /** Taps the station's name on the Radio page and opens the player screen it asks for. */
    static PlayerActivity play(FragmentsController main, String name) {
        RecyclerView list = stationList(main);
        // Waits for the name in the adapter, scrolls its row on screen, then clicks the row's
        // media_title view.
        waitFor("the station " + name, () -> names(list).contains(name));
        row(list, name).findViewById(R.id.media_title).performClick();
        // The next started activity must be PlayerActivity; it is then launched with that same
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return AppTestSupport.launch(PlayerActivity.class, intent);
    }

    static FavoritesActivity openFavourites(FragmentsController main) {
        ListView drawer = main.findViewById(R.id.navList);
        ListAdapter a = drawer.getAdapter();
        // Each drawer row is built through the adapter and matched by the star icon in its
        // ViewHolder; the click passes the position and the adapter's id.
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, drawer);
            if (v.getTag() instanceof DrawerAdapter.ViewHolder
                    && ((DrawerAdapter.ViewHolder) v.getTag()).res == R.drawable.ic_action_star_10_pressed) {
                drawer.performItemClick(v, i, a.getItemId(i));
            }
        }
        // The drawer click must have asked for FavoritesActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), intent.getComponent().getClassName());
        return AppTestSupport.launch(FavoritesActivity.class, intent);
    }

    /** Long-presses the row showing name and picks the item of the icon context menu. */
    static void contextMenu(ListView list, String name, int itemId) {
        // The adapter position becomes a child index by subtracting the first visible position,
        // since a ListView only has children for rows on screen; idling first lets the list lay
        // out.
        int pos = rowTexts(list).indexOf(name);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        list.showContextMenuForChild(row);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The context menu is shown as an AlertDialog listing MenuItems; the one with itemId is
        // clicked and the looper idled so its action runs.
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no menu item has the requested id.
        throw new AssertionError("no such item in the context menu");
    }

    static int todayBox() {
        // Calendar's day of week picks the dialog's checkbox; Sunday falls to the default branch.
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: return R.id.checkBoxMo;
            case Calendar.TUESDAY: return R.id.checkBoxTu;
            case Calendar.WEDNESDAY: return R.id.checkBoxWe;
            case Calendar.THURSDAY: return R.id.checkBoxTh;
            case Calendar.FRIDAY: return R.id.checkBoxFr;
            case Calendar.SATURDAY: return R.id.checkBoxSa;
            default: return R.id.checkBoxSu;
        }
    }

    static ShadowAlarmManager.ScheduledAlarm todaysAlarm(Context c) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; a scheduled alarm whose
        // PendingIntent request code equals today's number is today's.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getRequestCode() == today) return a;
        }
        return null;
    }

    /**
     * The broadcast the system sends when the alarm rings. The system keeps a copy of the Intent of the first
     * getBroadcast call for a request code (the app's request code is the day, and so is its alarmDay); Robolectric
     * keeps the Intent object itself, which the app goes on changing while it cancels the seven days.
     */
    static Intent fired(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The copy keeps the intent as saved and gets alarmDay set to the request code; on a
        // Tuesday, for example, the code is 3 and so is alarmDay.
        Intent i = new Intent(shadowOf(alarm.operation).getSavedIntent());
        i.putExtra("alarmDay", shadowOf(alarm.operation).getRequestCode());
        return i;
    }

    /** The station names of a list, in the adapter's order (rows off screen included). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> names(RecyclerView list) {
        List<String> res = new ArrayList<>();
        RecyclerView.Adapter a = list.getAdapter();
        // A fresh view holder is created and bound for every position instead of reading attached
        // children, so rows never laid out count too; with no adapter the list is empty.
        for (int p = 0; a != null && p < a.getItemCount(); p++) {
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(p));
            a.bindViewHolder(h, p);
            res.add(((TextView) h.itemView.findViewById(R.id.media_title)).getText().toString());
        }
        return res;
    }

    static boolean logosShown(RecyclerView list) {
        // Only attached rows are checked; any row without a drawable fails, and so does a list
        // with no rows, so an unloaded list never passes.
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable d = ((ImageView) list.getChildAt(i).findViewById(R.id.radio_icon)).getDrawable();
            if (d == null) return false;
        }
        return list.getChildCount() > 0;
    }

    /** The row of the station on screen, the list scrolled to it. */
    static View row(RecyclerView list, String name) {
        // Scrolls to the adapter position and idles so the row is laid out, then finds it among
        // the attached children by its title.
        list.scrollToPosition(names(list).indexOf(name));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.media_title)).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    static List<String> rowTexts(ListView list) {
        List<String> res = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Each row is built fresh from the adapter with no convert view and read with
            // AppTestSupport.texts.
            res.add(texts(a.getView(i, null, list)));
        }
        return res;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int icon(FragmentsController main) {
        // The play button shows its state as its left compound drawable; the resource id it was
        // created from tells play from stop, and 0 means no drawable.
        Drawable d = ((Button) main.findViewById(R.id.btPlay)).getCompoundDrawables()[0];
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }


    static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first: the view itself first, then each child in order; the first match wins, and
        // null means none was found.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** What the stand-in's streams send as titles (stubs/standin/data/catalog.json). */
    static final class Streams {
        static List<String> titles(String stream) {
            // Titles per stream key; any other key gives an empty list, so a wait on it never
            // passes.
            switch (stream) {
                case "crtv": return Arrays.asList("Journal parle de 13h", "Manu Dibango - Soul Makossa", "Charlotte Dipanda - Coucou", "Le point de presse");
                case "magic": return Arrays.asList("Petit Pays - Class F", "Locko - Margo", "Daphne - Calee", "Magic Drive - la circulation a Yaounde");
                default: return Arrays.asList();
            }
        }
    }
}
