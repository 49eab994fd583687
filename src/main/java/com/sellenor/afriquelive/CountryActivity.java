/*
 * Shows the country list screen and sends the user on to FragmentsController with a chosen country
 * code, adding alarm, chat or feed-notification data read from the launch intent. onCreate resets
 * the static flags and copies launch extras into fields. It then wires the views, may start
 * FragmentsController at once from the saved last selection, and starts a background thread that
 * loads the country list. Player and app events arrive as bundles whose MSG_ID picks a branch in
 * msgHandler, which updates the play button, loader and VU meter and then relays the same id to
 * PlayerActivity and FragmentsController when they exist. Push registration, ads and analytics run
 * as side tasks that swallow their own failures.
 */
package com.sellenor.afriquelive;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.dialogs.CtrlProgressDialog;
import com.sellenor.afriquelive.services.RegistrationIntentService;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Country selection screen; it also mirrors player state in its own play button, title, logo and
 * VU meter while a stream is playing.
 */
@SuppressLint("NewApi")
public class CountryActivity extends BaseActivity {

	private static final String LOG_TAG = CountryActivity.class.getName();

	/**
	 * These flags are static, so they outlive a single activity instance. onCreate resets all
	 * three flags before reading the launch extras; onResume resets only OnFeedNotification.
	 */
	private static boolean OnAlarm = false;
	private static boolean OnChatMessage = false;
	private static boolean OnFeedNotification = false;
	/**
	 * Values from a feed-notification launch, kept in static fields so loadCountryMedia can
	 * forward them as FeedNotificationCode, FeedNotificationCategory and country_name.
	 */
	private static String mFeedNotificationCode = null;
	private static String mFeedNotificationCountryName = null;
	private static String mFeedNotificationCategory = null;

	/**
	 * Set in onCreate and cleared in onDestroy, so other classes can test for null to know whether
	 * this screen is alive.
	 */
	public static CountryActivity instance = null;

	/**
	 * Shared through static fields; each onCreate replaces them with objects built for the newest
	 * instance.
	 */
	public static FeedManager fm;
	public static CtrlProgressDialog progressDialog;
	public static Settings mSettings;
	/**
	 * Station details copied from launch extras only when each key is present; loadCountryMedia
	 * passes them on for alarm launches and loadCountryListNew uses them for chat launches.
	 */
	Intent alarmIntent = null;
	boolean alarmIntenPending = false;
	ImageLoader imageLoader = null;
	String alarmStationName = null;
	String alarmStationUrl = null;
	String alarmStationCountry = null;
	String alarmStationLogoUrl = null;
	String alarmStationBr = null;
	ImageView ivStationLogo = null;

	private ListView countryList;
	private View mainView = null;
	ImageView imBuffer = null;
	private Context mContext;

	ProgressBar loadingRadio;

	// AdMob top ad layout
	AdView adView;

	View buttonPlay;

	TextView textViewTitle;

	/**
	 * Guards startVUMeterAnimation so the drawable is not restarted, and makes message 110 return
	 * early while the meter already runs.
	 */
	private boolean mVumeterRunning = false;

	private Bundle mNotificationBunble;

	public boolean isPaused = false;

	AnimationDrawable mVuMeterAnimation;

