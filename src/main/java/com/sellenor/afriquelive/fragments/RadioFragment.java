/*
 * Shows one country's radio stations, or the user's favourites, in a paged list. From that list
 * the user can play a station, mark favourites, submit a new station and set a weekly wake-up
 * alarm. The arguments from newInstance choose the country, the list mode and an optional station
 * to play at once; onCreate reads them, onCreateView binds the views, and onResume posts a message
 * whose handler loads the list from the station cache, the station DAO or the update service.
 * Events from EventBus and messages from other classes all go through one Handler that switches on
 * an integer id. Station details live in static fields shared by every instance, and the alarm is
 * kept in Settings and scheduled with AlarmManager as one PendingIntent per weekday.
 */
package com.sellenor.afriquelive.fragments;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.GoogleAnalyticsApp;
import com.sellenor.afriquelive.MyChannelsDao;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.receivers.AlarmReceiver;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import yuku.iconcontextmenu.IconContextMenu;

public class RadioFragment extends Fragment {

    private static final String LOG_TAG = RadioFragment.class.getName();

    /**
     * Playback service copied from FragmentsController in initPlayer; it is static, so every
     * instance of this fragment shares it.
     */
    private static PlaybackService player;
    /**
     * Country in use, static and public like the station fields below, so every instance and any
     * class that reads them see one value; it is the key for the station cache, the DAO queries,
     * the alarm settings and the analytics screen name.
     */
    public static String currentCountryCode = null;
    public static String currentStation = null;
    public static String stationDescription = null;
    /**
     * Logo URL of the station last played or picked for an alarm; a bare image name is turned into
     * a full URL under the icon base path, and Save in the alarm dialog stores this value.
     */
    public String currentStationLogo = null;
    public static String currentBitrate = null;
    /**
     * Points at the most recently created fragment; onCreate sets it.
     */
    public static RadioFragment instance = null;
    private static String currentStationUrl;
    /**
     * Station chosen for the alarm. onCreate sets it from the arguments and showAlarmDialog sets
     * it again; the Save button and deleteAllPendingAlarm read it. A null or empty name or URL
     * means no station.
     */
    private static String alarmStationName, alarmStationUrl, alarmStationBr;

    int itemsPerPage = 20;
    /**
     * Index of the row where the next scroll page from getByCountry starts; it begins one page in,
     * at 20, and moves to the size of any full list loaded from the DAO.
     */
    int radioListOffset = itemsPerPage;

    /**
     * Static modal dialog shown while a submitted station is being sent.
     */
    public static ProgressDialog progressDialog;
    /**
     * Built once in initPlayer and reused for every alarm edit, so its views keep their state
     * between showings.
     */
    Dialog alarmDialog;
    private View mainView = null;
    /**
     * True when the arguments carry a non-empty alarm station outside the chat case; onCreateView
     * plays that station once and then clears the flag.
     */
    private boolean isAlarmed = false;
    private boolean isFavorite = false;
    /**
     * Chat start: set when the chat_message argument is "true"; loadRadios then plays mChatMedia
     * once and clears both values.
     */
    private boolean isChatMessage = false;
    private String mOnChatMessage;
    private HashMap<String, String> mChatMedia;
    Context mContext;
    /**
     * Used for station submission; fm below binds the list.
     */
    private FeedManager feedMan;
    private BaseAdapter mAdpter;
    private ListView mediaList;
    private Settings mSettings;
    private Dialog submitRadioDialog;
    MyChannelsDao channelDao;
    MyStationDao stationDao;
    ExecutorService mExecutor;
    ProgressBar loadingRadio;
    FeedViewUtils viewUtils;
    public FeedManager fm;

    /**
     * cm is shown for rows that are not favourites and cm_rem for favourites (see
     * onCreateContextMenu); loadRadios rebuilds both each time it runs.
     */
    IconContextMenu cm = null;
    IconContextMenu cm_rem = null;
    /**
     * First visible row, saved in onPause and restored in onResume.
     */
    int mListIndex = 0;
    int mListTop = 0;
    /**
     * Rows of the list as string maps with keys such as name, url, br, image, description,
     * favorite and _id, in the order the adapter shows them. The synchronized wrapper lasts only
     * until a list from the DAO or the cache is assigned.
     */
    List<HashMap<String, String>> mRadios = Collections.synchronizedList(new LinkedList<HashMap<String, String>>());
    /**
     * 0 until the first sort; see sortMediaList.
     */
    private int SortOrder = 0;

