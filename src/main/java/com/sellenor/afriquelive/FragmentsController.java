/*
 * Runs a country's media screen: a swipeable pager of radio, optional TV and news-feed pages, a
 * navigation drawer with a user header, a player bar and banner and interstitial ads. onCreate
 * reads the country, station and notification values from the saved state or the launch intent,
 * then wires the player controls, analytics and drawer, and starts a worker thread that posts
 * setup codes to msgHandler. The code chain 304 → 305 builds the pages once, and 307 loads the
 * ads. msgHandler turns player state codes into play-button, spinner and VU-meter changes, and
 * forwards unknown codes to station pages. msgFeedHandler is registered with Settings and routes
 * feed messages by category to the feed-page handlers that FragmentsAdapter records in channelsMap
 * as it creates each page.
 */
package com.sellenor.afriquelive;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellenor.AppUtils;
import com.sellenor.StarterActivity;
import com.sellenor.afriquelive.adapters.DrawerAdapter;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.dialogs.AboutDialog;
import com.sellenor.afriquelive.fragments.ListenLastFragment;
import com.sellenor.afriquelive.fragments.RadioFragment;
import com.sellenor.afriquelive.fragments.StationFragment;
import com.sellenor.afriquelive.fragments.TVStationFragment;
import com.sellenor.afriquelive.fragments.VertChannelsFragment;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlayerNotification;
import com.sellenor.afriquelive.uiutils.DeepImageLoader;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

@SuppressLint("UseSparseArrays")
public class FragmentsController extends BaseActivity {

    private View mHeaderView;

	private String mStationName;

	private String mStationUrl;

	private String mStationBr;

	private String mStationLogoUrl;

	/**
	 * Ordered list of pager pages, which FragmentsAdapter reads by index; each map holds "Title",
	 * "code", "category", "Fragment" and station or feed keys, and createFragments replaces it
	 * with a new synchronized list.
	 */
	private List<HashMap<String, Object>> fragments;

	/**
	 * Every feed entry made by addFeedFragment; only the first one also goes into fragments, and
	 * getFeedFragment swaps the others into that single feed slot.
	 */
	private List<HashMap<String, Object>> mFeedFragments;

	/**
	 * TV rows for the country; a TV page is created only when this list is non-null and non-empty.
	 */
	List<HashMap<String, String>> mTVs;

	private String mCountryName;
	
	/**
	 * Static, so the most recent interstitial outlives this instance; loadAdsInt replaces it on
	 * each call.
	 */
	static InterstitialAd interstitialAd = null;

	ExecutorService mExecutor;

	private boolean mSingleCountry;

	private String mOnChatMessage;

	private String mOnFeedNotification;

	/**
	 * Bundle from a feed notification; it is attached as "FeedBundle" to the matching category's
	 * entry, supplies the extras for loadNotificationFeed, and is saved in onSaveInstanceState
	 * only when non-null.
	 */
	private Bundle mNotificationBunble;

	private String mFeedNotifCode;

	private String mFeedNotifCategory;

	/**
	 * One-shot flag from an alarm launch; handleAlarmStation clears it before starting playback.
	 */
	private boolean onAlarm = false;

	/**
	 * createFeedFragments sets this to the notified category's page index, but each
	 * addFeedFragment call that follows sets it back to 0.
	 */
	int default_position = 0;

	private DrawerAdapter mDrawerAdapter;

	private ListView mDrawerList;

	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;

	/**
	 * Stays true unless addHeaderView throws IllegalStateException in initDrawer.
	 */
	private boolean mDrawerHeaderAdded = true;

	private Context mContext;

	MyStationDao stationDao;

	Settings mSettings;

	ArrayList<String> category_list;

	private View loadingBox;

	AdView adView;

	AdRequest adRequest = null;

	private FragmentPagerAdapter mFragmentsAdapter;

	ViewPager mPager;

	private View mainView = null;

	View buttonPlay;

	TextView textViewTitle;

	private static final String LOG_TAG = FragmentsController.class.getName();

	List<Station> mListenLast;

	ListenLastFragment mListenLastFragment;

	Toolbar toolbar;
	
	ImageView imBuffer = null;

	ProgressBar loadingRadio;
	
	ImageView ivStationLogo=null;

	AnimationDrawable mVuMeterAnimation;

	private boolean mVumeterRunning = false;

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
	 */
	public static FragmentsController instance = null;
	
	public boolean isPaused=false;
	
	HashMap<String,Object> mRadioMap;
	
	TagGroup mTopicTagGroup;

	FeedManager lib_fm = null;

	/**
	 * Lower-case category name to feed fragment, filled by FragmentsAdapter.getItem;
	 * getFragmentHandler and sendBroadcastFragmentsMessage look handlers up here.
	 */
	private Map<String, VertChannelsFragment> channelsMap = new HashMap<String, VertChannelsFragment>();

	private List<Fragment> channelsInstance = new LinkedList<Fragment>();

	/**
	 * Pager index of the first feed page: 1 or 2 when radio (and TV) come first, 0 when news comes
	 * first. It is used to jump to the feed when the screen opens from a notification.
	 */
	private int mFirstFeedPosition = 2;

	public FragmentsController () {

	}
	
	 /**
	  * Called for message 307. The banner is hidden when the show_ads resource is false; otherwise
	  * a request is built and loaded. A layout without adView skips both.
	  */
	 private void loadAds () {
		 adView = (AdView) mainView.findViewById(R.id.adView);
		   if(adView!=null){
		     if (!getResources().getBoolean(R.bool.show_ads)) {
		       adView.setVisibility(View.GONE);
		     }else{
		    	// Devices added with addTestDevice, the emulator included, get test ads from the
		    	// ads library instead of live ones.
		    	adRequest = new AdRequest.Builder()
		        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		        .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
		        .addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
		        .addTestDevice("56A835214D632DE746EF2D6C8A7C3AA4")
		        .addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
		        .addTestDevice("292D1A43DB6317064CF1B676F135657B")
		        .build();
		        adView.loadAd(adRequest);
		   }
		   }	  
		 }
	
	/**
	 * Loads a full-screen ad only when both the show_ads resource and the user's settings allow
	 * it; the listener shows it as soon as it loads, and load failures are ignored.
	 */
	public void loadAdsInt () {
		
		if (getResources().getBoolean(R.bool.show_ads)&&mSettings.shouldShowInterstitialAds()) {
				 
			 String ID = getString(R.string.int_unit_id);
			 interstitialAd = new InterstitialAd(this);
			 interstitialAd.setAdUnitId(ID);

			 interstitialAd.setAdListener (new AdListener() {
				public void onAdLoaded () {
					 // The isLoaded check guards show(), which the ads library only honours for a
					 // loaded ad.
					 if (interstitialAd.isLoaded())
					     interstitialAd.show();
					 }				
				public void onAdFailedToLoad (int errorCode) {
				}
			});
				  // Initiate a generic request to load it with an ad
			 AdRequest adRequest_int = new AdRequest.Builder()
			
			 .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			
			 .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
			
			 .addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
			 
			 .addTestDevice("292D1A43DB6317064CF1B676F135657B")			
			
			 .build();	
			
			 interstitialAd.loadAd(adRequest_int);
			
			 }
		 }