	/* For the Form and UI operations */
	Dialog diaglogPlaylist = null;
	/**
	 * Sends popup menu picks through onOptionsItemSelected, so submenu items and options menu
	 * items share one handler.
	 */
	PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			CountryActivity.this.onOptionsItemSelected(item);
			return true;
		}
	};

	public static CountryActivity getInstance() {
		return instance;
	}

	// Google Analytics (GA) Region

	@Override
	protected void onStart() {
		super.onStart();
		// Report the activity start to Analytics
		try {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop the analytics tracking
		try {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		} catch (Exception e) {

		}
	}

	/**
	 * ************************** ON Handler Region Don't forget to link this
	 * with the getMsgHandler Method to forward private messages called from the
	 * Base Activity
	 * 
	 ***************************
	 ***/
	final Handler msgHandler = new Handler() {
		// The branch is chosen from the MSG_ID int in the data bundle, not from msg.what, so every
		// sender must put MSG_ID in the bundle.
		public void handleMessage(android.os.Message msg) {
			int msg_id = msg.getData().getInt("MSG_ID");
			switch (msg_id) {
			// Playback started: show the current title, switch to the stop icon, hide the loader
			// and start the VU meter.
			case 100:
				if (getPlayer() != null) {
					setPlaying(getPlayer().getCurrentTitle());
				}
				updatePlayButton(R.drawable.ic_action_playback_stop_white);
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				startVUMeterAnimation();
				break;

			case 101:
				updatePlayButton(R.drawable.ic_action_playback_stop_white);
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				if (imBuffer != null) {
					imBuffer.setVisibility(View.GONE);
				}

				stopVUMeterAnimation();
				break;

			// Player error: switch back to the play icon, hide both the loader and the meter
			// image, and tell the user.
			case 102:
				Log.w(LOG_TAG, "handler: MSG_PLAYER_ERROR");
				updatePlayButton(R.drawable.ic_action_playback_play_white);
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				if (imBuffer != null) {
					imBuffer.setVisibility(View.GONE);
				}

				Utils.showInfo(instance, getString(R.string.play_error));
				stopVUMeterAnimation();
				break;

			case 103:
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				stopVUMeterAnimation();
				break;

			case 104:
				updatePlayButton(R.drawable.ic_action_playback_stop_white);
				Utils.showInfo(instance, getString(R.string.aborted));
				stopVUMeterAnimation();
				break;

			case 106:
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.VISIBLE);
				}
				updatePlayButton(R.drawable.ic_action_playback_stop_white);
				break;

			// A station is being prepared: show its title and logo and keep the loader visible
			// until a later message hides it.
			case 109:
				if (getPlayer() != null) {
					setPlaying(getPlayer().getCurrentTitle());
				}
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.VISIBLE);
				}

				if (getPlayer() != null) {
					setStationLogo(getPlayer().getCurrentStationLogo());
				}
				updatePlayButton(R.drawable.ic_action_playback_stop_white);
				break;

			// Returns before the relay below when the meter is already running, so PlayerActivity
			// and FragmentsController do not get a repeat of this id.
			case 110:
				if (mVumeterRunning) {
					return;
				}
				if (getPlayer() != null) {
					if (getPlayer().isPlaying()) {
						updatePlayButton(R.drawable.ic_action_playback_stop_white);
						startVUMeterAnimation();
					} else {
						updatePlayButton(R.drawable.ic_action_playback_stop_white);
					}
				}
				break;

			case 111:
				updatePlayButton(R.drawable.ic_action_playback_stop_white);
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				Utils.showInfo(instance, getString(R.string.server_full));
				break;

			case 112:
				updatePlayButton(R.drawable.ic_action_playback_stop_white);
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				stopVUMeterAnimation();
				break;

			case 200:
				updatePlayButton(R.drawable.ic_action_playback_stop_white);
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				Utils.showInfo(instance, getString(R.string.dead_url));
				stopVUMeterAnimation();
				break;

			// Stream metadata arrived: append the stream title to the station title, for example
			// "Radio X | Song", and use the metadata URL as the logo only when it ends in .jpg or
			// .png.
			case 210:
				if (getPlayer() == null) {
					return;
				}
				if (loadingRadio != null) {
					loadingRadio.setVisibility(View.GONE);
				}
				String streamTile = getPlayer().getMetaStreamTitle();
				if (streamTile != null && !streamTile.equals("")) {
					String title = getPlayer().getCurrentTitle();
					setStationTitle(title + " | " + streamTile);
				}

				String streamUrl = getPlayer().getMetaStreamUrl();

				if (streamUrl.endsWith(".jpg")
						|| streamUrl.endsWith(".png")) {
					setStationLogo(streamUrl);
				}

				break;

			case 301:
				updateCountriesSilent();
				break;

			case 502:
				showPlaylistNew();
				break;

			case 511:
				loadNotificationFeed();
				break;

			case 801:
				loadGCM();
				break;

			// The nested PAYLOAD bundle is re-wrapped with MSG_ID 1000 and sent only to
			// FragmentsController; the return skips the general relay below.
			case 1000:
				Bundle b = msg.getData();
				Bundle local_b = new Bundle();
				local_b.putInt("MSG_ID", 1000);
				local_b.putBundle("PAYLOAD", (Bundle) b.get("PAYLOAD"));
				forwardMessageToFragmentController(local_b);
				return;

			case 1600:
				endApplication();
				break;

			default:
				break;
			}

			// Every id that reaches here, handled or not, is passed on to the open player and
			// fragment screens at the front of their queues, so they react before anything already
			// waiting there.
			if (PlayerActivity.instance != null) {
				Handler playHandler = PlayerActivity.instance
						.getMessageHandler();
				Message msgPlayer = playHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", msg_id);
				msgPlayer.setData(b);
				playHandler.sendMessageAtFrontOfQueue(msgPlayer);
			}

			if (FragmentsController.instance != null) {
				Handler playHandler = FragmentsController.instance
						.getMessageHandler();
				Message msgPlayer = playHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", msg_id);
				msgPlayer.setData(b);
				playHandler.sendMessageAtFrontOfQueue(msgPlayer);
			}
		};
	};
	// GoogleCloudMessaging Variable
	GoogleCloudMessaging gcm;
	public static String reg_id;
	FeedViewUtils viewUtils;

	/**
	 * Hands BaseActivity this screen's handler so messages from the base class reach the switch
	 * above.
	 */
	@Override
	protected Handler getMsgHandler() {
		return msgHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters here: flags are reset before extras are read, views are found before
		// InitListener and loadButtons use them, and loadLastSelectedCountry may start
		// FragmentsController and finish this activity before the country list loads.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countriesmain);

		mainView = findViewById(R.id.countriesLinearLayout);
		mContext = this;
		instance = this;

		// Initialize the singleton
		mSettings = Settings.getInstance(this);
		imageLoader = new ImageLoader(this, R.drawable.def_radio_icon);
		fm = new FeedManager(this);
		viewUtils = new FeedViewUtils(this);

		countryList = (ListView) findViewById(R.id.countries_list);
		countryList.setEmptyView(findViewById(R.id.loadingBox));

		findViewById(R.id.countriesLinearLayout);

		// ***** Notification Variable Init *****//
		OnFeedNotification = false;
		OnChatMessage = false;
		OnAlarm = false;
		isPaused = false;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The flag is set only when the extra is true; otherwise it keeps the false set above.
			if (extras.getBoolean("onChatMessage")) {

				OnChatMessage = extras.getBoolean("onChatMessage");
			}

			if (extras.getBoolean("onFeedNotification")) {

				OnFeedNotification = extras.getBoolean("onFeedNotification");
			}

			// Only a feed-notification launch reads code, country name and category; a non-empty
			// code is saved as the last selection so it is chosen again on a later start.
			if (OnFeedNotification) {
				mFeedNotificationCode = extras.getString("code");

				if (extras.containsKey("country_name")) {
					mFeedNotificationCountryName = extras
							.getString("country_name");
				}
				mFeedNotificationCategory = extras.getString("category");

				if (mFeedNotificationCode != null
						&& !mFeedNotificationCode.equals("")) {
					mSettings.saveLastSelectedCode(mFeedNotificationCode);
				}
				// Runs after the values have been copied into the static fields, so the extras it
				// removes are no longer needed.
				clearIntentExtra();
			}

			if (extras.getBoolean("onAlarm")) {
				OnAlarm = extras.getBoolean("onAlarm");
			}

			if (extras.containsKey("stationCountry")) {
				alarmStationCountry = extras.getString("stationCountry");
			}
			if (extras.containsKey("stationLogo")) {
				alarmStationLogoUrl = extras.getString("stationLogo");
			}
			if (extras.containsKey("stationName")) {
				alarmStationName = extras.getString("stationName");
			}
			if (extras.containsKey("stationUrl")) {
				alarmStationUrl = extras.getString("stationUrl");
			}

			if (extras.containsKey("stationBr")) {
				alarmStationBr = extras.getString("stationBr");
			}

		}
		Config.FLAGS_RESOURCES.containsKey("a1");

		// ***** Player Region *****///
		buttonPlay = findViewById(R.id.btPlay);

		textViewTitle = (TextView) findViewById(R.id.textViewTitle);

		loadingRadio = (ProgressBar) mainView
				.findViewById(R.id.progressBarLoading);
		imBuffer = (ImageView) mainView.findViewById(R.id.progressBuffer);

		progressDialog = new CtrlProgressDialog(this);
		this.InitListener();

		this.loadButtons();

		setTitle(R.string.title_country_selection);

		// Load Google Message Manager
		sendPrivateMessage(801);

		// The cast needs the application class to be GoogleAnalyticsApp; any exception here only
		// skips the Home screen hit.
		try {
			Tracker t = ((GoogleAnalyticsApp) getApplication())
					.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);

			t.setScreenName("Home");
			t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Exception e) {

		}

		initPlayerControls();
		loadLastSelectedCountry();
		loadCountryListNew();

		// Call Menu Ad Functionality
		try {
			// loadAds uses adView without a null check, so a layout without the adView makes it
			// throw NullPointerException, which is caught here.
			loadAds();
		} catch (NullPointerException e) {

		}

	}

	/**
	 * Removes notification keys and the data URI from the launch intent so the values are not read
	 * again later from the same intent.
	 */
	public void clearIntentExtra() {

		getIntent().removeExtra("code");
		getIntent().removeExtra("category");
		getIntent().removeExtra("name");
		getIntent().removeExtra("position");
		getIntent().removeExtra("feed");
		getIntent().setData(null);
	}

	/**
	 * AdMob Banner add for the menu screen
	 * */
	private void loadAds() {

		// The show_ads boolean resource turns the banner off; when it is false the view is hidden
		// and no request is made.
		adView = (AdView) findViewById(R.id.adView);

		// if not should show add, hide it and exit from init ad method
		if (!getResources().getBoolean(R.bool.show_ads)) {
			adView.setVisibility(View.GONE);
		}

		else {
			// Create an ad request. Check logcat output for the hashed device
			// ID to
			// get test ads on a physical device.
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
					.addTestDevice("56A835214D632DE746EF2D6C8A7C3AA4")
					.addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
					.addTestDevice("292D1A43DB6317064CF1B676F135657B").build();

			try {
				adView.loadAd(adRequest);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * Clearing instance lets PlayerActivity and other callers of getInstance see that this screen
	 * is gone.
	 */
	@Override
	protected void onDestroy() {
		isPaused = true;
		instance = null;
		super.onDestroy();

	}

	protected void onRestart() {
		isPaused = false;
		super.onRestart();

	}

	/**
	 * Only OnFeedNotification is reset on resume; the title is refreshed only when the player is
	 * playing.
	 */
	@Override
	public void onResume() {
		OnFeedNotification = false;
		isPaused = false;

		if (getPlayer() != null) {

			if (getPlayer().isPlaying()) {

				setPlaying(getPlayer().getCurrentTitle());
			}

		}

		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		isPaused = true;

		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	/**
	 * Null or empty URLs keep the current logo; the ImageLoader was built with def_radio_icon as
	 * its default image.
	 */
	@Override
	public void setStationLogo(String logo_url) {

		if (logo_url == null || logo_url.equals("")) {
			return;
		}

		ivStationLogo = (ImageView) mainView
				.findViewById(R.id.radio_logo);

		if (ivStationLogo != null) {

			ivStationLogo.setImageDrawable(imageLoader
					.getUrlDrawable(logo_url));
		}
	}

	/**
	 * The text is first set as SPANNABLE so getText returns a Spannable that Utils.formatTitle can
	 * style; the styled text replaces it only when the result is not null.
	 */
	@Override
	public void setStationTitle(String title) {
		textViewTitle = (TextView) findViewById(R.id.textViewTitle);

		if (textViewTitle != null) {
			textViewTitle.setText(title, TextView.BufferType.SPANNABLE);

			Spannable WordtoSpan = Utils.formatTitle(textViewTitle.getText());

			if (WordtoSpan != null) {
				textViewTitle.setText(WordtoSpan);
			}
		}
	}

	@Override
	public void updatePlayButton(int res) {
		if (buttonPlay != null) {
			((FancyButton) buttonPlay).setIconResource(res);
		}
	}

	/**
	 * A null or empty title changes nothing, so an early player state without a title leaves the
	 * last title on screen.
	 */
	public void setPlaying(String title) {
		if (title != null) {
			if (title.equals("")) {
				return;
			}
			setStationTitle(title);
			updatePlayButton(R.drawable.ic_action_playback_stop_white);
		}
	}

	public void setStop() {
		updatePlayButton(R.drawable.ic_action_playback_stop_white);
	}

	/**
	 * The button acts as a toggle: with a non-empty last played URL it starts that URL when
	 * stopped, after pointing the player at msgHandler so events come back here, and sends stop
	 * when playing.
	 */
	private void loadButtons() {

		// Declare ´play´ button
		buttonPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getPlayer() == null) {
					return;
				}
				if (getPlayer().getPlayedUrl() == null) {
					return;
				}
				if (getPlayer().getPlayedUrl().equals("")) {
					return;
				}

				if (!getPlayer().isPlaying()) {
					String url = getPlayer().getPlayedUrl();
					if (url == null) {
						return;
					}
					getPlayer().setHandler(msgHandler);
					getPlayer().sendPlaySignal(url);
					setPlaying(getPlayer().getCurrentTitle());
				} else {
					getPlayer().sendStopSignal();

					setStop();
				}
			}
		});

	}

	/**
	 * Opens FeedViewActivity for one notification entry and closes this screen. It returns early
	 * with no bundle or when feed_entry cannot be cast to a map. code and category are read from
	 * the bundle as shorts.
	 */
	private void loadNotificationFeed() {
		if (mNotificationBunble == null || mNotificationBunble.isEmpty()) {
			return;
		}
		// Load the Feed view
		Intent i = new Intent(this, FeedViewActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		i.putExtras(mNotificationBunble);

		Map<String, String> entry = null;
		try {

			entry = (Map<String, String>) mNotificationBunble
					.get("feed_entry");
		} catch (Exception e) {
			return;

		}
		i.putExtra("title", entry.get("title"));
		i.putExtra("category", mNotificationBunble.getShort("category"));
		i.putExtra("maintitle", entry.get("maintitle"));
		i.putExtra("code", mNotificationBunble.getShort("code"));
		i.putExtra("pubdate", entry.get("pubdate"));
		i.putExtra("link", entry.get("link"));
		i.putExtra("logo", entry.get("logo"));
		i.putExtra("image", entry.get("image"));
		i.putExtra("favicon", entry.get("favicon"));
		i.putExtra("description", entry.get("description"));
		i.putExtra("subtitle", entry.get("subtitle"));
		i.putExtra("encoding", entry.get("encoding"));
		i.putExtra("DieOnDestroy", true);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		// Reset the notification
		mNotificationBunble = null;
		OnFeedNotification = false;
		finish();
	}

	/**
	 * On List View listener awaits for clicks and loads the selected country
	 */
	private void InitListener() {
		// Saves the tapped country as the last selection, so the next onCreate can open it
		// straight away through loadLastSelectedCountry.
		this.countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					final int position, long id) {

				final HashMap<String, String> aMedia = mCountries
						.get(position);
				// This writes into the map held in mCountries, so the list entry itself now
				// carries the flag.
				aMedia.put("OnChatMessage", "false");

				final String code = aMedia.get("code");
				final String country = aMedia.get("country");
				aMedia.put("code", code);

				if (code != null && !code.equals("")) {
					Settings.getInstance(mContext).saveLastSelectedCode(code);
					Settings.getInstance(mContext).saveLastSelectedCountryName(
							country);
				}

				loadCountryMedia(aMedia, null);
			}
		});
	}

	/**
	 * Opens the playlist screen
	 */
	private void showPlaylistNew() {

		Intent i = new Intent(this, PlaylistActivity.class);

		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

	}

	/**
	 * Builds the FragmentsController intent and finishes this activity. Later extras overwrite
	 * earlier ones: for example, an alarm launch replaces the list's code with
	 * alarmStationCountry, and a feed-notification launch then replaces it with
	 * mFeedNotificationCode.
	 */
	private void loadCountryMedia(HashMap<String, String> aMedia, Bundle b) {

		// We send the fragment controller the data
		Intent i = new Intent(this, FragmentsController.class);

		final String code = aMedia.get("code");
		final String country = aMedia.get("country");
		final String OnChatMessage = aMedia.get("OnChatMessage");

		if (aMedia.containsKey("onFeedNotification")) {
			i.putExtra("onFeedNotification", aMedia.get("onFeedNotification"));
		}

		i.putExtra("code", code);
		i.putExtra("country_name", country);

		// Settings are saved on a separate thread so the screen change does not wait for the
		// writes; null or empty codes are not saved.
		Thread threadSaveSettings = new Thread(new Runnable() {

			@Override
			public void run() {

				if (code == null || code.equals("")) {
					return;
				}
				Settings.getInstance(mContext).saveLastSelectedCode(code);
				Settings.getInstance(mContext)
						.saveLastSelectedCountryName(country);

				if (country != null && !country.equals("")) {
					mSettings.saveLastSelectedCountryName(country);
				}

				if (code != null && !code.equals("")) {
					mSettings.saveLastSelectedCode(code);
				}
			}
		});
		threadSaveSettings.start();

		if (OnAlarm) {
			i.putExtra("code", alarmStationCountry);
			i.putExtra("station_name", alarmStationName);
			i.putExtra("station_url", alarmStationUrl);
			i.putExtra("station_logo", alarmStationLogoUrl);
			i.putExtra("station_br", alarmStationBr);
			i.putExtra("onAlarm", true);
		}

		if (OnFeedNotification) {
			i.putExtra("onFeedNotification", true);
			i.putExtra("FeedNotificationCode", mFeedNotificationCode);
			i.putExtra("FeedNotificationCategory", mFeedNotificationCategory);
			if (mFeedNotificationCountryName != null
					&& !mFeedNotificationCountryName.equals("")) {
				i.putExtra("country_name", mFeedNotificationCountryName);
			}

			i.putExtra("code", mFeedNotificationCode);

		}

		// station_name is always added, so FragmentsController may get null here when the launch
		// had no station extras.
		i.putExtra("on_chat_message", OnChatMessage);

		i.putExtra("station_name", alarmStationName);

		if (b != null) {
			i.putExtra("FeedBundle", b);
		}

		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);

		this.finish();

	}

	/**
	 * Reloads the list in the background and keeps the current list when the fetch returns null or
	 * empty.
	 */
	private void updateCountriesSilent() {
		Thread thread = new Thread() {

			ArrayList<HashMap<String, String>> countries = null;

			private void doInBackground() {
				if (fm != null) {
					countries = fm.getCountries();
				}
			}

			private void onPostExecute() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (countries == null || countries.isEmpty()) {
							return;
						}
						mCountries = countries;
						fm.loadCountries(countryList, mCountries);
					}
				});
			}

			public void run() {

				doInBackground();
				onPostExecute();

			}
		};
		thread.start();
	}

	ArrayList<HashMap<String, String>> mCountries;

	/**
	 * Fetches countries off the UI thread, trying a second time when the first result is null or
	 * empty, then fills the list on the UI thread. A chat launch then opens the alarm station's
	 * country at once, and a feed-notification launch opens the notification's country.
	 */
	private void loadCountryListNew() {
		Thread thread = new Thread() {

			ArrayList<HashMap<String, String>> countries = null;

			private void doInBackground() {
				if (fm != null) {
					countries = fm.getCountries();

					// Load or update the countries
					if (countries == null || countries.isEmpty()) {
						countries = fm.getCountries();
					}
				}
			}

			private void onPostExecute() {

				Log.d(LOG_TAG, "Update countries post countries: "
						+ mCountries);
				// Unlike updateCountriesSilent, the result is used even when null or empty; the
				// list's empty view, loadingBox, then stays shown.
				mCountries = countries;
				fm.loadCountries(countryList, mCountries);

				if (OnChatMessage) {
					final HashMap<String, String> aMedia = new HashMap<String, String>();
					aMedia.put("code", alarmStationCountry);
					aMedia.put("station_logo", alarmStationLogoUrl);
					aMedia.put("station_name", alarmStationName);
					aMedia.put("country", alarmStationCountry);
					aMedia.put("OnChatMessage", OnChatMessage + "");
					loadCountryMedia(aMedia, null);

				} else if (OnFeedNotification) {
					if (mNotificationBunble == null) {
						return;
					}

					final HashMap<String, String> aMedia = new HashMap<String, String>();
					aMedia.put("code", mNotificationBunble.getString("code"));
					aMedia.put("country",
							mNotificationBunble.getString("country"));
					aMedia.put("category",
							mNotificationBunble.getString("category"));
					aMedia.put("onFeedNotification", OnFeedNotification + "");
					aMedia.put("OnChatMessage", "false");
					loadCountryMedia(aMedia, mNotificationBunble);
				}
			}

			public void run() {

				doInBackground();
				runOnUiThread(new Runnable() {
					public void run() {

						onPostExecute();

					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Queues the message, so it is handled on the main thread after the current work finishes.
	 */
	private void sendPrivateMessage(int msg_id) {
		Bundle b = new Bundle();
		b.putInt("MSG_ID", msg_id);
		Message msg = msgHandler.obtainMessage();
		msg.setData(b);
		msgHandler.sendMessage(msg);
	}

	/**
	 * The message is handled at once on the calling thread; m_id goes into what, but the switch
	 * reads MSG_ID from b, so b must carry it.
	 */
	@Override
	protected void handleMessage(int m_id, Bundle b) {
		Message msg = msgHandler.obtainMessage();
		msg.what = m_id;
		msg.setData(b);
		msgHandler.handleMessage(msg);
	}

	/**
	 * Sends the bundle as it is, so the receiver gets the MSG_ID and PAYLOAD set by case 1000.
	 */
	private void forwardMessageToFragmentController(Bundle payload) {
		if (FragmentsController.instance != null) {
			Handler playHandler = FragmentsController.instance
					.getMessageHandler();
			Message msgPlayer = playHandler.obtainMessage();
			msgPlayer.setData(payload);
			playHandler.sendMessageAtFrontOfQueue(msgPlayer);
		}
	}

	/**
	 * Opens the saved country straight away only when both name and code are non-empty; this
	 * finishes the activity before the list is shown.
	 */
	private void loadLastSelectedCountry() {
		// Cancel the load last selected media
		if (mSettings.getLastSelectedCountryName().isEmpty()
				|| mSettings.getLastSelectedCode().isEmpty()) {
			return;
		}

		final HashMap<String, String> aMedia = new HashMap<String, String>();
		aMedia.put("code", mSettings.getLastSelectedCode());
		aMedia.put("country", mSettings.getLastSelectedCountryName());
		aMedia.put("OnChatMessage", "false");
		loadCountryMedia(aMedia, null);
	}

	/**
	 * When a stream is already playing, message 100 is put at the front of the queue so the stop
	 * icon, title and meter match the player on this new screen.
	 */
	@Override
	protected void initPlayerControls() {
		if (getPlayer() != null && getPlayer().isPlaying()) {
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 100);
			Message msg = msgHandler.obtainMessage();
			msg.setData(b);
			msgHandler.sendMessageAtFrontOfQueue(msg);
			setStationLogo(getPlayer().getCurrentStationLogo());
		}
	}

	/**
	 * Does nothing without the meter image or while it already runs; the background must be the
	 * vumeter animation drawable for the cast to work.
	 */
	@Override
	public void startVUMeterAnimation() {
		if (imBuffer == null) {
			return;
		}

		if (mVumeterRunning) {
			return;
		}

		imBuffer.setVisibility(View.VISIBLE);
		imBuffer.setBackgroundResource(R.drawable.vumeter);
		mVuMeterAnimation = ((AnimationDrawable) imBuffer.getBackground());

		mVuMeterAnimation.start();
		mVumeterRunning = true;
		if (loadingRadio != null) {
			loadingRadio.setVisibility(View.GONE);
		}
	}

	/**
	 * Safe to call when never started: the image is hidden and the flag cleared, and stop is
	 * skipped while no animation exists.
	 */
	@Override
	public void stopVUMeterAnimation() {
		if (imBuffer != null) {
			imBuffer.setVisibility(View.GONE);
		}
		mVumeterRunning = false;
		if (mVuMeterAnimation != null) {
			mVuMeterAnimation.stop();
		}
	}

	/**
	 * Registers only when online and no id is stored yet; the local reg_id hides the static field
	 * of the same name, and the blocking register call runs on its own thread.
	 */
	private void loadGCM() {

		String reg_id = mSettings.getRegID();
		if (Utils.isConnected(this) && (reg_id == null || reg_id.equals(""))) {
			Thread thread = new Thread() {

				@Override
				public void run() {
					registerToGCM();
				}
			};

			thread.start();
		}

	}

	/**
	 * A successful registration is stored both in the static reg_id and in Settings. On
	 * NullPointerException it falls back to RegistrationIntentService; on IOException it only
	 * logs.
	 */
	private void registerToGCM() {

		String msg;

		try {

			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(this);
			}

			if (gcm != null) {
				reg_id = gcm.register(mContext
						.getString(R.string.gcm_sender_id));
			}

		} catch (IOException ex) {
			msg = "Error :" + ex.getMessage();
			Log.d("RegisterActivity", "Error: " + msg);

		} catch (NullPointerException ex) {
			msg = "Error :" + ex.getMessage();
			Log.d("RegisterActivity", "Error: " + msg);
			startRegistrationService();

		} catch (Error e) {
		}
		if (reg_id == null || reg_id.equals("")) {

		} else {
			mSettings.setRegID(reg_id);
		}

	}

	/**
	 * Runs on the UI thread because checkPlayServices may show a dialog or finish the activity.
	 */
	private void startRegistrationService() {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (checkPlayServices()) {

					// Start IntentService to register this application with GCM.
					Intent intent = new Intent(CountryActivity.this,
							RegistrationIntentService.class);
					startService(intent);
				}
			}
		});

	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Returns true only when Play Services are available; a fixable problem shows the system
		// dialog with request code 9000, and an unsupported device closes this screen.
		GoogleApiAvailability apiAvailability = GoogleApiAvailability
				.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {

				try {
					apiAvailability
							.getErrorDialog(this, resultCode, 9000)
							.show();
				} catch (Exception | Error e) {
				}

			} else {
				Log.i(LOG_TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

}