    /**
     * Reads the start-up values from the saved state, or on first creation from the arguments that
     * newInstance writes, so getArguments() must not be null on that path. setRetainInstance keeps
     * this object across configuration changes, so its fields survive those without a new
     * onCreate.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        instance = this;

        // Cleared on each creation so that a name or URL left in these static fields by an earlier
        // instance cannot start the alarm path.
        alarmStationUrl = null;
        alarmStationName = null;

        if (icicle != null) {
            if (icicle.getString("code") != null) {
                currentCountryCode = icicle.getString("code");
            }
            if (icicle.getString("station_name") != null) {
                alarmStationName = icicle.getString("station_name");
            }
            if (icicle.getString("station_url") != null) {
                alarmStationUrl = icicle.getString("station_url");
            }
            if (icicle.getString("station_br") != null) {
                alarmStationBr = icicle.getString("station_br");
            }
            if (icicle.containsKey("is_favorite")) {
                isFavorite = icicle.getBoolean("is_favorite");
            }

            if (icicle.containsKey("chat_message")) {
                mOnChatMessage = icicle.getString("chat_message");
            }

            if (icicle.containsKey("chat_media")) {
                mChatMedia = (HashMap<String, String>) icicle.getParcelable("chat_media");
            }
        } else {
            Bundle extras = getArguments();
            if (extras.getString("code") != null) {
                currentCountryCode = extras.getString("code");
            }
            if (extras.getString("station_name") != null) {
                alarmStationName = extras.getString("station_name");
            }
            if (extras.getString("station_url") != null) {
                alarmStationUrl = extras.getString("station_url");
            }
            if (extras.getString("station_br") != null) {
                alarmStationBr = extras.getString("station_br");
            }
            if (extras.containsKey("is_favorite")) {
                isFavorite = extras.getBoolean("is_favorite");
            }

            if (extras.containsKey("chat_message")) {
                mOnChatMessage = extras.getString("chat_message");
            }

            if (extras.containsKey("chat_media")) {
                mChatMedia = (HashMap<String, String>) extras.getSerializable("chat_media");
            }
        }

        // On a chat start the station fields are taken as given, even if null or empty, and the
        // alarm check below is skipped; the station itself plays from chat_media once the list is
        // first bound.
        if (mOnChatMessage != null && mOnChatMessage.equals("true")) {
            currentStationUrl = alarmStationUrl;
            currentStation = alarmStationName;
            currentBitrate = alarmStationBr;
            isChatMessage = true;
        }

        // The alarm start needs both name and URL non-null and non-empty: name "X" with URL ""
        // leaves isAlarmed false, and nothing plays.
        if (!isChatMessage) {
            if (alarmStationUrl != null && alarmStationName != null) {
                if (!alarmStationUrl.equals("") && !alarmStationName.equals("")) {
                    isAlarmed = true;
                    currentStationUrl = alarmStationUrl;
                    currentStation = alarmStationName;
                    currentBitrate = alarmStationBr;
                }
            }
        }

        Log.d(LOG_TAG, "onCreate(" + currentCountryCode + ") : " + this);

        mSettings = Settings.getInstance(
                getActivity());

        // This FeedManager binds the list; loadRadios rebuilds it if it is null.
        fm = new FeedManager(getActivity());
    }

    /**
     * Builds a fragment whose arguments carry every key onCreate reads except the chat ones. A
     * null name or URL is stored as null and keeps the alarm path off.
     */
    public static RadioFragment newInstance(String code, String name, String url, String br, boolean isFavorite) {
        RadioFragment fragment = new RadioFragment();
        Bundle args = new Bundle();
        args.putString("code", code);
        args.putString("station_name", name);
        args.putString("station_url", url);
        args.putString("station_br", br);
        args.putBoolean("is_favorite", isFavorite);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the country code is saved. A fragment restored from this state has no station,
     * favourite or chat keys, so it comes back as a plain country list with isFavorite false and
     * no alarm station.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("code", currentCountryCode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates and wires the list and builds the activity-bound helpers, then starts any alarm
     * station. The rows are not loaded here; the message posted in onResume loads them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.radiomain_fragment, container, false);
        mediaList = (ListView) mainView.findViewById(R.id.listView1);
        // While the adapter is empty the list shows the loadingBox view; showEmptyList later
        // changes the text in that box.
        mediaList.setEmptyView(mainView.findViewById(R.id.loadingBox));
        mediaList.setOnScrollListener(mRadionOnScrollListener);
        mainView.findViewById(R.id.mainLinearLayout);
        loadingRadio = (ProgressBar) mainView.findViewById(R.id.progressBarLoading);

        mContext = getActivity();
        feedMan = new FeedManager(mContext);
        viewUtils = new FeedViewUtils(mContext);
        stationDao = new MyStationDao(mContext);
        channelDao = new MyChannelsDao(mContext);

        Log.w(LOG_TAG, "Create...");

        // Runs before the alarm playRadio below, because it overwrites currentStation and
        // currentStationUrl from the running player; playRadio then sets them to the alarm
        // station.
        initPlayer(mainView);
        InitListener();

        mExecutor = Executors.newCachedThreadPool();

        if (isAlarmed) {
            HashMap<String, String> aRadio = new HashMap<String, String>();
            aRadio.put("name", alarmStationName);
            aRadio.put("url", alarmStationUrl);
            aRadio.put("br", alarmStationBr);
            playRadio(aRadio);
            // Cleared after one play, so recreating the view of this retained instance does not
            // start the station again.
            isAlarmed = false;

        }

        if (mOnChatMessage != null && mOnChatMessage.equals("true")) {
            isChatMessage = true;
        }

        sendPrivateInit(307, null);

        // Reports a screen view named after the country; the application object must be
        // GoogleAnalyticsApp or the cast throws.
        Tracker t = ((GoogleAnalyticsApp) mContext.getApplicationContext()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
        t.setScreenName("Radio/" + currentCountryCode);
        t.setPage(currentCountryCode);
        t.send(new HitBuilders.AppViewBuilder().build());

        return mainView;
    }

    /**
     * Picks the list source by mode: favourites from the DAO, or the country list without forcing
     * a refresh from the service.
     */
    private void loadStationList() {
        if (isFavorite) {
            loadAsFavorite();
        } else {
            doNewUpate(false);
        }
    }

    /**
     * Runs on message 308 and when no favourites exist. It hides the spinner and fills the
     * empty-text view with the no-favourites or no-stations string, and it does nothing once the
     * fragment is detached. Exceptions from setting the empty view again are ignored.
     */
    private void showEmptyList() {
        if (getActivity() != null) {
            ProgressBar progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.GONE);
            TextView emptyTextView = (TextView) mainView.findViewById(R.id.empty);
            if (emptyTextView != null) {
                if (isFavorite) {
                    emptyTextView.setText(getActivity().getString(R.string.no_favorites));
                } else {
                    emptyTextView.setText(getActivity().getString(R.string.no_radio_entry));
                }
            }

            try {
                mediaList.setEmptyView(mainView.findViewById(R.id.loadingBox));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies the shared player's current title and URL into the static fields, then builds the
     * alarm dialog. If inflating the dialog layout fails, the method returns early and the dialog
     * has no content.
     */
    private void initPlayer(View main_view) {
        player = FragmentsController.mPlayer;

        if (player != null) {
            currentStation = player.getCurrentTitle();
            currentStationUrl = player.getPlayedUrl();
        }

        alarmDialog = new Dialog(getActivity(), R.style.MyAboutDialog);
        try {
            alarmDialog.setContentView(R.layout.alarmview);
        } catch (InflateException e) {
            return;
        }
        alarmDialog.setTitle(getString(R.string.app_name));
        alarmDialog.setCancelable(true);
    }

    /**
     * Passes the rows and the ListView to FeedManager.loadRadios and keeps the adapter it returns.
     * The notify and the context-menu registration touch views, so they run only on the main
     * thread; a call from another thread only binds the rows.
     */
    private void loadRadios(List<HashMap<String, String>> radios) {

        if (fm == null) {
            fm = new FeedManager(getActivity());
        }

        mAdpter = fm.loadRadios(mediaList, radios, null);
        if (mAdpter != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mAdpter.notifyDataSetChanged();
                registerForContextMenu(mediaList);
            }
        }

        // The icon menus need the activity, so they are built only while the fragment is attached.
        if (getActivity() != null) {
            cm = new IconContextMenu(getActivity(), R.menu.media_ctx_menu);
            cm_rem = new IconContextMenu(getActivity(), R.menu.media_ctx_rem_menu);

            cm.setOnIconContextItemSelectedListener(cxtMenuListener);
            cm_rem.setOnIconContextItemSelectedListener(cxtMenuListener);
        }

        // The chat media is played once, the first time the list is bound while isChatMessage is
        // true.
        if (isChatMessage) {
            isChatMessage = false;
            mOnChatMessage = null;
            // A null or empty chat media map plays nothing, but the chat flags are cleared all the
            // same.
            if (mChatMedia != null) {
                if (!mChatMedia.isEmpty()) {
                    playRadio(mChatMedia);
                }
            }
        }

    }

    /**
     * Only the first visible position is saved. onResume restores it with a top offset of 0, so a
     * row that was partly scrolled off snaps to the top edge.
     */
    @Override
    public void onPause() {
        mListIndex = mediaList.getFirstVisiblePosition();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Message 306 goes to the front of the handler queue, so loadStationList runs on a later
        // turn of the main looper, after onResume has returned.
        sendPrivateInit(306, null);
        mediaList.setSelectionFromTop(mListIndex, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void loadAsFavorite() {
        // Favourites come whole from the DAO and replace mRadios; onScroll returns early in this
        // mode, so no paging applies.
        mRadios = stationDao.getFavorites();

        if ((mRadios != null) && (!mRadios.isEmpty()))
            loadRadios(mRadios);
        else {
            // The list drops the rows it still shows, then shows the empty text.
            loadRadios(new LinkedList<HashMap<String, String>>());
            showEmptyList();
        }
    }

    /**
     * Appends one page of rows to the list the adapter shows. If the cache already holds a list
     * for this country, mRadios switches to that list first; otherwise the current list goes into
     * the cache. Either way mRadios and the cache entry are then the same object, so addAll
     * updates both before FeedManager is told to refresh. Null or empty pages are ignored, and
     * synchronized serialises calls on this fragment.
     */
    private synchronized void addRadios(List<HashMap<String, String>> radios) {
        if (radios != null && !radios.isEmpty()) {

            if (FeedUpdateService.getInstance().StationCache.containsKey(currentCountryCode)) {
                mRadios = FeedUpdateService.getInstance().StationCache.get(currentCountryCode);
            } else {
                FeedUpdateService.getInstance().StationCache.put(currentCountryCode, mRadios);
            }

            mRadios.addAll(radios);
            fm.refreshRadioList();
        }
    }

    /**
     * Fills mRadios for the current country and binds it, or asks the update service for fresh
     * data. With force true, as the refresh menu item sends, it always takes the service path;
     * otherwise a non-empty list is shown at once. A null country code does nothing.
     */
    @SuppressLint("NewApi")
    private void doNewUpate(boolean force) {

        Log.d(LOG_TAG, "doNewUpate: Update station list");

        if (currentCountryCode == null) {
            return;
        }

        // Empties the station cache for every country.
        FeedUpdateService.getInstance().StationCache.clear();

        if (FeedUpdateService.getInstance().StationCache.containsKey(currentCountryCode)) {
            mRadios = FeedUpdateService.getInstance().StationCache.get(currentCountryCode);
        }

        // A list from the DAO sets radioListOffset to its size, so the next scroll page starts
        // after the rows already shown: 35 rows loaded means the next page starts at index 35. A
        // null result becomes an empty list, which sends control to the service branch below.
        if (mRadios == null || mRadios.isEmpty()) {
            mRadios = stationDao.getByCountry(currentCountryCode);
            if (mRadios == null) {
                mRadios = new LinkedList<HashMap<String, String>>();
            } else {
                radioListOffset = mRadios.size();
                // Save in cache
                if (FeedUpdateService.getInstance() != null) {
                    FeedUpdateService.getInstance().StationCache.put(currentCountryCode, mRadios);
                }
            }
        }

        if (!force && !mRadios.isEmpty()) {
            loadRadios(mRadios);
        } else {
            // Clears the country's stored media timestamp in Settings, then queues the code on
            // FeedUpdateService. The list is not rebound in this branch.
            mSettings = Settings.getInstance(
                    getActivity());
            mSettings.resetCountryMediaTimestamp(currentCountryCode);
            if (FeedUpdateService.getInstance() != null) {
                FeedUpdateService.getInstance().queueStationCode(currentCountryCode);
            }
        }
    }

    /**
     * Records the station in the static fields and opens PlayerActivity with the whole row map as
     * the "media" extra. A null map does nothing.
     */
    private void playRadio(HashMap<String, String> aRadio) {
        if (aRadio != null) {

            currentStation = aRadio.get("name");
            currentBitrate = aRadio.get("br");
            stationDescription = aRadio.get("description");

            String s = "http://images.example/img/radio_icon/" + aRadio.get("image");

            String logo = aRadio.get("image");
            if (logo != null && !logo.contains("http://") && !logo.contains("https://")) {
                logo = "http://images.example/img/radio_icon/" + logo;
            }
            currentStationLogo = logo;

            currentStationUrl = aRadio.get("url");

            Intent i = new Intent(getActivity(), PlayerActivity.class);
            i.putExtra("media", aRadio);
            startActivity(i);

        }
    }

    /**
     * Reorders mRadios in place and binds it again. The first call sorts by name, ignoring case,
     * and then reverses; later calls only reverse, so the order flips on each call. [b, A, c]
     * becomes [c, b, A] on the first call and [A, b, c] on the second. Every row needs a non-null
     * name for the first sort.
     */
    public void sortMediaList() {
        if (mRadios != null) {
            if (SortOrder == 0) {
                Collections.sort(mRadios,
                        new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> lhs,
                                               HashMap<String, String> rhs) {
                                String nameleft = lhs.get("name");
                                String nameRight = rhs.get("name");
                                return nameleft.compareToIgnoreCase(nameRight);
                            }
                        });
            }
            Collections.reverse(mRadios);
            loadRadios(mRadios);
            SortOrder++;
        }
    }

    /**
     * Clears the menu, then inflates the media menu only in country mode, so the favourites screen
     * shows no options from this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        if (!isFavorite) {
            inflater.inflate(R.menu.media_menu, menu);
        }

    }

    /**
     * Handles the action bar items and, through subMenuItemListener, the popup submenu items. The
     * three BaseActivity calls sit in try blocks, so under another kind of activity those items do
     * nothing. Shuffle posts message 604, so shuffleStation runs from the handler and not inside
     * this call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {

            case R.id.action_terms:
                try {
                    ((BaseActivity) getActivity()).openTerms();
                } catch (Exception ignored) {
                }
                return false;
            case R.id.action_privacy:
                try {
                    ((BaseActivity) getActivity()).openPrivacy();
                } catch (Exception ignored) {
                }
                return false;
            case R.id.action_invitation:
                try {
                    ((BaseActivity) getActivity()).sendInvitationActivity();
                } catch (Exception ignored) {
                }
                return false;
            case R.id.action_share_app:
                viewUtils.shareApp(getActivity());
                return true;
            case R.id.action_submenu:
                // The popup is anchored on the activity view that has the submenu item's id.
                submenu(getActivity().findViewById(R.id.action_submenu));
                return false;
            case R.id.action_sort_list:
                sortMediaList();
                return true;
            case R.id.REFRESH_STATIONS:
                doNewUpate(true);
                return true;
            case R.id.action_shuffle:
                sendPrivateInit(604, null);
                return true;
            case R.id.action_submit_radio:
                submit_radio();
                return true;
            case R.id.EDIT_ALARM:
                editAlarm();
                return true;
        }
        return false;
    }

    /**
     * Only long presses on the station list get here. The pressed row goes into SelectedMedia for
     * the context listener, and one of the two icon menus is shown in place of the framework menu.
     * Row positions must match the indices in mRadios.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        if (view.getId() == mediaList.getId()) {
            super.onCreateContextMenu(menu, view, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            SelectedMedia = mRadios.get(info.position);
            String cid = SelectedMedia.get("_id");
            // Favourites mode always offers removal. In country mode only a row whose favorite
            // value is exactly "true" gets removal; a missing or different value gets the add
            // menu.
            if (isFavorite) {
                cm_rem.show();
            } else {
                String fav = SelectedMedia.get("favorite");
                if (fav != null) {
                    if (fav.equals("true")) {
                        cm_rem.show();
                    } else {
                        cm.show();
                    }
                } else {
                    cm.show();
                }
            }
        }
    }

    /**
     * Opens the alarm dialog in edit mode for the station saved in Settings. Nothing happens if
     * the stored country, URL or name is null. An empty name, which is what disabling the alarm
     * saves, shows "No Alarm available" instead.
     */
    private void editAlarm() {
        if ((mSettings != null) && (mSettings.getAlarmStationCountry() != null) && (mSettings.getAlarmStationUrl() != null) && (mSettings.getAlarmStationName() != null)) {
            if (!mSettings.getAlarmStationName().equals("")) {
                HashMap<String, String> alarmMedia = new HashMap<String, String>();
                alarmMedia.put("name", mSettings.getAlarmStationName());
                alarmMedia.put("url", mSettings.getAlarmStationUrl());
                alarmMedia.put("country", mSettings.getAlarmStationCountry());
                showAlarmDialog(alarmMedia, true);

            } else {
                Utils.showInfo(getActivity(), "No Alarm available");
            }
        }
    }

    private void submenu(View v) {
        // The popup reports picks to subMenuItemListener, which sends them back to
        // onOptionsItemSelected.
        viewUtils.showSectionMenu(v, R.menu.media_submenu, subMenuItemListener);
    }

    /**
     * Fills the reused alarm dialog from Settings and the chosen station, wires Cancel and Save,
     * and shows the dialog. With edit true the station comes from Settings; with edit false it
     * comes from aStation, which must then carry name and url or the method returns without
     * showing anything.
     */
    private void showAlarmDialog(HashMap<String, String> aStation,
                                 boolean edit) {

        // Cleared so that Save schedules only a station picked in this call. The station fields
        // are set only inside the stationName block below, so a layout without that view leaves
        // them null and Save schedules nothing.
        alarmStationUrl = null;
        alarmStationName = null;
        alarmStationBr = null;

        // alarmDays is a bit mask running from Monday at bit 6 down to Sunday at bit 0: Mo 64, Tu
        // 32, We 16, Th 8, Fr 4, Sa 2, Su 1. A value of 68 (64 + 4) checks Monday and Friday.
        int alarmDays = mSettings.getAlarmDays();
        int alarmHour = mSettings.getAlarmHour();
        int alarmMin = mSettings.getAlarmMin();

        TextView aTitle = (TextView) alarmDialog.findViewById(R.id.alarmLabel);
        if (aTitle != null) {
            if (edit)
                aTitle.setText(R.string.edit_alrm_title);
            else
                aTitle.setText(R.string.set_alrm_title);
        }

        CheckBox cb = (CheckBox) alarmDialog.findViewById(R.id.alarm_checkBox);
        if (mSettings.isAlarmEnabled()) {
            cb.setChecked(true);
        }

        cb = (CheckBox) alarmDialog.findViewById(R.id.wifi_only_checkBox);
        if (mSettings.isAlarmWifiOnly()) {
            cb.setChecked(true);
        }

        cb = (CheckBox) alarmDialog.findViewById(R.id.checkBoxMo);
        if ((alarmDays & (1 << 6)) == 64) {
            cb.setChecked(true);
        }

        cb = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTu);
        if ((alarmDays & (1 << 5)) == 32) {
            cb.setChecked(true);
        }

        cb = (CheckBox) alarmDialog.findViewById(R.id.checkBoxWe);
        if ((alarmDays & (1 << 4)) == 16) {
            cb.setChecked(true);
        }

        cb = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTh);
        if ((alarmDays & (1 << 3)) == 8) {
            cb.setChecked(true);
        }

        cb = (CheckBox) alarmDialog.findViewById(R.id.checkBoxFr);
        if ((alarmDays & (1 << 2)) == 4) {
            cb.setChecked(true);
        }

        cb = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSa);
        if ((alarmDays & (1 << 1)) == 2) {
            cb.setChecked(true);
        }