	/**
	 * onStart and onStop report activity start and stop to Google Analytics as a pair, so screen
	 * time is measured between them.
	 */
	@Override
	protected void onStart () {

		super.onStart();

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop () {

		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Refreshes the player title and logo, resumes the banner and shows any pending update, reward
	 * or notification dialogs before handing on to the superclass.
	 */
	@Override
	protected void onResume () {
		
		updatePlayerActionBar();
		isPaused = false;
		if (adView != null) {
			adView.resume();
		}
		showUpdateAvailableDialog();
		showRewardInvitationBox();
		showUserNotificationBox();
		super.onResume();
	}

	@Override
	protected void onPause () {
		
		if (adView != null) {
			adView.pause();
		}
		isPaused = true;
		super.onPause();
	}

	/**
	 * Releases the banner, empties the shared bitmap cache and shuts down the executor when one
	 * was set. It then clears the static instance so no one keeps reaching a destroyed activity
	 * through getInstance.
	 */
	@Override
	protected void onDestroy () {

		if (adView != null) {
			adView.destroy();
		}
		DeepImageLoader.clearBitmapsCache();
		System.gc();
		if ((mExecutor != null)) {
			mExecutor.shutdown();
		}
		isPaused = true;
		instance = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate (Bundle icicle)  {
		super.onCreate(icicle);
		
		setContentView(R.layout.fragment_titles);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		// The toolbar becomes the action bar with the home button enabled for the drawer toggle;
		// the built-in title is hidden because toolbar_title shows the country name.
		if (toolbar!=null){
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		Log.w(LOG_TAG, "Create...");
		instance = this;
		mContext = this;
		mainView = findViewById(R.id.MainLinearLayout);
		mDrawerList = (ListView) findViewById(R.id.navList);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		imBuffer = (ImageView) mainView.findViewById(R.id.progressBuffer);
		loadingRadio = (ProgressBar) mainView.findViewById(R.id.progressBarLoading);
		loadingBox = mainView.findViewById(R.id.loadingBox);
		stationDao = new MyStationDao(this);		
		mSettings = Settings.getInstance(this);
		lib_fm = new FeedManager(mContext);
		mStationName = null;
		mStationUrl = null;
		isPaused = false;
		// Services are started before any extras are read, so the playback binding and the update
		// service can be up by the time the setup messages run.
		initServices();
		
		// A saved state bundle takes precedence over the launch intent, so a recreated activity
		// restores the values written by onSaveInstanceState rather than the original extras.
		if (icicle != null) {
			if (icicle.getString("code") != null) {
				mCountryCode = icicle.getString("code");
				// mRegCode is set only when a code was actually supplied; getRegToken later passes
				// it to getToken.
				mRegCode=mCountryCode;
			}
			// When the saved state lacks a code, the last country the user picked is used.
			if (mCountryCode == null) {
				mCountryCode = Settings.getInstance(mContext)
						.getLastSelectedCode();
			}

			if (icicle.getString("country_name") != null) {
				mCountryName = icicle.getString("country_name");
			}
			if (icicle.containsKey("single_country")) {
				mSingleCountry = icicle.getBoolean("single_country");
			}
			if (icicle.getString("station_name") != null) {
				mStationName = icicle.getString("station_name");
			}
			if (icicle.getString("station_url") != null) {
				mStationUrl = icicle.getString("station_url");
			}
			if (icicle.getString("station_br") != null) {
				mStationBr = icicle.getString("station_br");
			}
			if (icicle.getString("station_logo") != null) {
				mStationLogoUrl = icicle.getString("station_logo");
			}
			if (icicle.getString("on_chat_message") != null) {
				mOnChatMessage = icicle.getString("on_chat_message");
			}
			if (icicle.getString("onFeedNotification") != null) {
				mOnFeedNotification = icicle.getString("onFeedNotification");
			}
			if (icicle.getString("FeedNotificationCode") != null) {
				mFeedNotifCode = icicle.getString("FeedNotificationCode");
			}
			if (icicle.getString("FeedNotificationCategory") != null) {
				mFeedNotifCategory = icicle.getString("FeedNotificationCategory");
			}
			if (icicle.containsKey("FeedBundle")) {
				mNotificationBunble = icicle.getBundle("FeedBundle");
			}
			if (icicle.containsKey("onAlarm")) {
				onAlarm = icicle.getBoolean("onAlarm");
			}

		} else {
			Bundle extras = getIntent().getExtras();
			
			if (extras != null) {
				if (extras.getString("code") != null) {
					mCountryCode = extras.getString("code");
					mRegCode=mCountryCode;
				}
				if (mCountryCode == null) {
					mCountryCode = Settings.getInstance(mContext)
							.getLastSelectedCode();
				}

				if (extras.getString("country_name") != null) {
					mCountryName = extras.getString("country_name");
				}
				if (extras.getString("station_name") != null) {
					mStationName = extras.getString("station_name");
				}
				if (extras.getString("station_url") != null) {
					mStationUrl = extras.getString("station_url");
				}
				if (extras.getString("station_br") != null) {
					mStationBr = extras.getString("station_br");
				}
				if (extras.containsKey("station_logo")) {
					mStationLogoUrl = extras.getString("station_logo");
				}
				if (extras.containsKey("single_country")) {
					mSingleCountry = extras.getBoolean("single_country");
				}
				if (extras.getString("on_chat_message") != null) {
					mOnChatMessage = extras.getString("on_chat_message");
				}
				// The value may arrive as a boolean; on ClassCastException it is stored as the
				// text "true" or "false", which createRadioFragment and the bundle round trip
				// handle as a string.
				if (extras.containsKey("onFeedNotification")) {
					try {
						mOnFeedNotification = extras.getString("onFeedNotification");
					} catch (ClassCastException e) {
						mOnFeedNotification = extras.getBoolean("onFeedNotification")+"";
					}
				}
				if (extras.getString("FeedNotificationCode") != null) {
					mFeedNotifCode = extras.getString("FeedNotificationCode");
				}
				if (extras.getString("FeedNotificationCategory") != null) {
					mFeedNotifCategory = extras.getString("FeedNotificationCategory");
				}
				if (extras.containsKey("FeedBundle")) {
					mNotificationBunble = extras.getBundle("FeedBundle");
				}
				if (extras.containsKey("onAlarm")) {
					onAlarm = extras.getBoolean("onAlarm");
				}

			}

		}

		// Final fallback for a launch with no extras at all: the last selected country from
		// settings.
		if (mCountryCode == null) {
			mCountryCode = mSettings.getLastSelectedCode();
			
		}
		
		// mCode mirrors the country code and is what the drawer items, comments screen and media
		// update use.
		mCode = mCountryCode;
		
		if (mCountryName == null) {
			mCountryName = mSettings.getLastSelectedCountryName();			
		}
		
		if (toolbar!=null){
			TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
			// The country name is wrapped in <strong> and parsed with Html.fromHtml, so it shows
			// in bold.
			mTitle.setText(Html.fromHtml("<strong>"+mCountryName+"</strong>"));
		}
		// setHandler is called twice; when a player notification exists, its handler is the one
		// passed last.
		if (getPlayer() != null) {
			getPlayer().setHandler(msgHandler);
			if (PlayerNotification.getInstance()!=null){
		    getPlayer().setHandler(PlayerNotification.getInstance().getHandler());}
		}
		
		Log.d(LOG_TAG, "onCreate:  "+mCountryCode);

		initPlayerControls();

		initTracker();

		initDrawer();

		// Registers msgFeedHandler with Settings so feed messages raised elsewhere reach this
		// activity.
		Settings.setMainHandler(msgFeedHandler);
		  
		// Setup work runs off the UI thread and talks back only by posting codes. With active
		// categories it posts 304 then 307; 304's handling posts 305, which queues behind 307. So
		// the order is 304, 307, 305: ads load first, then the pages are built. With no categories
		// only 310 is posted, which queues a feed update and builds no pages here.
		new Thread (new Runnable() {
		
			public void run () {
				
				// java.io.File drops the trailing slash, so APP_DIR holds the files directory path
				// without it.
				File f = new File (getApplicationContext().getFilesDir()
				+ "/");
				Config.APP_DIR = f.toString();
				ArrayList<String> category = Settings.getInstance(mContext)
						.getCountryActiveCategories(mCountryCode);
				if ((category != null)&&(!category.isEmpty())) {

					sendPrivateMessage(304);				
					sendPrivateMessage(307);				

				} else {
					sendPrivateMessage(310);
				}
			 }
		 }).start();
	}
	
	/**
	 * Sends one analytics screen hit on a worker thread; for country code "CM" the screen name is
	 * "Controller/CM", with ACTIVITY and CODE as extra hit parameters.
	 */
	private void initTracker () {
		new Thread(new Runnable() {
			
			@Override
			public void run () {
				// Get tracker.
				Tracker t = ((GoogleAnalyticsApp) getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
				// Set screen name.
				t.setScreenName("Controller/" + mCountryCode);
				HashMap<String, String> hitParameters=new HashMap<String, String>();
				hitParameters.put("ACTIVITY", "FragmentsController");
				hitParameters.put("CODE", mCountryCode);
				// Send a screen view.
				t.send(hitParameters);
			}
		}).start();
	}

	/**
	 * The button is looked up on every call, and the icon change is posted to the view's queue so
	 * callers on player or worker threads never touch the view directly.
	 */
	@Override
	public void updatePlayButton (final int res) {
		
		buttonPlay = mainView.findViewById(R.id.btPlay);
		if (buttonPlay != null) {
			buttonPlay.post(new Runnable() {
				
			    @Override
			    public void run () {
					((FancyButton) buttonPlay).setIconResource(res);
				}
			});

		}
	}

	public void initServices () {
		bindToPlaybackService();
		startPurgeService();
		startFeedUpdateService();
		startPlayNotificationService();
		startUploadService();
		startDeepLinkManager();
		startUploadService();
		startUpdateService();
	}

	/**
	 * Queues this country for a feed refresh only from the second app run onward, only when
	 * settings say an update is due, and only if the update service is running. It is called right
	 * after the pages are first built.
	 */
	private void checkMediaUpdate () {
		if (mSettings.getCurrentRun() > 1) {

			if (mSettings.shouldUpdate()) {
				if (FeedUpdateService.getInstance() != null) {
					FeedUpdateService.getInstance().queueStationCode(mCode);
				}
			}
		}
	}

	/**
	 * Opens the comments activity for the current country and topic.
	 */
	private void loadCommentsActivity () {
		// The topic passed along is the last one the user viewed for this country, as stored in
		// settings.
		Intent i = new Intent(this, CommentsActivity.class);
		Bundle args = new Bundle();
		args.putString("code", mCode);

		args.putString("topic", mSettings.getLastTopic(mCode));

		i.putExtras(args);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	private void loadFavoritesActivity () {
		Intent i = new Intent(this, FavoritesActivity.class);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * Opens the history activity.
	 */

	private void launchHistory ()
	{

		// History is opened as a local feed: feed_code is Config.LOCAL_CODE and the category label
		// comes from the history string resource.
		Bundle args = new Bundle();
		args.putString("feed_code", Config.LOCAL_CODE);
		args.putString("feed_category",getString(R.string.history));

		Intent intent = new Intent();
		intent.setClass(this, HistoryActivity.class);
		intent.putExtras(args);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
	private void loadAboutBox () {

		AboutDialog about = new AboutDialog(this);
		about.setTitle(getString(R.string.about_this_app));
		about.show();
	}

	/**
	 * Shares a link to the app in the market.
	 */
	private void share () {
		// The market link is turned into styled text by Html.fromHtml, and that text is put in
		// EXTRA_TEXT for the chooser.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<a href=\""
				+ getString(R.string.market_link) + " \">"
				+ getString(R.string.app_on_market) + "</a>"));
		startActivity(Intent.createChooser(sharingIntent,
				getString(R.string.share_with)));
	}

	/**
	 * When a player exists and is idle, the app ends at once; while it is playing, or when there
	 * is no player at all, the user must confirm.
	 */
	private void ConfirmAlert () {
		
		if (   getPlayer() != null
			&& !getPlayer().isPlaying()){
				endApplication();
			
		} else {
	
			AlertDialog.Builder builder = new AlertDialog.Builder(FragmentsController.this);
			builder.setTitle(R.string.close_app);
			builder.setMessage(R.string.exit_app)
			       .setCancelable(false)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					endApplication();					
					}
				})
				
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int id) {
					 dialog.cancel();
					 }
					 });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * CountryActivity is ended first so that no country screen is left behind once this one
	 * closes.
	 */
	@Override
	protected void endApplication() {
		// Also close CountryActivity if it is running
	    if (CountryActivity.getInstance()!=null){
	    	CountryActivity.getInstance().endApplication();
	    }
	    
	    super.endApplication();
	}
	
	/**
	 * Header views must be bound before populateDrawerHeader fills them, and the header must be
	 * added before addDrawerItems calls setAdapter, because older ListView versions throw
	 * IllegalStateException when a header is added after the adapter.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void initDrawer () {

		mHeaderView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_header, null, false);
		mAvatarImageView = (ImageView) mHeaderView.findViewById(R.id.avatar);
		mTopicTagGroup = (TagGroup) mHeaderView.findViewById(R.id.header_tag_group);
		mHeaderBG=(ImageView) mHeaderView.findViewById(R.id.headerBG);
		mProfileName=(TextView) mHeaderView.findViewById(R.id.nickname);

		populateDrawerHeader(mHeaderView);

		try {
		    // The count check keeps a header that is already present from being added a second
		    // time.
		    if(mDrawerList.getHeaderViewsCount() == 0) {
		    	mDrawerList.addHeaderView(mHeaderView);
		    }
		} catch (IllegalStateException e) {

		    // A rejected header is recorded so the drawer can run without it.
		    mDrawerHeaderAdded = false;
		}
    
		addDrawerItems();

		setupDrawer();

	}
	
	/**
	 * Clicking the avatar opens the user's profile. The image is reset to the default avatar and
	 * then loaded from the stored avatar URL together with the header background; a
	 * NoClassDefFoundError during loading is ignored, which leaves the default.
	 */
	private void initAvatarImage (View v) {
		
		if (mAvatarImageView != null) {
			
			mAvatarImageView.setOnClickListener (new View.OnClickListener() {
				
			   @Override
			   public void onClick (View v) {
				  loadMyUserProfile();

			   }
			  });

			if (mAvatarImageView != null) {
				mAvatarImageView.setImageResource(R.drawable.avatar);
				String avatar_url = mSettings.getMyAvatarUrl();
				try {
				  loadImage(mAvatarImageView, avatar_url,R.drawable.avatar,mHeaderBG);
				} catch (NoClassDefFoundError e) {
				}
			}
		}
	}
	@Override
	public void onGetToken(final boolean found) {
		// Token and profile callbacks may arrive off the UI thread, so the header refresh is
		// posted with runOnUiThread.
		runOnUiThread(new Runnable() {
		
			public void run () {
				populateDrawerHeader(mHeaderView);
			}
		});
		
	}
	
	@Override
	public void onProfileUpdate(boolean found) {
		runOnUiThread(new Runnable() {
		
			public void run () {
				populateDrawerHeader(mHeaderView);
			}
		});

		
	}

	private void populateDrawerHeaderAfterGrant(View v){
		
		// An empty nickname shows the placeholder string; a null nickname leaves the name view
		// unchanged.
		if (mProfileName != null && (mSettings.getUserNickname() != null)){
			
			mProfileName.setText((mSettings.getUserNickname().equals("")) ? getString(R.string.nickname) : mSettings.getUserNickname());

		}
		
	    initAvatarImage(v);
	}
	
	@SuppressLint("InlinedApi")
	private void populateDrawerHeader (View v) {

		// The nickname is also shown as the single tag in the header tag group; initAvatarImage
		// runs both here and inside populateDrawerHeaderAfterGrant.
		populateDrawerHeaderAfterGrant(v);
		
		if ((mSettings.getUserNickname() != null)){
			String[] tags = {(mSettings.getUserNickname().equals("")) ? getString(R.string.nickname) : mSettings.getUserNickname()};
			mTopicTagGroup.setTags(tags);
		}
		
		initAvatarImage(v);
		
	}
	
	private void addDrawerItems () {

		 // Looks up a drawable named after the lower-case country code, for example "CM" →
		 // drawable/cm; getIdentifier returns 0 when none exists. The drawer item using that icon
		 // switches country.
		 final int chanCountryRes = mContext.getResources().getIdentifier(mContext.getPackageName()+":drawable/"+mCode.toLowerCase(), null, null);
		 List<Integer> res=AppUtils.getDrawerItems(this,mCode);

		 mDrawerAdapter=new DrawerAdapter(this, AppUtils.getDrawerItem(this), mCountryCode, res);

		mDrawerList.setAdapter(mDrawerAdapter);

		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

				// Drawer rows are told apart by the icon resource in their ViewHolder tag, not by
				// position; rows whose tag is null do nothing.
				DrawerAdapter.ViewHolder tag = (DrawerAdapter.ViewHolder) view.getTag();

				if (tag != null) {
					if (tag.res == chanCountryRes) {
						changeCountry();
					}else {
						int pos = position;
						if (!mDrawerHeaderAdded) {
							int shifted = pos + 1;
						}
						// Items are identified by their icon resource
						switch(tag.res) {
						
							case R.drawable.ic_envelope:
								
								// The invitation screen opens only when the show_invitation
								// resource is true; otherwise the tap does nothing.
								if (getResources().getBoolean(R.bool.show_invitation)) {
									sendInvitationActivity();
								}
								break;
								
							case R.drawable.ic_action_comment_red:								
								loadCommentsActivity();
								break;
								
							case R.drawable.ic_history:
								launchHistory();
								break;
							case R.drawable.ic_action_star_10_pressed:
								loadFavoritesActivity();
								break;
							case R.drawable.ic_action_info:						
								loadAboutBox();
								break;
							case R.drawable.ic_action_settings_dark:								
								showSettings();
								break;

							case R.drawable.ic_lock:							
								openPrivacy();
								break;

							case R.drawable.ic_document:							
								openTerms();
								break;

							case R.drawable.ic_action_share_dark:								
							   share();
							   break;
							case R.drawable.ic_action_exit:
								ConfirmAlert();
								break;
								
							default:
                                 break;

						}
					}
				}
			}
		});

	}

	/**
	 * When no launcher screen is alive, the selected country is reset and the launcher is started
	 * with CLEAR_TOP and SINGLE_TOP; a missing launcher activity is ignored. This screen finishes
	 * in both cases.
	 */
	private void changeCountry () {
		if (StarterActivity.getLauncheActivity() == null) {
			Intent intent = new Intent();
			intent.setClass(this, StarterActivity.getLauncherClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mSettings.resetSelectedCountry();
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {

			}
		}
		finish();
	}

	private void setupDrawer () {
		// The toggle links the drawer to the home button; opening or closing it rebuilds the
		// options menu.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,

		R.string.drawer_close) {

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened (View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed (View view) {
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
		};
		
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	
	}

	/**
	 * Opens the drawer, or asks to close the app when the drawer is already open.
	 */
	@Override
	public void onBackPressed () {
			// Back never closes the screen directly: the first press opens the drawer, and a press
			// while it is open goes to ConfirmAlert. Any exception is swallowed.
			try {
				 if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					 ConfirmAlert();
				 } else {
					 mDrawerLayout.openDrawer(Gravity.LEFT);
				}
		  } catch (Exception e) {
		  }
	}

	@Override
	protected void onPostCreate (Bundle savedInstanceState) {
		// The drawer indicator can only match the drawer after the restored state is applied,
		// which is why syncState runs here.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle is given the new configuration so its indicator follows rotation and size
		// changes.
		mDrawerToggle.onConfigurationChanged(newConfig);

	}

	/**
	 * The radio page entry carries the country and any station from the launch. When opened from
	 * chat ("true" plus country and station names), the local provider media is searched for a
	 * radio with the same name. The first match supplies the stream URL and is attached whole as
	 * chat_media. A match without "url" stops the search unchanged.
	 */
	private void createRadioFragment () {
		mRadioMap=new HashMap<String, Object>();
		mRadioMap.put("Title", getString(R.string.radio));
		mRadioMap.put("code", mCountryCode);
		mRadioMap.put("type", "ratio");
		mRadioMap.put("country_name", mCountryName);
		mRadioMap.put("category", "Radio");
		mRadioMap.put("station_name", mStationName);
		mRadioMap.put("station_url", mStationUrl);
		mRadioMap.put("station_br", mStationBr);
		mRadioMap.put("on_chat_message", mOnChatMessage);
		/* handle parameters from chat activity */
      	if (   mOnChatMessage != null
			&& mOnChatMessage.equals("true")
			&& mCountryName != null
			&& mStationName != null) {

			FeedManager fma = new FeedManager(this);
			HashMap<String, Object> media = fma.getProviderMediaLocal(mCountryCode);
			if (media != null) {
			  @SuppressWarnings("unchecked")
			  ArrayList<HashMap<String, String>> mRadios = (ArrayList<HashMap<String, String>>) media
			       .get("radios");
			  if (mRadios != null) {
					for (HashMap<String, String> aradio : mRadios) {
						if (aradio.containsKey("name")) {
							String name = aradio.get("name");
							if (name.equals(mStationName)) {
								if (aradio.containsKey("url")) {
									mStationUrl = aradio.get("url");
									mRadioMap.put("station_url", mStationUrl);
									mRadioMap.put("chat_media", aradio);
								}
								break;
							}
						}
					}
				}
			}
		}
		Bundle b = new Bundle();
		b.putSerializable("radio", mRadioMap);
		mRadioMap.put("Fragment", StationFragment.newInstance("Radio", b));
		fragments.add(mRadioMap);

	}
	/**
	 * The TV page takes the same keys as the radio page but skips the chat lookup and uses
	 * TVStationFragment.
	 */
	private void createTVFragment () {
		
		HashMap<String,Object> tvMap=new HashMap<String, Object>();
		
		tvMap.put("Title", getString(R.string.tvs));
		tvMap.put("code", mCountryCode);
		tvMap.put("type", "ratio");
		tvMap.put("country_name", mCountryName);
		tvMap.put("category", "TV");
		tvMap.put("station_name", mStationName);
		tvMap.put("station_url", mStationUrl);
		tvMap.put("station_br", mStationBr);
		tvMap.put("on_chat_message", mOnChatMessage);
		
		
		Bundle b=new Bundle();
		b.putSerializable("radio", tvMap);
		tvMap.put("Fragment", TVStationFragment.newInstance("Radio", b));
		fragments.add(tvMap);		
	}
	
	/**
	 * Counting starts at 2 when a TV page exists, else 1. A category matches the notification when
	 * its lower-case form equals mFeedNotifCategory. With TV, categories ["News","Sport"] and
	 * notification "sport", Sport is at 3 and its entry gets the notification bundle.
	 */
	private void createFeedFragments () {
		
		boolean tvList = false;
		
		if ((mTVs != null) && (!mTVs.isEmpty())) {
			tvList = true;
		}
		
		category_list = Settings.getInstance(mContext).getCountryActiveCategories(mCountryCode);
		
		//  take for default    +2 ... because of Radio/TV Stations
		int position = (tvList)? 2 : 1;
		
		if (category_list != null) {
			// This equals the count of pages already added: 0 when news comes first, 1 or 2 after
			// radio and TV.
			mFirstFeedPosition = fragments.size();
			for (String cat : category_list) {
				Bundle b=null;
				if ((mFeedNotifCategory != null)&&(mFeedNotifCategory.equals(cat.toLowerCase()))) {
					default_position=position;
					b=mNotificationBunble;
				}
				 addFeedFragment(cat,b);
			position++;
		    }
		}

	}
	
	@SuppressLint("UseSparseArrays")
	private HashMap<String, Object> addFeedFragment (String cat,Bundle b){
		    
			HashMap<String, Object> media = new HashMap<String, Object>();
			HashMap<String, Object> entry = new HashMap<String, Object>();
		
			entry.put("Title", getString(R.string.newspapers));
			entry.put("code",mCountryCode);
			entry.put("country_name", mCountryName);
			entry.put("category", Utils.capitalizeFirstLetter(cat));
			entry.put("feed_category", cat.toLowerCase());
			entry.put("station_name", "");
			entry.put("station_url", "");
			entry.put("station_br", "");
			entry.put("type", "feed");
			if (b!=null) {
				entry.put("FeedBundle", b);
			}	
			entry.put("Fragment", Fragment.instantiate (this,VertChannelsFragment.class.getName()));
		
			// Both settings follow the same path here: only the first feed entry joins the pager
			// list, and every entry is kept in mFeedFragments.
			if (!getResources().getBoolean(R.bool.news_first)) {
				default_position = 0;
				if (mFeedFragments.isEmpty()) {
					fragments.add(entry);
				}
				mFeedFragments.add(entry);
			} else {
				default_position = 0;
				if (mFeedFragments.isEmpty()) {
					fragments.add(entry);
				}
				mFeedFragments.add(entry);
			}
		    return entry;		
		
	}
		
	@SuppressLint("NewApi")
	private Fragment getFeedFragment (String tag) {
		
		if ((!fragments.isEmpty())) {

			 for (Map<String, Object> entry : mFeedFragments) {
				
				  if (((String) entry.get("category")).toLowerCase().equals(tag.toLowerCase())) {
					  if (!getResources().getBoolean(R.bool.news_first)) {
							int pos = -1;
							for (Map<String, Object> f_entry : fragments) {
							
								if (((String) f_entry.get("Title")).toLowerCase().equals(getString(R.string.newspapers).toLowerCase())) {
									
									pos = fragments.indexOf(f_entry);
									break;
								}
							}
							if (pos >= 0) {
								fragments.remove(pos);
								fragments.add(pos, (HashMap<String, Object>) entry);
							}
						} else {
							fragments.remove(0);
							fragments.add(0, (HashMap<String, Object>) entry);
						}

					    // getItemPosition returns POSITION_NONE, so this notify makes the pager
					    // drop and rebuild pages, and the swapped entry shows.
					    mFragmentsAdapter.notifyDataSetChanged();

						return (Fragment) entry.get("Fragment");
				  }
			 }
		}
		return null;

	}

	private void createFragments () {
		   // Runs only from message 305 when no pages exist. The token is requested first and both
		   // lists start empty. When news is not first the order is Radio, TV if any, Feed;
		   // otherwise Feed, Radio, TV if any.
		   getRegToken();
			fragments = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
			mFeedFragments = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());

		  if (!getResources().getBoolean(R.bool.news_first)) {
				createRadioFragment();
				mFirstFeedPosition = 1;
				mTVs = stationDao.getTVByCountry(mCountryCode);
				
				if ((mTVs != null) && (!mTVs.isEmpty())) {
					createTVFragment();
					mFirstFeedPosition++;
				}
				createFeedFragments();
				mFragmentsAdapter = new FragmentsAdapter(getSupportFragmentManager(), fragments);

			} else {
				mFirstFeedPosition = 0;
				createFeedFragments();
				createRadioFragment();
				mTVs = stationDao.getTVByCountry(mCountryCode);
				
				if ((mTVs != null) && (!mTVs.isEmpty())) {
					createTVFragment();

				}
				
				mFragmentsAdapter = new FragmentsAdapter(getSupportFragmentManager(), fragments);
			}

		// Bind the widget to the adapter
		mPager = (ViewPager) findViewById(R.id.pager);


		mPager.setOnPageChangeListener(new PageListener());
		mPager.setAdapter(mFragmentsAdapter);
		// A notification launch jumps to the first feed page; when that page is already at index
		// 0, the default page is left as is.
		if (mFeedNotifCategory != null) {
			if (mFirstFeedPosition != 0) {
				mPager.setCurrentItem(mFirstFeedPosition);
			}
		}
		if (loadingBox != null) {
			loadingBox.setVisibility(View.GONE);
		}

		// The alarm station starts only once the pages exist, and the last-listened panel follows.
		handleAlarmStation();
		 // Show the listen last Frame
		showListenLastFragment();
		}

		 private void showListenLastFragment ()
			{
		  
				// The station history is read on a background thread and the fragment is added on
				// the UI thread. A non-null list, even an empty one, shows the panel, while null
				// hides its container; a failed commit, such as after state was saved, is ignored.
				if (findViewById(R.id.listenlast_container) != null) {

					 final MyStationDao dao = new MyStationDao(this);
					 
					 new AsyncTask<String, String, String>() {
						 protected String doInBackground (String... params) {
						
					        mListenLast = dao.getLastListen();	
							return null;
						
						 }
						protected void onPostExecute (String result) {
					 
							if (mListenLast != null) {
								FragmentManager fm = getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								mListenLastFragment = (ListenLastFragment) ListenLastFragment.newInstance("",new Bundle());
								ft.add(R.id.listenlast_container,mListenLastFragment);
								try {
								  ft.commit();
								} catch (Exception e) {
								}
							} else {
								findViewById(R.id.listenlast_container).setVisibility(View.GONE);
							}
							super.onPostExecute(result);
						}
					   }.execute();
				    }
		       }
        
		 private void handleAlarmStation () {
			 // The flag is cleared before playing, so the value saved in onSaveInstanceState is
			 // false and a recreated screen does not start the station again. Playback starts only
			 // when a player exists and is idle.
			 if (onAlarm) {
					onAlarm = false;
					if (   (getPlayer() != null)
						&& ! getPlayer().isPlaying()) {
						setStationLogo(mStationLogoUrl);
						getPlayer().setCurrentStationName(mStationName);
						getPlayer().setCurrentStationLogo(mStationLogoUrl);
						getPlayer().sendPlaySignal(mStationUrl);
					}
				}
		 }

		private void loadNotificationFeed () {

			// Opens the notified article in FeedViewActivity using the notification bundle plus
			// fields from its "feed_entry" map. If that value cannot be cast to a map, nothing
			// opens. DieOnDestroy is set to true for the opened screen.
			if ((mNotificationBunble != null) && (!mNotificationBunble.isEmpty())) {
				Intent i = new Intent(this, FeedViewActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtras(mNotificationBunble);

				@SuppressWarnings("unchecked")
				Map<String, String> entry = null;
				try {
					entry = (Map<String, String>) mNotificationBunble.get("feed_entry");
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
			}
		}
		public static FragmentsController getInstance () {
			return instance;
		}

		@Override
		public boolean onCreateOptionsMenu (Menu menu) {
			// No menu is inflated here; returning true still lets the menu show.
			return true;
		}
		@Override
		public boolean onOptionsItemSelected (MenuItem item) {
			// Ids not consumed by a return, privacy and terms included after they open, fall
			// through to the drawer toggle, which handles the home button.
			switch (item.getItemId()) {
				  case R.id.action_share:
					    return true;	
				  case R.id.action_privacy:
				        openPrivacy();
				        break;
				  case R.id.action_terms:
				        openTerms();
				        break;
				  case R.id.action_comments:
					     loadCommentsActivity();
					     return true;
				  case R.id.action_invitation:
					     sendInvitationActivity();						     
					     return true;
				  default:
					  break;
				 }
			return mDrawerToggle.onOptionsItemSelected(item);
	  }
     private void  getRegToken () {	
			getToken(mRegCode);		
	}

	
	private void doDbUpdateBeforeLoad () {		
			// For a country with no active categories only a feed refresh is queued; this path
			// does not build the pages itself.
			if (FeedUpdateService.getInstance() != null) {
				FeedUpdateService.getInstance().queueStationCode(mCountryCode);
			}		
	}

	private void doDbUpdate () {
		// Posts 305 instead of building the pages here, so the build runs later on msgHandler's
		// thread, after messages already queued.
		sendPrivateMessage(305);
	}
	
	/**
	 * Saves the values that onCreate reads back from the bundle, along with what the framework itself keeps.
	 */
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		// Optional keys are written only when onCreate checks them with containsKey; FeedBundle is
		// skipped when null so a restore does not replace it with null.
		super.onSaveInstanceState(outState);
		outState.putString("code", mCountryCode);
		outState.putString("country_name", mCountryName);
		outState.putBoolean("single_country", mSingleCountry);
		outState.putString("station_name", mStationName);
		outState.putString("station_url", mStationUrl);
		outState.putString("station_br", mStationBr);
		outState.putString("station_logo", mStationLogoUrl);
		outState.putString("on_chat_message", mOnChatMessage);
		outState.putString("onFeedNotification", mOnFeedNotification);
		outState.putString("FeedNotificationCode", mFeedNotifCode);
		outState.putString("FeedNotificationCategory", mFeedNotifCategory);
		if (mNotificationBunble != null) {
			outState.putBundle("FeedBundle", mNotificationBunble);
		}
		outState.putBoolean("onAlarm", onAlarm);
	}
	
	private void updatePlayerActionBar () {		
		// Without a player, the title and logo are left as they are.
		if (getPlayer() != null) {
			setStationTitle(getPlayer().getCurrentTitle());
			setStationLogo(getPlayer().getCurrentStationLogo());
		}
	 }

	@Override
	protected void initPlayerControls () {

		buttonPlay = mainView.findViewById(R.id.btPlay);
		// The click posts code 90 instead of toggling directly, so play and stop run one at a time
		// through msgHandler.
		buttonPlay.setOnClickListener(new View.OnClickListener(){			
            @Override
			public void onClick(View v) {
				sendPrivateMessage(90);
           }
		});
		if (getPlayer() != null) {
			if (getPlayer().isPlaying()) {
				updatePlayButton(R.drawable.ic_action_playback_stop_white);
			}
			setStationTitle(getPlayer().getCurrentTitle());
			setStationLogo(getPlayer().getCurrentStationLogo());			
			// Replay the playing state so the controls reflect the running stream
			if (getPlayer().isPlaying()) {

				Bundle b = new Bundle();
				b.putInt("MSG_ID", 100);
				Message msg = msgHandler.obtainMessage();
				msg.setData(b);
				msgHandler.sendMessageAtFrontOfQueue(msg);
			}

		}

	}
	
	/**
	 * Stops the station if it is playing, otherwise starts it.
	 */
	synchronized private void toggleStation () {
		 // Without a player nothing happens; Play itself does not check for one.
		 if (getPlayer() != null) { 	 
			if (getPlayer().isPlaying()){
				Stop();
			}					 
			else {
				Play();
			}
		 }
	}
	
	  public Fragment getFragment (String tag) {	 
		   
		  // A null tag gives null. Any other tag is mapped from its menu name to the real category
		  // name, and getFeedFragment then swaps that page into view; null means no category
		  // matched.
		  Fragment fragment = (tag == null) ? null:getFeedFragment(Settings.getInstance(mContext).getCountryActiveCategoriesForMenuRealName(mCountryCode,tag));
		  	 
		  if (fragment == null) {
			fragment=null;
		  }
		  
	  return fragment;
	  
	 }

	/**
	 * Starts playing the last played station and updates the title.
	 */
	public String Play () {
		// The last played URL and title come from the player. A null URL does nothing; while
		// buffering no new signal is sent; a playing stream is stopped and the same URL sent
		// again, which restarts it. The title is returned in all cases.
		currentStationUrl = getPlayer().getPlayedUrl();
		currentStation = getPlayer().getCurrentTitle();
		Log.d(LOG_TAG, "Play");
		if (currentStationUrl != null) {

			if ((currentStation != null) && (!currentStation.equals(""))) {
				setStationTitle(currentStation);
			}
			// Playing has not begun (player is still buffering)
			if (getPlayer().isBuffering()) {
				return currentStation;

			}
			if (getPlayer().isPlaying()) {
				getPlayer().sendStopSignal();
			}
			getPlayer().sendPlaySignal(currentStationUrl);
		}
		return currentStation;
	}

	/**
	 * Stops playback and resets the player controls.
	 */
	
	public void Stop () {
		// The play icon and spinner are reset at once rather than waiting for the player's stop
		// message.
		Log.d(LOG_TAG, "Stop pressed!");
		updatePlayButton(R.drawable.ic_action_playback_play_white);
		if (loadingRadio != null) {
			loadingRadio.post(new Runnable() {
				@Override
				public void run () {
					loadingRadio.setVisibility(View.INVISIBLE);
				}
			});
		}
		if (getPlayer() != null) {			
			getPlayer().sendStopSignal();
		}

	}

	@Override
	public void setStationTitle (final String title) {
		// Null or empty titles are ignored. The text is set as SPANNABLE so Utils.formatTitle
		// receives spannable text; if it returns null the plain text stays. The player
		// notification gets the same title.
		if ((title != null) && (!title.equals(""))) {
			textViewTitle = (TextView) mainView.findViewById(R.id.textViewTitle);
			if (textViewTitle != null) {
				textViewTitle.post(new Runnable() {
					@Override
					public void run () {
						textViewTitle.setText(title, TextView.BufferType.SPANNABLE);
						Spannable WordtoSpan = Utils.formatTitle(textViewTitle
								.getText());
						if (WordtoSpan != null) {
							textViewTitle.setText(WordtoSpan);
						}

					}
				});
			}
			if (PlayerNotification.getInstance() != null){
				  PlayerNotification.getInstance().setStationName(title);
			}
		}
	}
	
	@Override
	public void setStationLogo (final String logo_url) {
		// Null or empty URLs are ignored. A drawable already held for the URL is set directly;
		// otherwise the URL is stored as the view's tag and loading is handed to
		// imageLoader.DisplayImage.
		if ((logo_url != null) && (!logo_url.equals(""))) {

			if (PlayerNotification.getInstance() != null){
				PlayerNotification.getInstance().setStationLogo(logo_url);			 
			}
			
			ivStationLogo = (ImageView) mainView.findViewById(R.id.radio_logo);
			
			if (ivStationLogo != null) {

				ivStationLogo.post(new Runnable() {
					@Override
					public void run () {
						Drawable logo_drawable=imageLoader.getDrawableFromUrl(logo_url);
						if (logo_drawable!=null){
							ivStationLogo.setImageDrawable(imageLoader.getUrlDrawable(logo_url));
						}else {
						ivStationLogo.setTag(logo_url);
						imageLoader.DisplayImage(logo_url,FragmentsController.this, ivStationLogo);
						}
					}
				});
			}
		}
	}

	public void sendBroadcastFragmentsMessage (int msg_id, Bundle bundle) {
		// Each registered feed page gets its own copy of the bundle with MSG_ID added. Keys in
		// channelsMap are already lower case, so the lower-case lookup finds every entry.
		if (channelsMap != null) {
			for (String cat : channelsMap.keySet()) {
				// Try to refresh feed in that category
				Handler currentHandler = ((VertChannelsFragment) channelsMap.get(cat.toLowerCase())).getHandler();
				if (currentHandler != null) {
					Message fr_msg = currentHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putAll(bundle);
					b.putInt("MSG_ID", msg_id);
					fr_msg.setData(b);
					currentHandler.sendMessage(fr_msg);
				}
			}
		}
	}

	public Handler getFragmentHandler (String category) {	
		// The lower-case key is tried first, then the exact name: "Sport" resolves to the "sport"
		// entry when present. When neither key exists the result is null.
		return !channelsMap.containsKey(category)&&!channelsMap.containsKey(category.toLowerCase())? null : channelsMap.containsKey(category.toLowerCase()) ? channelsMap.get(category.toLowerCase()).getHandler() : channelsMap.get(category).getHandler();
	}

	private void sendPrivateMessage (int msg_id) {
		// The id travels in the bundle as MSG_ID, not in Message.what, because that is what
		// msgHandler reads.
		Bundle b = new Bundle();
		b.putInt("MSG_ID", msg_id);
		Message msg = msgHandler.obtainMessage();
		msg.setData(b);
		msgHandler.sendMessage(msg);
	}

	@Override
	public Handler getMsgHandler () {
		return msgHandler;
	}
	
	public Handler getMessageHandler () {
		return msgHandler;
	}
	
	@Override
	protected void handleMessage (int m_id,Bundle b){
		Message msg=msgHandler.obtainMessage();
		msg.what=m_id;
		msg.setData(b);
		msgHandler.handleMessage(msg);
	}

	public void sendMessage (int id, Bundle payload) {
		// The payload is nested under PAYLOAD, which the default, 306 and 308 branches pass on to
		// the station pages.
		Message msg = msgHandler.obtainMessage();
		Bundle local_b = new Bundle();
		local_b.putInt("MSG_ID", id);
		if (payload != null) {
			local_b.putBundle("PAYLOAD", payload);
		}
		msg.setData(local_b);
		msgHandler.sendMessage(msg);
	}

    private void forwardGCM(Bundle b)
    {
        // The PAYLOAD of a 1000 message is passed on to the station pages under the same id.
        if (b != null) {
            Bundle payload = b.getBundle("PAYLOAD");
            forwardMessageToFragment(1000, payload);
        }
    }

    private void forwardMessageToFragment(int msg_id, Bundle payload)
    {
        // Two passes: pages that are RadioFragment get the message first, then pages that are
        // StationFragment. A page passing both checks receives it twice.
        if (fragments != null) {
	        for (HashMap<String, Object> map : fragments) {
	            Fragment frag = (Fragment) map.get("Fragment");
	            if (frag instanceof RadioFragment) {
	                ((RadioFragment)frag).sendPrivateInit(msg_id, payload);
	            }
	        }
	        for (HashMap<String, Object> map : fragments) {
	            Fragment frag = (Fragment) map.get("Fragment");
	            if (frag instanceof StationFragment) {
	                ((StationFragment) frag).sendPrivateInit(msg_id, payload);
	            }
	        }
    	}

    }

	
	@SuppressLint("Override")
	@SuppressWarnings("deprecation")
	@Override	
	public void startVUMeterAnimation() {
		// Does nothing while the meter runs. Otherwise it posts a start of the vumeter animation,
		// which hides the loading spinner, and starts the play notification service.
		if (imBuffer != null) {
			if (!mVumeterRunning){
			    imBuffer.post(new Runnable() {
		
				public void run () {
					imBuffer.setVisibility(View.VISIBLE);
					imBuffer.setBackgroundResource(R.drawable.vumeter);
					mVuMeterAnimation = (AnimationDrawable) imBuffer
					.getBackground();
					mVuMeterAnimation.start();
					mVumeterRunning = true;
					if (loadingRadio != null) {
						loadingRadio.setVisibility(View.GONE);
					}
				  }
			   });

				startPlayNotificationService();
		  }
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void stopVUMeterAnimation() {

		// The running flag is cleared inside the posted task, on the UI thread, together with
		// hiding the view.
		if (imBuffer != null) {
			imBuffer.post(new Runnable() {
				public void run () {
					imBuffer.setVisibility(View.GONE);
					mVumeterRunning = false;
					if (mVuMeterAnimation != null) {
						mVuMeterAnimation.stop();
					}
				}
			});

		}
	}

	/**
	 * Only logs the selected page.
	 */
	private static class PageListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			Log.i(LOG_TAG, "page selected " + position);
		}
	}
		
	/**
	 * Reads the same list object as fragments, so page swaps show after notifyDataSetChanged.
	 */
	class FragmentsAdapter extends FragmentPagerAdapter {

			private List<HashMap<String, Object>> mFragments;			
			
			@SuppressWarnings("unused")
			public FragmentsAdapter(FragmentManager fm,List<HashMap<String, Object>> fragments){
			 super(fm);
			 this.mFragments=fragments;			 
			 }
			
			@Override
			public int getItemPosition(Object object) {
			    return POSITION_NONE;
			}	
			
			@Override
			public Fragment getItem(int position) {
				String title=(String)mFragments.get(position).get("Title");									
				Fragment f=(Fragment)mFragments.get(position).get("Fragment");		
				String code=(String)mFragments.get(position).get("code");
				String cat = (String)mFragments.get(position).get("category");
				if (f instanceof VertChannelsFragment){
									
					
					Bundle args=new Bundle();
					// feed_number is the page index at the time of creation, which can change
					// after a swap.
					args.putInt("feed_number", position);
					args.putString("feed_code",code);
					args.putString("feed_category",cat.toLowerCase());
					args.putString("feed_name",title);
					args.putInt("layout_view",R.layout.fragment_feed_lib);
					args.putString("int_id", getString(R.string.int_unit_id));
					
					 if (mFragments.get(position).containsKey("FeedBundle")) {
						 Bundle feed_bundle=(Bundle) mFragments.get(position).get("FeedBundle");
						 args.putBundle("FeedBundle", feed_bundle);
					 }
					 
					f.setArguments(args);
					channelsMap.put(cat.toLowerCase(),(VertChannelsFragment)f);
					Settings.setChannelHandler(cat.toLowerCase(), ((VertChannelsFragment)f).getHandler());
				}else {
					Bundle args=new Bundle();
					args.putString("Title", title);
					args.putString("code",code);
					args.putString("category", cat);
					args.putString("country_name", (String)mFragments.get(position).get("country_name"));
					args.putString("station_name", (String)mFragments.get(position).get("station_name"));
					args.putString("station_url", (String)mFragments.get(position).get("station_url"));
					args.putString("station_br", (String)mFragments.get(position).get("station_br"));
					if (mFragments.get(position).containsKey("on_chat_message")){
						args.putString("chat_message", (String)mFragments.get(position).get("on_chat_message"));
					}
					if (mFragments.get(position).containsKey("chat_media")){
						 args.putSerializable("chat_media", (Serializable)mFragments.get(position).get("chat_media"));
					}					
			        
					f.setArguments(args);
				}								
				return f;
			}
			@Override
			public long getItemId(int position) {
				String cat = (String)mFragments.get(position).get("category");
				return Math.abs(cat.hashCode());
			}
			@Override
			public CharSequence getPageTitle(int position) {
			
				// Feed pages all show the newspapers label, since addFeedFragment gives each the
				// same title.
				return (CharSequence)mFragments.get(position).get("Title");
			}
			@Override
			public int getCount() {
				return mFragments.size();
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
					Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
					return createdFragment;
			}
			
		}
		/**
		 * Handler for messages sent by the feed manager; forwards them to the
		 * fragment of the matching category, or adds a feed fragment for it.
		 */
		 public final Handler msgFeedHandler = new Handler() {
	
				// Created while the activity is constructed on the main thread, so its messages
				// run on the main looper.
				@Override
				public void handleMessage (Message msg) {
	
	
					int msg_id = msg.getData().getInt("MSG_ID");
					Bundle playload=msg.getData().getBundle("PAYLOAD");
					switch(msg_id) {
					   case 202:
					   case 203:
					   case 503:
					   case 504:
					   case 505:
					   case 701:
						    // These ids target one category: they go to that page's handler with
						    // MSG_ID set. When no page handler exists, a feed entry is added
						    // instead. For 202 with category "Sport" and no "sport" page, a new
						    // entry joins mFeedFragments, and enters the pager only if no feed
						    // entry existed yet.
						    String cat = (String) msg.getData().getString("category");
						    Handler currentHandler = getFragmentHandler(cat);
						    // Comparing with msgHandler keeps a message from being sent back into
						    // this activity's own handler.
						    if ((currentHandler != null)&&(currentHandler!=msgHandler)) {
									Message fr_msg = currentHandler.obtainMessage();
									Bundle b = new Bundle();
									b.putAll(msg.getData());
									b.putInt("MSG_ID", msg_id);
									fr_msg.setData(b);
									currentHandler.sendMessage(fr_msg);
						    } else if (fragments != null){


								addFeedFragment(cat,null);
						    }
						    break;
					   case 306:
					   // Player-related feed codes go to the radio and station pages with their
					   // PAYLOAD.
					   case 308:
					       forwardMessageToFragment(msg_id, playload);
					       break;
					   case 515:
					   case 516:
					   case 518:
					       // These ids go to every registered feed page together with the whole
					       // message bundle.
					       sendBroadcastFragmentsMessage(msg_id,msg.getData());
						   break;
					   default:
						   break;
				    
					}
		      }
			};
			/**
			 * Handler for internal messages of this activity and the player;
			 * unknown messages are forwarded to the station fragments.
			 */

			 Handler msgHandler = new Handler() {
			
				 // Also runs on the main looper, so view changes in the branches below happen
				 // directly.
				 @Override
				 public void handleMessage (Message msg) {

				   int msg_id = msg.getData().getInt("MSG_ID");
				   Bundle payload=msg.getData().getBundle("PAYLOAD");
				   switch(msg_id) {
				   case 90:
		        	   // Code 90 comes from the play button.
		        	   toggleStation();
		        	   break;
				   case 100:
					   // Playback started: the title is shown, the spinner hidden, the stop icon
					   // set and the meter started.
					   if(getPlayer() != null){
				        setStationTitle(getPlayer().getCurrentTitle());
					   }	
					   if (loadingRadio != null) {
							loadingRadio.setVisibility(View.GONE);
					   }
					   updatePlayButton(R.drawable.ic_action_playback_stop_white);      
					   startVUMeterAnimation();

				    break;
				   case 101:
				        updatePlayButton(R.drawable.ic_action_playback_play_white);
				        if (loadingRadio != null) {
				        	loadingRadio.setVisibility(View.GONE);
				        }
				        if (imBuffer != null) {
								imBuffer.setVisibility(View.GONE);
					    }
					    stopVUMeterAnimation();
				        break;
				   // These ids share one reset of the controls: play icon, spinner and buffer
				   // image hidden, meter stopped.
				   case 102:
				   case 103:
				   case 200:
				        updatePlayButton(R.drawable.ic_action_playback_play_white);
				        if (loadingRadio != null) {
				        	loadingRadio.setVisibility(View.GONE);
				        }
				        if (imBuffer != null) {
								imBuffer.setVisibility(View.GONE);
					    }
					    stopVUMeterAnimation();
				        break;
				   case 104:
				        // Same reset as above, but the buffer image is hidden only through
				        // stopVUMeterAnimation.
				        updatePlayButton(R.drawable.ic_action_playback_play_white);
				        if (loadingRadio != null) {
				        	loadingRadio.setVisibility(View.GONE);
				        }
					    stopVUMeterAnimation();
				        break;
		           case 106:
					    if (loadingRadio != null) {
							loadingRadio.setVisibility(View.GONE);
					    }
						updatePlayButton(R.drawable.ic_action_playback_stop_white);
						break;
		           case 109:
		        	   // Connecting: the spinner is shown and the stop icon set so the stream can
		        	   // be cancelled while it loads.
		        	   if (getPlayer() != null) {
							setStationTitle(getPlayer().getCurrentTitle());
							if (loadingRadio != null)
							{
							 loadingRadio.setVisibility(View.VISIBLE);
							}
							updatePlayButton(R.drawable.ic_action_playback_stop_white);
							setStationLogo(getPlayer().getCurrentStationLogo());
						}
		        	   break;
		           case 110:
		        	   if (loadingRadio != null) {
							loadingRadio.setVisibility(View.GONE);
					   }

					   // Acts only when the meter is not running: a playing stream starts it with
					   // the stop icon, otherwise the play icon is set.
					   if (!mVumeterRunning) {
						   if(getPlayer() != null
						   && getPlayer().isPlaying()) {
							updatePlayButton(R.drawable.ic_action_playback_stop_white);
							startVUMeterAnimation();

						   }else{
							updatePlayButton(R.drawable.ic_action_playback_play_white);
						   }
					   }
		        	   
		        	   break;
		           case 111:
				       updatePlayButton(R.drawable.ic_action_playback_play_white);
		        	   if (loadingRadio != null) {
						    loadingRadio.setVisibility(View.GONE);
		               }
				        break;
		           case 112:
 				   updatePlayButton(R.drawable.ic_action_playback_play_white);
					if (loadingRadio != null) {
						loadingRadio.setVisibility(View.GONE);
					}

					if (imBuffer != null) {
						imBuffer.setVisibility(View.GONE);
					}
				   // Besides the reset, the user is told the connection failed.
				   Utils.showInfo(FragmentsController.this,getString(R.string.connection_failed));
  		           break;
		           case 210:		   
						if (loadingRadio != null) {
							loadingRadio.setVisibility(View.GONE);
						}

						if (getPlayer() != null) {
							String streamTile = getPlayer().getMetaStreamTitle();
							String title = getPlayer().getCurrentTitle();
					        // Stream metadata is appended to the station name: "Radio One" and
					        // "Song" give "Radio One - Song". A stream URL ending in ".jpg" or
					        // ".png" (case-sensitive) becomes the logo.
					        setStationTitle(title+" - "+streamTile);
					        String streamUrl = getPlayer().getMetaStreamUrl();
					        if (streamUrl.endsWith(".jpg")||streamUrl.endsWith(".png")){
					    	   setStationLogo(streamUrl);
					        }
						}

					break;
				   case 304:
					   doDbUpdate();
					   break;
				   case 305:
					   // 511 is only queued, so loadNotificationFeed runs after the pages below
					   // are built. The fragments check makes repeated 305 messages build the
					   // pages only once.
					   sendPrivateMessage(511);
					   if (   (fragments == null)
						   || fragments.isEmpty()) {
						 
						   createFragments();
						   checkMediaUpdate();
					   }
					   break;
				   case 307:
					   loadAds();
					   loadAdsInt();
					   break;
				   case 310:
					   doDbUpdateBeforeLoad();
					   break;
				   case 311:
					    // Re-enters the 305 path, which builds the pages only when none exist.
					    sendPrivateMessage(305);
					    break;
				   case 511:
					    loadNotificationFeed();
					    break;
				   case 902:
					    break;
	  	           case 1000:
	  	    	    forwardGCM(msg.getData());
	  	    	    break;
	  	           case 1002:
	  	    	    showUserNotificationBox();
	  	    	    break;
	  	           case 1003:
	  	    	    showRewardInvitationBox();
	  	    	    break;    	    	    	    
	  	           case 1004:
	  	    	   showUpdateAvailableDialog();
	  	           break; 
		           case 1600:
			        finish();
			        break;	   
           default : 
              // Unknown ids go to the radio and station pages with their PAYLOAD.
              forwardMessageToFragment(msg_id,payload);
              break;
	}
  } 
};
		
}