        cb = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSu);
        if ((alarmDays & (1 << 0)) == 1) {
            cb.setChecked(true);
        }

        // The picker shows the saved time in 24-hour form, so the hour read back on Save is 0 to
        // 23.
        TimePicker tp = (TimePicker) alarmDialog.findViewById(R.id.Alarm_timePicker);
        tp.setIs24HourView(true);
        tp.setCurrentHour(alarmHour);
        tp.setCurrentMinute(alarmMin);

        TextView title = (TextView) alarmDialog.findViewById(R.id.stationName);
        if (title != null) {
            if (aStation != null) {
                String stationName = aStation.get("name");
                title.setText(stationName);
            } else {
                title.setText(mSettings.getAlarmStationName());
            }

            // In edit mode the Settings station replaces the title set just above.
            if (edit) {
                title.setText(mSettings.getAlarmStationName());
                alarmStationUrl = mSettings.getAlarmStationUrl();
                alarmStationName = mSettings.getAlarmStationName();
                alarmStationBr = mSettings.getAlarmStationBr();
                currentStationLogo = mSettings.getAlarmStationLogoUrl();

            } else {
                String stationName = aStation.get("name");
                String stationUrl = aStation.get("url");
                if (stationName != null && stationUrl != null) {
                    title.setText(stationName);
                    alarmStationUrl = stationUrl;
                    alarmStationName = stationName;
                    alarmStationBr = aStation.get("br");
                    // The alarm keeps this station's logo, built as playRadio builds it.
                    currentStationLogo = aStation.get("image");
                    if (currentStationLogo != null && !currentStationLogo.contains("http://") && !currentStationLogo.contains("https://")) {
                        currentStationLogo = "http://images.example/img/radio_icon/" + currentStationLogo;
                    }
                } else {

                    return;
                }
            }
        }

        Button buttonCancel = (Button) alarmDialog
                .findViewById(R.id.cancelButton);
        Button buttonSave = (Button) alarmDialog.findViewById(R.id.saveButton);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarmDialog.dismiss();
            }
        });

        // Save starts from the stored day mask and the state of the dialog. With the alarm enabled
        // and a non-empty station, it first cancels every weekday alarm and stores the station and
        // time. Then, for each weekday, it sets or clears that day's bit and registers a broadcast
        // to AlarmReceiver for each checked day. The mask is saved in every case.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first; its views keep their values, so they can still be
                // read below.
                alarmDialog.dismiss();

                int alarmDays = mSettings.getAlarmDays();
                CheckBox cb = (CheckBox) alarmDialog.findViewById(R.id.alarm_checkBox);
                boolean alarmEnable = cb.isChecked();

                cb = (CheckBox) alarmDialog.findViewById(R.id.wifi_only_checkBox);
                boolean wifiOnly = cb.isChecked();

                CheckBox cbMo = (CheckBox) alarmDialog.findViewById(R.id.checkBoxMo);
                CheckBox cbTu = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTu);
                CheckBox cbWe = (CheckBox) alarmDialog.findViewById(R.id.checkBoxWe);
                CheckBox cbTh = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTh);
                CheckBox cbFr = (CheckBox) alarmDialog.findViewById(R.id.checkBoxFr);
                CheckBox cbSa = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSa);
                CheckBox cbSu = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSu);

                TimePicker tp = (TimePicker) alarmDialog.findViewById(R.id.Alarm_timePicker);
                int hour = tp.getCurrentHour();
                int min = tp.getCurrentMinute();

                // An enabled alarm with a null or empty name or URL schedules nothing and saves
                // the mask bits unchanged.
                if (alarmStationName != null && alarmStationUrl != null) {
                    if (alarmEnable) {
                        if (!alarmStationName.equals("") && !alarmStationUrl.equals("")) {
                            deleteAllPendingAlarm();
                            mSettings.saveAlarmStationName(alarmStationName);
                            mSettings.saveAlarmStationUrl(alarmStationUrl);
                            mSettings.saveAlarmStationBr(alarmStationBr);
                            mSettings.saveAlarmStationCountry(currentCountryCode);
                            mSettings.saveAlarmStationLogoUrl(currentStationLogo);
                            mSettings.saveAlarmWifiOnly(wifiOnly);
                            mSettings.saveAlarmHour(hour);
                            mSettings.saveAlarmMin(min);
                            mSettings.saveAlarmEnabled(true);
                            // Every day block follows one pattern: the next occurrence of that
                            // weekday at the chosen time, an Intent for AlarmReceiver carrying the
                            // station and the day as "alarmDay", and a PendingIntent whose request
                            // code is that day number. The numbers follow the Calendar constants,
                            // Sunday 1 and Monday 2 up to Saturday 7, and deleteAllPendingAlarm
                            // relies on them to cancel the same alarms.
                            if (cbMo.isChecked()) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, min);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                // DAY_OF_WEEK is a day of the current week; a day and time
                                // already past are moved to the next week, so AlarmManager does
                                // not fire the alarm straight away.
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                // Saved on a Wednesday for Monday at 07:00: Monday of this week is
                                // already past, so the first trigger lands seven days later.
                                if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 7);

                                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                                intent.putExtra("stationName", alarmStationName);
                                intent.putExtra("stationUrl", alarmStationUrl);
                                intent.putExtra("stationCountry", currentCountryCode);
                                intent.putExtra("stationBr", alarmStationBr);
                                intent.putExtra("stationLogo", currentStationLogo);
                                intent.putExtra("alarmDay", 2);
                                // Flags 0 and the day as request code give each weekday its own
                                // PendingIntent; saving again for the same day matches the
                                // existing one.
                                PendingIntent peIntent = PendingIntent.getBroadcast(
                                        getActivity(), 2, intent, 0);
                                AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                // RTC_WAKEUP counts in wall-clock time and wakes the device when
                                // the alarm fires.
                                am.setRepeating(AlarmManager.RTC_WAKEUP,
                                        calendar.getTimeInMillis(),
                                        AlarmManager.INTERVAL_DAY, peIntent);

                                // The bit is set when the box is checked and cleared otherwise, so
                                // the saved mask matches the boxes: from 0, with Monday and Friday
                                // checked, it becomes 64 and then 64 | 4 = 68.
                                alarmDays |= (1 << 6);
                            } else {
                                alarmDays &= ~(1 << 6);
                            }

                            if (cbTu.isChecked()) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, min);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                                if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 7);

                                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                                intent.putExtra("stationName", alarmStationName);
                                intent.putExtra("stationUrl", alarmStationUrl);
                                intent.putExtra("stationCountry", currentCountryCode);
                                intent.putExtra("stationBr", alarmStationBr);
                                intent.putExtra("stationLogo", currentStationLogo);
                                intent.putExtra("alarmDay", 3);
                                PendingIntent peIntent = PendingIntent.getBroadcast(
                                        getActivity(), 3, intent, 0);
                                AlarmManager am = (AlarmManager) getActivity()
                                        .getSystemService(Context.ALARM_SERVICE);
                                am.setRepeating(AlarmManager.RTC_WAKEUP,
                                        calendar.getTimeInMillis(),
                                        AlarmManager.INTERVAL_DAY, peIntent);

                                alarmDays |= (1 << 5);
                            } else {
                                alarmDays &= ~(1 << 5);
                            }

                            if (cbWe.isChecked()) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, min);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                                if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 7);

                                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                                intent.putExtra("stationName", alarmStationName);
                                intent.putExtra("stationUrl", alarmStationUrl);
                                intent.putExtra("stationCountry", currentCountryCode);
                                intent.putExtra("stationBr", alarmStationBr);
                                intent.putExtra("stationLogo", currentStationLogo);
                                intent.putExtra("alarmDay", 4);
                                PendingIntent peIntent = PendingIntent.getBroadcast(
                                        getActivity(), 4, intent, 0);
                                AlarmManager am = (AlarmManager) getActivity()
                                        .getSystemService(Context.ALARM_SERVICE);
                                am.setRepeating(AlarmManager.RTC_WAKEUP,
                                        calendar.getTimeInMillis(),
                                        AlarmManager.INTERVAL_DAY, peIntent);

                                alarmDays |= (1 << 4);
                            } else {
                                alarmDays &= ~(1 << 4);
                            }

                            if (cbTh.isChecked()) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, min);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                                if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 7);

                                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                                intent.putExtra("stationName", alarmStationName);
                                intent.putExtra("stationUrl", alarmStationUrl);
                                intent.putExtra("stationCountry", currentCountryCode);
                                intent.putExtra("stationBr", alarmStationBr);
                                intent.putExtra("stationLogo", currentStationLogo);
                                intent.putExtra("alarmDay", 5);
                                PendingIntent peIntent = PendingIntent.getBroadcast(
                                        getActivity(), 5, intent, 0);
                                AlarmManager am = (AlarmManager) getActivity()
                                        .getSystemService(Context.ALARM_SERVICE);
                                am.setRepeating(AlarmManager.RTC_WAKEUP,
                                        calendar.getTimeInMillis(),
                                        AlarmManager.INTERVAL_DAY, peIntent);

                                alarmDays |= (1 << 3);
                            } else {
                                alarmDays &= ~(1 << 3);
                            }

                            if (cbFr.isChecked()) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, min);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                                if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 7);

                                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                                // Intent flags play no part in PendingIntent matching, so this
                                // extra flag does not stop deleteAllPendingAlarm from finding the
                                // Friday alarm.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("stationName", alarmStationName);
                                intent.putExtra("stationUrl", alarmStationUrl);
                                intent.putExtra("stationCountry", currentCountryCode);
                                intent.putExtra("stationBr", alarmStationBr);
                                intent.putExtra("stationLogo", currentStationLogo);
                                intent.putExtra("alarmDay", 6);
                                PendingIntent peIntent = PendingIntent.getBroadcast(
                                        getActivity(), 6, intent, 0);

                                AlarmManager am = (AlarmManager) getActivity()
                                        .getSystemService(Context.ALARM_SERVICE);
                                am.setRepeating(AlarmManager.RTC_WAKEUP,
                                        calendar.getTimeInMillis(),
                                        AlarmManager.INTERVAL_DAY, peIntent);

                                alarmDays |= (1 << 2);
                            } else {
                                alarmDays &= ~(1 << 2);
                            }

                            if (cbSa.isChecked()) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, min);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                                if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 7);

                                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                                // Saturday takes its name, URL and bitrate from Settings, which
                                // were saved above from the same alarm fields.
                                intent.putExtra("stationName", mSettings.getAlarmStationName());
                                intent.putExtra("stationUrl", mSettings.getAlarmStationUrl());
                                intent.putExtra("stationCountry", currentCountryCode);
                                intent.putExtra("stationBr", mSettings.getAlarmStationBr());
                                intent.putExtra("stationLogo", currentStationLogo);
                                intent.putExtra("alarmDay", 7);
                                PendingIntent peIntent = PendingIntent.getBroadcast(
                                        getActivity(), 7, intent, 0);
                                AlarmManager am = (AlarmManager) getActivity()
                                        .getSystemService(Context.ALARM_SERVICE);
                                am.setRepeating(AlarmManager.RTC_WAKEUP,
                                        calendar.getTimeInMillis(),
                                        AlarmManager.INTERVAL_DAY, peIntent);

                                alarmDays |= (1 << 1);
                            } else {
                                alarmDays &= ~(1 << 1);
                            }

                            if (cbSu.isChecked()) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, min);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                                if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_YEAR, 7);

                                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                                intent.putExtra("stationName", alarmStationName);
                                intent.putExtra("stationUrl", alarmStationUrl);
                                intent.putExtra("stationCountry", currentCountryCode);
                                intent.putExtra("stationBr", alarmStationBr);
                                intent.putExtra("stationLogo", currentStationLogo);
                                intent.putExtra("alarmDay", 1);
                                PendingIntent peIntent = PendingIntent.getBroadcast(
                                        getActivity(), 1, intent, 0);
                                AlarmManager am = (AlarmManager)
                                        getActivity().getSystemService(Context.ALARM_SERVICE);
                                am.setRepeating(AlarmManager.RTC_WAKEUP,
                                        calendar.getTimeInMillis(),
                                        AlarmManager.INTERVAL_DAY, peIntent);

                                // Sunday is bit 0, value 1.
                                alarmDays |= (1);
                            } else {
                                alarmDays &= ~(1);
                            }

                            Utils.showInfo(getActivity(), "Alarm saved");
                        }
                    }

                }

                // Saved whether or not anything was scheduled; when the alarm is off, the block
                // below replaces it with a fixed default mask.
                mSettings.saveAlarmDays(alarmDays);

                // Disabling cancels every weekday alarm and stores empty station values, which
                // editAlarm then reports as no alarm.
                if (!alarmEnable) {
                    deleteAllPendingAlarm();
                    mSettings.saveAlarmEnabled(false);
                    mSettings.saveAlarmStationName("");
                    mSettings.saveAlarmStationUrl("");
                    mSettings.saveAlarmStationBr("");
                    mSettings.saveAlarmStationCountry("");
                    mSettings.saveAlarmStationLogoUrl("");
                    mSettings.saveAlarmDays(0xFC);
                }
            }

        });
        // Show returns at once; the Save and Cancel handlers run later on the main thread.
        alarmDialog.show();
        mediaList.invalidate();
    }

    /**
     * Cancels the AlarmReceiver broadcast for each request code from 1 to 7. A PendingIntent
     * matches on its request code and the Intent's action, data, type, class and categories, not
     * its extras, so the station values here need not equal the ones that were scheduled. Each day
     * has its own try block, so a failure on one day is logged and the others still run.
     */
    private void deleteAllPendingAlarm() {
        Intent intent = new Intent(getActivity(), AlarmReceiver.class);
        intent.putExtra("stationName", alarmStationName);
        intent.putExtra("stationUrl", alarmStationUrl);
        intent.putExtra("stationCountry", currentCountryCode);
        intent.putExtra("stationLogo", currentStationLogo);
        intent.putExtra("stationBr", alarmStationBr);
        try {
            AlarmManager alarmManager = (AlarmManager) getActivity()
                    .getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 2);
            alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), 2,
                    intent, 0));
        } catch (Exception ex) {

            Log.e(LOG_TAG,
                    "AlarmManager for 2 was not canceled. " + ex.toString());
        }

        try {
            AlarmManager alarmManager = (AlarmManager) getActivity()
                    .getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 3);
            alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), 3,
                    intent, 0));
        } catch (Exception ex) {
            Log.e(LOG_TAG,
                    "AlarmManager for 3 was not canceled. " + ex.toString());
        }

        try {
            AlarmManager alarmManager = (AlarmManager) getActivity()
                    .getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 4);
            alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), 4,
                    intent, 0));
        } catch (Exception ex) {
            Log.e(LOG_TAG,
                    "AlarmManager for 4 was not canceled. " + ex.toString());
        }

        try {
            AlarmManager alarmManager = (AlarmManager) getActivity()
                    .getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 5);
            alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), 5,
                    intent, 0));
        } catch (Exception ex) {
            Log.e(LOG_TAG,
                    "AlarmManager for 5 was not canceled. " + ex.toString());
        }

        try {
            AlarmManager alarmManager = (AlarmManager) getActivity()
                    .getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 6);
            alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), 6,
                    intent, 0));
        } catch (Exception ex) {
            Log.e(LOG_TAG,
                    "AlarmManager for 6 was not canceled. " + ex.toString());
        }

        try {
            AlarmManager alarmManager = (AlarmManager) getActivity()
                    .getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 7);
            alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), 7,
                    intent, 0));
        } catch (Exception ex) {
            Log.e(LOG_TAG,
                    "AlarmManager for 7 was not canceled. " + ex.toString());
        }

        try {
            AlarmManager alarmManager = (AlarmManager) getActivity()
                    .getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 1);
            alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), 1,
                    intent, 0));
        } catch (Exception ex) {
            Log.e(LOG_TAG,
                    "AlarmManager for 1 was not canceled. " + ex.toString());
        }
    }

    /**
     * A tap plays the row at that position in mRadios; any exception from the lookup or from
     * playRadio is ignored.
     */
    private void InitListener() {
        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    HashMap<String, String> aMedia = mRadios.get(position);
                    playRadio(aMedia);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The argument order must match the urls[] indices that doInBackground passes to submitRadio.
     */
    protected void submitStation(String name, String country, String desc, String genre, String url) {
        new stationSubmiter().execute(name, country, desc, genre, url);
    }

    /**
     * Sends a station submission off the main thread. onPreExecute shows a modal progress dialog,
     * and onPostExecute hides it and reports success only when submitRadio returned "0"; any other
     * text, or null, shows a failure message.
     */
    private class stationSubmiter extends AsyncTask<String, Integer, Integer> {
        String resp;

        @Override
        protected Integer doInBackground(String... urls) {
            // resp is written on the background thread and read in onPostExecute on the main
            // thread, which AsyncTask runs only after doInBackground has finished.
            resp = feedMan.submitRadio(urls[0], urls[1], urls[2], urls[3], urls[4]);
            return 0;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", "Sending request. Please wait...", true);
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialog.hide();
            if (resp != null) {
                if (resp.equals("0")) {
                    Utils.showInfo(getActivity(), "Request sucessful!");
                } else {
                    Utils.showInfo(getActivity(), "Request failed!");
                }
            } else {
                Utils.showInfo(getActivity(), "Request failed!");
            }
        }
    }

    /**
     * Builds a new submission dialog on each call. Its submit button checks the fields and marks
     * each bad one with a red "Input is incorrect" error. Only when every check passes does it
     * dismiss the dialog and start the background submission for the current country.
     */
    private void submit_radio() {

        submitRadioDialog = new Dialog(getActivity());
        submitRadioDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        submitRadioDialog.setContentView(R.layout.submitradiodialog);
        submitRadioDialog.setTitle(getString(R.string.submit_station));
        submitRadioDialog.setCancelable(true);

        TextView aTitle = (TextView) submitRadioDialog.findViewById(R.id.dialog_title);
        aTitle.setText(getString(R.string.submit_station));
        Button submitButton = (Button) submitRadioDialog.findViewById(R.id.btSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                boolean error = false;
                String estring = "Input is incorrect";
                ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
                SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
                ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
                EditText nameStationName = (EditText) submitRadioDialog.findViewById(R.id.editStationName);
                String station_name = nameStationName.getText().toString();
                // Name and description must be non-empty; genre may be empty.
                if (station_name.equals("")) {
                    nameStationName.setError(ssbuilder);
                    error = true;
                }

                EditText nameStationDesc = (EditText) submitRadioDialog.findViewById(R.id.editStationDesc);
                String station_desc = nameStationDesc.getText().toString();
                if (station_desc.equals("")) {
                    nameStationDesc.setError(ssbuilder);
                    error = true;
                }

                EditText nameStationGenre = (EditText) submitRadioDialog.findViewById(R.id.editStationGenre);
                String station_genre = nameStationGenre.getText().toString();

                EditText nameStationUrl = (EditText) submitRadioDialog.findViewById(R.id.editStationUrl);
                String station_url = nameStationUrl.getText().toString();
                if (station_url.equals("") || station_url.equals("http://") || station_url.equals("http:/")
                        || station_url.equals("http:") || station_url.equals("http:")
                        || station_url.equals("http"))
                {
                    nameStationUrl.setError(ssbuilder);
                    error = true;
                }
                if (!error) {
                    submitRadioDialog.dismiss();
                    submitStation(station_name, currentCountryCode, station_desc,
                            station_genre, station_url);
                    // Shown at once, before the request finishes; the task reports success or
                    // failure on its own later.
                    Utils.showInfo(getActivity(), "Station submited. Thanks...");
                }
            }
        });

        Button cancelButton = (Button) submitRadioDialog.findViewById(R.id.btCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                submitRadioDialog.dismiss();
            }
        });
        submitRadioDialog.show();
    }

    /**
     * Binds again after a favourite changes or on message 700. Favourites are read again, or the
     * whole country list is read from the DAO without touching the cache or radioListOffset.
     */
    private void reloadRadio() {
        if (isFavorite) {
            loadAsFavorite();
        } else {
            mRadios = stationDao.getByCountry(currentCountryCode);
            loadRadios(mRadios);
        }
    }

    /**
     * Opens ShuffleActivity with only the country code; message 604 runs it.
     */
    public void shuffleStation() {
        Bundle args = new Bundle();
        args.putString("code", currentCountryCode);
        Intent intent = new Intent();
        intent.setClass(getActivity(), ShuffleActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Reloads the full country list from the DAO, as message 603 requests. stationDao is created
     * here if onCreateView has not made it yet. A non-empty result replaces the cache entry and
     * moves radioListOffset to its size, and the list is bound even when the result is null or
     * empty.
     */
    public void reloadStations() {
        if (stationDao == null) {
            stationDao = new MyStationDao(mContext);
        }

        mRadios = stationDao.getByCountry(currentCountryCode);
        if (mRadios != null) {
            if (!mRadios.isEmpty()) {
                FeedUpdateService.getInstance().StationCache.put(currentCountryCode, mRadios);
                radioListOffset = mRadios.size();
            }
        }

        loadRadios(mRadios);
    }


    /**
     * Queues the country on FeedUpdateService without clearing the cache or the timestamp, unlike
     * doNewUpate(true); message 302 runs it, and the service instance must exist.
     */
    @SuppressLint("NewApi")
    private void silentUpdate() {
        FeedUpdateService.getInstance().queueStationCode(currentCountryCode);
    }

    /**
     * Handles picks from both icon menus on SelectedMedia, the row that onCreateContextMenu
     * stored. A favourite change goes to the DAO by station name and then reloads the list, so the
     * row's favorite flag, and the menu shown for it next time, follow the change.
     */
    IconContextMenu.IconContextItemSelectedListener cxtMenuListener = new IconContextMenu.IconContextItemSelectedListener() {

        @Override
        public void onIconContextItemSelected(MenuItem item, Object info) {

            switch (item.getItemId()) {
                case R.id.PLAY:
                    playRadio(SelectedMedia);
                    break;
                case R.id.SET_ALARM:
                    showAlarmDialog(SelectedMedia, false);
                    break;
                case R.id.ADD_TO_FAVORITE:
                    String name = SelectedMedia.get("name");
                    if (name != null) {
                        long ret = stationDao.markAsFavorite(name, true);
                        Log.d(LOG_TAG, "ADD_TO_FAVORITE: ret:" + ret);
                        reloadRadio();
                    }
                    break;
                case R.id.REM_TO_FAVORITE:
                    String name1 = SelectedMedia.get("name");
                    if (name1 != null) {
                        long ret = stationDao.markAsFavorite(name1, false);
                        Log.d(LOG_TAG, "REM_TO_FAVORITE: ret:" + ret);
                        reloadRadio();
                    }
                    break;
            }
        }
    };

    /**
     * Row under the last long press; null until the first one.
     */
    HashMap<String, String> SelectedMedia = null;

    AbsListView.OnScrollListener mRadionOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Loads more only when the last row is visible, which also fires on the first layout
            // if all rows fit on screen. Any page returned, even an empty one, is handled, and an
            // empty page leaves the offset unchanged. The favourites list is whole and stays.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if (isFavorite || mRadios == null || stationDao == null ||
                    (mRadios.size() <= 0) || (lastInScreen != totalItemCount))
                return;

            // Load more stations when the end of the list is reached
            int offset = radioListOffset;
            // The DAO query runs on the main thread, inside the scroll callback.
            List<HashMap<String, String>> some_channels = stationDao
                    .getByCountry(currentCountryCode,
                            radioListOffset);
            if (some_channels != null) {
                addRadios(some_channels);
                radioListOffset += some_channels.size();
            }
        }
    };

    /**
     * Sends popup submenu clicks to onOptionsItemSelected and always reports them handled.
     */
    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {

        public boolean onMenuItemClick(MenuItem item) {
            onOptionsItemSelected(item);
            return true;
        }
    };

    /**
     * One dispatcher for every message. sendPrivateInit queues messages and handleMessage calls it
     * directly; both put the id under "MSG_ID" and an optional Bundle under "PAYLOAD", and
     * msg.what is not read. It is built without a Looper argument in a field initializer, so it
     * uses the looper of the thread that creates the fragment. Ids with no case are ignored.
     */
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle payload = null;
            // -1 has no case, so a message whose data cannot be read does nothing.
            int msg_id = -1;
            try {
                payload = msg.getData().getBundle("PAYLOAD");
                msg_id = msg.getData().getInt("MSG_ID");
            } catch (Exception ex) {
                Log.d(LOG_TAG, "error: " + ex + "data" + msg.getData().toString());
            }
            switch (msg_id) {
                case 306:
                    loadStationList();
                    break;
                case 308:
                    showEmptyList();
                    break;
                // Reloads the stations when the payload names this fragment's country or names no
                // country; a payload for another country is ignored.
                case 603:
                    if (payload != null) {
                        String code = payload.getString("CODE");
                        if (code != null) {
                            if (code.equals(currentCountryCode)) {
                                reloadStations();
                            }
                        } else {
                            reloadStations();
                        }
                    } else {
                        reloadStations();
                    }
                    break;
                case 302:
                    silentUpdate();
                    break;
                case 700:
                    reloadRadio();
                    break;
                case 604:
                    shuffleStation();
                    break;
                case 1000:
                    handleCGM(payload);
                    break;
            }
        }

    };

    /**
     * Puts the message at the front of the queue, ahead of anything pending; it runs on a later
     * looper turn, not inside the caller.
     */
    public void sendPrivateInit(int msg_id, Bundle payload) {
        Bundle b = new Bundle();
        b.putInt("MSG_ID", msg_id);
        if (payload != null) {
            b.putBundle("PAYLOAD", payload);
        }
        Message msg = msgHandler.obtainMessage();
        msg.setData(b);
        msgHandler.sendMessageAtFrontOfQueue(msg);
    }

    /**
     * Registered from onStart to onStop, so events arrive only while the fragment is started.
     * Exceptions are ignored, for example the one EventBus throws when an object registers twice.
     */
    @Override
    public void onStart() {
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * EventBus delivers on the main thread because of ThreadMode.MAIN; a null event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event) {
        if (event != null) {
            handleMessage(event.getId(), event.getPayload());
        }
    }

    /**
     * Unlike sendPrivateInit, this calls the handler directly, so the message is handled on the
     * calling thread before the method returns. The data has the same MSG_ID and PAYLOAD layout.
     */
    protected void handleMessage(int m_id, Bundle b) {
        Message msg = msgHandler.obtainMessage();
        msg.what = m_id;
        Bundle data = new Bundle();
        data.putInt("MSG_ID", m_id);
        if (b != null) {
            data.putBundle("PAYLOAD", b);
        }
        msg.setData(data);
        msgHandler.handleMessage(msg);
    }

    /**
     * Lets other classes send messages in the MSG_ID and PAYLOAD layout that msgHandler reads.
     */
    public Handler getMessageHandler() {
        return msgHandler;
    }

    /**
     * Message 1000: reads the ROOM name and shows a chat notification through fm; a missing
     * bundle, name or fm does nothing.
     */
    public void handleCGM(Bundle b) {
        if (b != null) {
            Log.d(LOG_TAG, "this: " + this);
            String name = b.getString("ROOM");
            if (name != null) {
                if (fm != null) {
                    fm.showChatNotification(name);
                }
            }
        }
    }
}
