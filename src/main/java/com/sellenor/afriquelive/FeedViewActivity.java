/*
 * Shows one news article inside this activity. onCreate reads the article fields from saved state
 * or from the launching intent. Short articles open straight in a custom tab. Longer ones post
 * message 2 to msgHandler, which runs FeedLoaderWorkerThread on an executor. That worker sends
 * analytics, rewrites the description in prepareFeed, and then calls loadFeed and loadAds on the
 * UI thread to render an HTML page into the WebView. msgHandler is the hub that ties this
 * together: integer codes schedule the header image, the comments fragment, interstitial ads and
 * opening the article link. The static instance lets other components reach the live activity
 * through notifyRoom.
 */
package com.sellenor.afriquelive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.StarterActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.interfaces.OnImageViewUpdatedListener;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.CustomTabs;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.DateParser;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ocpsoft.pretty.time.PrettyTime;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.safety.Whitelist;

/**
 * Uses mCode, mCommentsFragment and openMessageDialog, which this class does not declare and so
 * inherits. It also overrides the handleMessage and getMsgHandler hooks so that messages from
 * BaseActivity land in msgHandler.
 */
public class FeedViewActivity extends BaseActivity  {
	private static final String TAG = FeedViewActivity.class.getName();
	/**
	 * Set in onCreate and cleared in onDestroy, so it holds the most recently created activity or
	 * null.
	 */
	static FeedViewActivity instance = null;
	/**
	 * Static, but reassigned on every onCreate. loadAdsInt reads it to decide whether an
	 * interstitial is due and to reset that counter.
	 */
	private static Settings mSettings = null;
	Toolbar toolbar;
	FloatingActionButton mAddButton;
	View mSpacer, mHeaderView,mainView;
	TextView mRelatedComments, tvTitle, tvPubdate, tvSource;
	MyFeedDao mFeedDao;
	private WebView mFeedWebView;
	private WebViewClient client;
	private Activity mContext;
	ImageLoader imageLoader;
	ImageView mImageViewHeader;
	private InterstitialAd interstitialAd;
	PrettyTime ptime;
	AdView adView;
	final String mimeType = "text/html";
	/**
	 * -1 means no database row is known. In that case sendAnalytics skips markAsRead and
	 * onSaveInstanceState omits the "id" key.
	 */
	private long mId = -1;
	/**
	 * These defaults are overwritten in onCreate by bundle values, which can be null when a key is
	 * absent.
	 */
	private String mTitle = "title";
	private String mMaintitle = "maintitle";
	private String mPubdate = "pubdate";
	private String mLink = "link";
	private String mCountryName = "country_name";
	private String mImage = "";
	private String mCategory = "category";
	private String mDescription = "description";
	private String mEncoding = "utf-8";
	private String mMedia = "media";
	/**
	 * Passed to the image loader together with the link and title when the header image is
	 * fetched.
	 */
	private String mSeek = "0";
	/**
	 * Filled by prepareFeed with an audio or video block and inserted by loadFeed above the
	 * description. It starts empty so the page renders without media.
	 */
	private String mMediaContent = "";
	/**
	 * A pre-decoded header image from the intent. When set, loadFeedImage uses it instead of
	 * loading one.
	 */
	private Bitmap mImageBitmap = null;
	private int mPosition = 0;
	/**
	 * When true, onBackPressed relaunches the launcher only if neither FragmentsController nor the
	 * launcher activity has a live instance.
	 */
	private boolean mDieOnDestroy = false;
	/**
	 * When true, the article is not marked as read in the database.
	 */
	private boolean mFromNotification = false;
	/**
	 * When true, an interstitial is forced 10 s after the page loads (message 12). When false, a
	 * settings-gated one is tried at 4 s (message 10).
	 */
	private boolean mShowIntAds = false;
	boolean isYoutubeVideo = false, isVisible = false;
	/**
	 * Short articles are shown in a custom tab on API 15+ instead of the WebView, and onRestart
	 * closes the activity when the user comes back.
	 */
	boolean isShortArticle = false;
	private String mName = null;
	String youtube_video_url = null;
	/**
	 * A cached thread pool used by message 2 to run FeedLoaderWorkerThread off the UI thread.
	 */
	ExecutorService mExecutor;
	FeedManager mFman;
	
	/**
	 * The image loader reports whether it found an image. When none was found, the header is asked
	 * to lay itself out again so its size reflects the missing image.
	 */
	OnImageViewUpdatedListener onFeedImageUpdated = new OnImageViewUpdatedListener() {
		@Override
		public void onUpdate(boolean found) {
			if (!found && mHeaderView != null) {
				mHeaderView.requestLayout();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_feed_view);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		mContext = this;
		mHeaderView = findViewById(R.id.header);
		mainView = findViewById(R.id.MainLinearLayout);
		mSpacer = findViewById(R.id.spacer);
		instance = this;

		mFeedDao = new MyFeedDao(this);
		// A non-null bundle means the activity is being recreated. Its fields are read back under
		// the same keys that onSaveInstanceState writes.
		if (icicle != null) {
			mTitle = icicle.getString("title");
			mCategory = icicle.getString("category");
			mMaintitle = icicle.getString("maintitle");
			mPubdate = icicle.getString("pubdate");
			mLink = icicle.getString("link");
			mCode = icicle.getString("code");
			mCountryName = icicle.getString("country_name");
			mDescription = icicle.getString("description");
			mEncoding = icicle.getString("encoding");
			mImage = icicle.getString("image");
			mMedia = icicle.getString("media");
			mName = icicle.getString("name");
			mPosition = icicle.getInt("position");
			mSeek = icicle.getString("seek");
			if (icicle.containsKey("id")) {
				// The id travels as a string and is parsed here. A non-numeric value throws
				// NumberFormatException.
				mId = Long.parseLong(icicle.getString("id"));
			}
			if (mMedia != null) mMedia = mMedia.trim();
			if (icicle.containsKey("bitmap")) {
				// The image bytes come from the launching intent's "bitmap" extra and are decoded
				// into a Bitmap for loadFeedImage.
				byte[] byteArray = getIntent().getByteArrayExtra("bitmap");
				mImageBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			}
			if (icicle.containsKey("DieOnDestroy")) {
				mDieOnDestroy = icicle.getBoolean("DieOnDestroy");
			}
			if (icicle.containsKey("fromNotification")) {
				mFromNotification = icicle.getBoolean("fromNotification");
			}
			if (icicle.containsKey("withIntAds")) {
				mShowIntAds = icicle.getBoolean("withIntAds");
			}
		} else {
			Bundle extras = getIntent().getExtras();
			// With no extras there is nothing to display. The method goes back, which may relaunch
			// the launcher, and returns before any other setup.
			if (extras == null) {
				onBackPressed();
				return;
			} else {
				mTitle = extras.getString("title");
				mCategory = extras.getString("category");
				mMaintitle = extras.getString("maintitle");
				mPubdate = extras.getString("pubdate");
				mLink = extras.getString("link");
				mCode = extras.getString("code");
				mCountryName = extras.getString("country_name");
				mMedia = extras.getString("media");
				mImage = extras.getString("image");
				mName = extras.getString("name");
				mSeek = extras.getString("seek");
				if (extras.containsKey("id")) {
					// Same string-to-long conversion as in the restore branch.
					mId = Long.parseLong(extras.getString("id"));
				}
				if (extras.containsKey("bitmap")) {
					byte[] byteArray = getIntent().getByteArrayExtra("bitmap");
					mImageBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				}
				if (extras.containsKey("DieOnDestroy")) {
					mDieOnDestroy = extras.getBoolean("DieOnDestroy");
				}

				mPosition = extras.getInt("position");
				if (mMedia != null) mMedia = mMedia.trim();
				mDescription = extras.getString("description");
				mEncoding = extras.getString("encoding");
				if (extras.containsKey("fromNotification")) {
					mFromNotification = extras.getBoolean("fromNotification");
				}
				if (extras.containsKey("withIntAds")) {
					mShowIntAds = extras.getBoolean("withIntAds");
				}
			}
		}
		// When no country name arrived, it is derived from the country code and saved as the last
		// selected country.
		if (mCountryName == null) {
			mCountryName = Utils.getCountryNameFromCode(this, mCode);
			Settings.getInstance(this).saveLastSelectedCountryName(mCountryName);
		}
		if (mSpacer != null) {
			// A null image or the "NONE" marker shows the spacer view instead of leaving room for
			// a header image.
			if (mImage == null || mImage.equals("NONE")) {
				mSpacer.setVisibility(View.VISIBLE);
			}
		}
		// Both titles are needed to build the page header, so a missing one sends the user back.
		if (mTitle == null || mMaintitle == null) {
			onBackPressed();
		}
		// An article counts as short when it carries the direct-content marker or its description
		// is under 90 characters. For example, a 60-character description is short and takes the
		// custom-tab path below.
		if (mDescription != null && (mDescription.contains("<!--direct_content-->") || mDescription.length() < 90)) {
			isShortArticle = true;
		}
		mExecutor = Executors.newCachedThreadPool();
		// Repairs entity debris in titles: "A &; B" becomes "A & B", and every "amp;;" is removed.
		if (mTitle != null) mTitle = mTitle.replace("&;", "&").replace("amp;;", "");
		imageLoader = new ImageLoader(this);
		imageLoader.setScaleImages(true);
		mSettings = Settings.getInstance(this);
		mFman = new FeedManager(this);
		ptime = new PrettyTime();
		Log.d(TAG, " ******** settings loaded ************");
		mImageViewHeader = (ImageView) findViewById(R.id.image_header);
		mAddButton = (FloatingActionButton) findViewById(R.id.addMessageButton);
		mRelatedComments = (TextView) findViewById(R.id.RelatedComments);

		if (!mShowIntAds) {
			// Message 10 calls loadAdsInt(false) after 4 s, which shows an interstitial only if
			// the settings say one is due.
			msgHandler.sendEmptyMessageAtTime(10, SystemClock.uptimeMillis() + 4000L);
		}
		
		// The native title, date and source views are hidden because the same values are rendered
		// in the WebView header.
		tvTitle = (TextView) findViewById(R.id.feed_title);tvTitle.setVisibility(View.GONE);
		tvTitle.setText(mTitle);
		tvPubdate = (TextView) findViewById(R.id.feed_pubdate);
		// Converts the publication date to relative text with PrettyTime. If parsing fails, the
		// raw string is kept, and null becomes "". mPubdate is then replaced, so loadFeed and the
		// saved state see this converted text.
		Date odate = null;
		if(mPubdate != null)
			 odate = DateParser.parseDate(mPubdate);
		String newtime = mPubdate;
		if (odate != null) {
		 newtime = ptime.format(odate);
		}
		if (newtime == null) {
			newtime  = "";
		}
		mPubdate = newtime;
		tvPubdate.setText(newtime);tvPubdate.setVisibility(View.GONE);
		tvSource = (TextView) findViewById(R.id.feed_source);tvSource.setText(mMaintitle);tvSource.setVisibility(View.GONE);
		// On API 15+ a short article hides the main layout and opens the link in a custom tab. The
		// worker is then run synchronously on the UI thread through run(), not the executor, so
		// analytics, read marking and page preparation still happen. Every other case posts
		// message 2, which runs the worker on mExecutor.
		if (Build.VERSION.SDK_INT >= 15 && isShortArticle) {
			if(mainView != null)mainView.setVisibility(View.GONE);
			CustomTabs.openTab(mContext, mLink);  
			FeedLoaderWorkerThread worker = new FeedLoaderWorkerThread();
			worker.run();
		} else {
			msgHandler.sendEmptyMessage(2);
		}

	}

	/**
	 * Returns null before any activity is created or after onDestroy.
	 */
	public static FeedViewActivity getInstance() {
		return instance;
	}

	/**
	 * Runs through message 13, which loadFeed posts 3 s after rendering. It shows the add button,
	 * which opens the message dialog with the title as topic, and adds a CommentsFragment keyed by
	 * country code and title. An IllegalStateException from the transaction, for example after
	 * state is saved, is swallowed and no fragment is added.
	 */
	private void loadCommentViews() {
		if (mAddButton != null) {
			mAddButton.setVisibility(View.VISIBLE);
			mAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openMessageDialog(mTitle, null);
				}
			});
		}
		if (mRelatedComments != null) {
			mRelatedComments.setVisibility(View.VISIBLE);
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Bundle b = new Bundle();
		b.putString("code", mCode);
		b.putString("topic", mTitle);
		try {
			mCommentsFragment = CommentsFragment.newInstance(R.string.comments, R.drawable.ic_action_dialog, b);
			ft.add(R.id.profil_container, mCommentsFragment);
			ft.commit();
		} catch (IllegalStateException ise) {
		}
	}

	/**
	 * Ignores rooms other than this article's title. The payload is wrapped under "PAYLOAD" in
	 * message 1000 so the reload runs on msgHandler's thread. The handler then checks the
	 * payload's "ROOM" value against the title a second time.
	 */
	public void notifyRoom(String room, Bundle b) {
		if (room == null || !room.equals(mTitle)) return;
		Handler msgHandler = getMsgHandler();
		Message msg = msgHandler.obtainMessage();
		Bundle local_b = new Bundle();
		msg.what = 1000;
		local_b.putInt("MSG_ID", 1000);
		local_b.putBundle("PAYLOAD", b);
		msg.setData(local_b);
		msgHandler.sendMessage(msg);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.feed_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, handled or not, returns false after dispatch.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_share:
			share();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void setTitle(CharSequence title) {

		// Prefixes the title with "> ". It also styles the platform action bar title view with the
		// asset font, size 19 and white, but only when that view is found.
		super.setTitle("> " + title);
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Light.ttf");
		if (actionBarTitleView != null) {

			actionBarTitleView.setTypeface(tf);
			actionBarTitleView.setTextSize(19);
			actionBarTitleView.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	private void share() {
		Utils.share(mContext, mTitle, mLink);
	}

	/**
	 * Strips every tag with an empty Jsoup whitelist and escapes the remaining text, so "<b>A &
	 * B</b>" becomes "A &amp; B". Null becomes "".
	 */
	private static String escapeText(String s) {
		return s == null ? "" : Jsoup.clean(s, Whitelist.none());
	}

	/**
	 * HTML-encodes values placed inside double-quoted attributes, so a quote in a link becomes
	 * &quot;. Null becomes "".
	 */
	private static String escapeAttr(String s) {
		return s == null ? "" : TextUtils.htmlEncode(s);
	}

	/**
	 * Extends Jsoup's relaxed whitelist with iframe, video, audio, source and center and their
	 * playback attributes. The src attribute of those media tags must use http or https; other
	 * protocols are removed by the cleaner.
	 */
	private static String cleanDescription(String html) {
		Whitelist whitelist = Whitelist.relaxed()
				.addTags("iframe", "video", "audio", "source", "center")
				.addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
				.addAttributes("video", "src", "width", "height", "controls", "poster", "preload")
				.addAttributes("audio", "src", "controls", "preload")
				.addAttributes("source", "src", "type")
				.addProtocols("iframe", "src", "http", "https")
				.addProtocols("video", "src", "http", "https")
				.addProtocols("audio", "src", "http", "https")
				.addProtocols("source", "src", "http", "https");
		return Jsoup.clean(html, whitelist);
	}

	private void loadFeedImage() {
		// The SHA-1 of the link serves as the view tag. The header is hidden only when both the
		// image and the tag are null. A pre-decoded bitmap takes precedence; otherwise the view is
		// tagged before the loader fetches the image for the article asynchronously.
		String tag = Utils.getSHA1(mLink); 
		if (mImage == null && tag == null) {
			mImageViewHeader.setVisibility(View.GONE);
		} else if (mImageBitmap != null) {
			mImageViewHeader.setImageBitmap(mImageBitmap);
		} else {
			mImageViewHeader.setTag(tag);
			imageLoader.DisplayImageFromActicle(mLink, mTitle, mImageViewHeader, mSeek, onFeedImageUpdated);
		}
	}

	private void loadAds() {
		// The show_ads boolean resource turns every ad path in this class on or off. This banner
		// is loaded from doPostProcessing after the page renders.
		boolean showAds = getResources().getBoolean(R.bool.show_ads);
		if (showAds) {
			adView = (AdView) findViewById(R.id.adView);
			if (adView != null) {
				// Create an ad request; the listed test devices get test ads.
				AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
						.addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
						.addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
						.addTestDevice("292D1A43DB6317064CF1B676F135657B")
						.build();
				// Start loading the ad in the background.
				adView.loadAd(adRequest);
				adView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * With force false, an interstitial is requested only when the settings report one is due.
	 * With force true, that check is bypassed and the settings counter is reset. The ad shows as
	 * soon as onAdLoaded fires; load failures and request exceptions are ignored.
	 */
	public void loadAdsInt(boolean force) {
		boolean showAds = getResources().getBoolean(R.bool.show_ads);
		if (showAds) {
			if (mSettings.shouldShowNewsInterstitialAds() || force) {
				if (force) {
					mSettings.resetShowNewsInterstitialAds();
				}
				String ID = getString(R.string.int_unit_id);
				interstitialAd = new InterstitialAd(this);
				interstitialAd.setAdUnitId(ID);
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						Log.d(TAG, "onAdLoaded");
						if (interstitialAd.isLoaded()) {
							interstitialAd.show();
						} else {
							Log.d(TAG, "Interstitial ad was not ready to be shown.");
						}
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
					}

				});
				try {
					AdRequest adRequest_int = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
							.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
							.addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
							.addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
							.addTestDevice("292D1A43DB6317064CF1B676F135657B")
							.build();
					// Start loading the ad in the background.

					interstitialAd.loadAd(adRequest_int);
				} catch (Exception e) {

				}

			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves every field onCreate restores. The id is written only when known, so a restore
		// without it leaves mId at -1.
		super.onSaveInstanceState(outState);
		outState.putString("title", mTitle);
		outState.putString("category", mCategory);
		outState.putString("maintitle", mMaintitle);
		outState.putString("pubdate", mPubdate);
		outState.putString("link", mLink);
		outState.putString("code", mCode);
		outState.putString("country_name", mCountryName);
		outState.putString("description", mDescription);
		outState.putString("encoding", mEncoding);
		outState.putString("image", mImage);
		outState.putString("media", mMedia);
		outState.putString("name", mName);
		outState.putInt("position", mPosition);
		outState.putString("seek", mSeek);
		if (mId != -1) {
			outState.putString("id", String.valueOf(mId));
		}
		outState.putBoolean("DieOnDestroy", mDieOnDestroy);
		outState.putBoolean("fromNotification", mFromNotification);
		outState.putBoolean("withIntAds", mShowIntAds);
	}

	@Override
	public void onPause() {
		// Drops all pending messages, including delayed ads (10, 12) and the comments load (13).
		// These are not posted again on resume.
		msgHandler.removeCallbacksAndMessages(null);

		// Pause the AdView.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resume the AdView.
		if (adView != null) {
			adView.resume();
		}

	}

	@Override
	public void onRestart() {
		super.onRestart();
		// For a short article, returning from the custom tab restarts this activity, which then
		// closes itself.
		if (isShortArticle) {
			onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		msgHandler.removeCallbacksAndMessages(null);

		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
		// Clears the static reference so getInstance stops returning a destroyed activity.
		instance = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			// Calls WebView.onPause through reflection. Any failure is ignored, including the
			// NullPointerException raised when loadFeed never created the WebView.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
					.invoke(mFeedWebView, (Object[]) null);
		} catch (ClassNotFoundException cnfe) {
		} catch (NoSuchMethodException nsme) {
		} catch (InvocationTargetException ite) {
		} catch (IllegalAccessException ie) {
		} catch (NullPointerException e) {
		}
		// Relaunches the launcher class unless mDieOnDestroy is set and a FragmentsController or
		// launcher instance still exists. Code, country name, category and the onFeedNotification
		// flag go in as extras and again through a bundle. A missing activity is ignored, and
		// finish() runs in every case.
		if (!mDieOnDestroy || (FragmentsController.getInstance() == null && StarterActivity.getLauncheActivity() == null)) {
			Bundle b = new Bundle();
			Intent intent = new Intent();
			intent.setClass(this, StarterActivity.getLauncherClass());
			intent.putExtra("code", mCode);
			if (mCountryName != null) {
				intent.putExtra("country_name", mCountryName);
				b.putString("country_name", mCountryName);
			}
				
			intent.putExtra("onFeedNotification", true);
			intent.putExtra("category", mCategory);
				
			b.putString("code", mCode);
			b.putBoolean("onFeedNotification", true);
			b.putString("category", mCategory);
			intent.putExtras(b);
			try {
			startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				
			}
		}
		finish();
	}

	@SuppressLint("NewApi")
	private void loadFeed() {
		Display display = getWindowManager().getDefaultDisplay();
		display.getWidth();

		Log.d(TAG, " ******** START loadFeed ************");
		Log.d(TAG, "loadFeed: " + mTitle);
		if (mPubdate == null) {
			mPubdate = "";
		}
		// A parseable date is reformatted with the English pattern "EEE dd.MM.yyyy HH:mm:ss". Text
		// that does not parse is left as it is.
		if (!mPubdate.equals("")) {
			Date odate = DateParser.parseDate(mPubdate);
			SimpleDateFormat sdfDateTime = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);

			if (odate != null) {
				mPubdate = sdfDateTime.format(odate);
			}
		}

		// Declares mEncoding in the prolog. The WebView load itself always uses utf-8.
		String xml_head = "<?xml version=\"1.0\" encoding=\"" + mEncoding + "\" ?>";
		client = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.equals("http://comment/")) {
					msgHandler.sendEmptyMessage(6);
				}
				if (url.equals("http://invite/")) {
					sendInvitationActivity();
				} else if (!url.equals(mLink)) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException anfe) {
					}
				} else {
					msgHandler.sendEmptyMessage(1);
				}
				return true;
			}
		};

		// Converts the ARGB color to CSS hex. For example, 0xFF3366CC gives "#ff3366cc", which is
		// 9 characters, and substring(3) drops "#ff" to leave "#3366cc". Colors whose alpha is
		// below 0x10 produce shorter strings and are left unchanged.
		String linkWebColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.priorityColor));
		if (linkWebColor.length() == 9) {
			linkWebColor = "#" + linkWebColor.substring(3);
		}

		String boxWebColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.text_color_3));
		if (boxWebColor.length() == 9) {
			boxWebColor = "#" + boxWebColor.substring(3);
		}

		final String box_new_ui = "<br><br><br>" + "<div class=\"content\"><a " + "class=\"box\" " + "href=\"" + escapeAttr(mLink)
				+ "\" target=\"_blank\">" + getString(R.string.open_page) + "</a></div>";
		// The page has an escaped source and date band, a linked escaped title, the media block
		// and the cleaned description. It also has an empty "ads" div that the appendText script
		// can fill, plus invite and open-page buttons. Every "width" in the description becomes
		// "max-width", so width="600" turns into max-width="600". The Twitter widgets script is
		// included to render tweet embeds.
		String body = "<html><head><meta name=\"viewport\" content=\"width=device-width,user-scalable=no,initial-scale=1\" /><style type=\"text/css\">@font-face {font-family: \"myFont\"; src:url('file:///android_asset/fonts/Regular.ttf')}@font-face {font-family: \"myFontBold\"; src:url('file:///android_asset/fonts/Regular.ttf')}.note {font-size: 9px;font-weight:normal;}body{margin: 0; text-align:justify; font-family:myFont; font-size:18px; color: #4b4b4b; padding: 0;}hr{height:1px; dashed:#000;border: 0;background: #63C;background-image: -webkit-linear-gradient(left, #f6f6f6, #707070, #f6f6f6);}a:link {color: "
				+ linkWebColor + ";text-decoration: none;}a:visited {color: #f18184;text-decoration: none;}a:active {color: #ababab;text-decoration: none;}a:hover {color: #ababab;text-decoration: none;}iframe {display: block; max-width:100%; margin-top:10px; margin-bottom:10px; margin-left: auto; margin-right: auto;}img {display: inline; max-width:100%; width:auto; height: auto; margin-top:10px; margin-bottom:10px;margin-left: auto; margin-right: auto;}p {margin: 5px 0px 5px 0px;}.title {display: block;clear: both;font-size: 18px;font-weight:bold;font-family: myFont;margin: 0;color: #5c5c5c;}.sub-title{display: block;clear: both;font-size: 11px; font-family:myFont;margin-bottom: 11px;color: #4b4b4b;}.sub-title-left{display: block;float:left;font-size: 13px; font-family:myFont;margin-bottom: 11px; margin-top: 10px; color: #4b4b4b; width: 70%; height:auto;}.sub-title-right{display: block;float: right; text-align: right;font-size: 11px; font-family:myFont;margin-bottom: 11px; margin-top: 10px; color: #4b4b4b;width: 30%; height:auto;}.img_main {display: block;margin-left: auto; margin-right: auto; max-width:100%; padding: 0 10px 10px 0;width: 98%;}.img_fav {margin-left: 0;margin-right: 5px; max-width:100%; padding: 0; vertical-align:middle; }.box{border-radius: 4px;-webkit-border-radius: 4px;display:box; white-space:nowrap;width: 100px;font-size: 14px; font-weight: normal; color: "
				+ boxWebColor
				+ "; padding:4px;font-family:myFont;text-align: center;  height: 20px; padding-top: 10px;padding-bottom: 10px;border: 1px solid "
				+ boxWebColor
				+ ";padding-left: 10px;padding-right: 10px;}.content{clear: both;text-align: center; height: 40px; width: 300px;margin-left: auto;margin-right: auto;display: block;max-width:100%;}.ads_content{clear: both;text-align: center;margin-left: auto;margin-right: auto;display: block;max-width:100%;}.box a { color: "
				+ boxWebColor
				+ "; font-weight: normal; }.box a:link { color: "
				+ boxWebColor
				+ "; }.box a:visited { color: #5c5c5c; }.box a:hover { color: #5c5c5c; }.box a:active { color: #5c5c5c; }a.box:link {color:#6f6f6f; font-family:myFontBold; font-weight: normal; }a.box:visited {color:#6f6f6f;}a.box:hover {color:#6f6f6f;}dl {font-size: 12px;margin-bottom:30px;}dt {float: left;font-size: 12px;display: block;color: #595959; background:#f2f2f2;padding:6px;width: 99%;}dd {float: left;margin-left:1px;margin-bottom:20px; padding:6px;display: block; background:#f5f5f5;width: 99%;}</style>"
				+ "<script type=\"text/javascript\" src=\"https://platform.twitter.com/widgets.js\"></script>"
				+ "<script type=\"text/javascript\">"
				+ "function appendText(extraStr) {"
				+ "document.getElementById(\"ads\").innerHTML = extraStr;"
				+ "}  "
				+ "</script></head><body> <span style=\"display: block;background:#f1f1f1;padding:10px;vertical-align: middle;min-height:35px;\"> <div class=\"sub-title-left\">"
				+ escapeText(mMaintitle)
				+ "</div>"
				+ "<div class=\"sub-title-right\">"
				+ escapeText(mPubdate)
				+ "</div>"
				+ "</span> <div style=\"display: block;padding:14px;max-width:100%;\"> <a href=\""
				+ escapeAttr(mLink)
				+ "\" target=\"_blank\"><div class=\"title\">"
				+ escapeText(mTitle)
				+ "</div>"
				+ "<br>"
				+ "</a>"
				+ (mMediaContent.equals("") ? "" : mMediaContent)
				+ "<div style=\"clear: both;max-width:100%;margin-left: auto; margin-right: auto;\">"
				+ mDescription.replace("width", "max-width")
				+ "</div>"
				+ "<div id=\"ads\"  class=\"ads_content\"> </div>" + "<br>"
				+ "<div  style=\"margin-left: auto;margin-right: auto; display: block; max-width:100%; width: 90%; clear:both;  margin-bottom:30px;\"><a href=\"http://invite/\" target=\"_blank\" style=\"color: "
				+ linkWebColor
				+ ";\">"
				+ "<div class=\"box\" style=\"text-align: center;float: left;\" >"
				+ getString(R.string.invite_friend)
				+ "</div></a><a href=\""
				+ escapeAttr(mLink)
				+ "\" target=\"_blank\"><div class=\"box\" style=\"text-align: center; float: right;\">"
				+ getString(R.string.open_page) + "</div></a></div>" + "<br>" + "</div> </body></html>";

		mFeedWebView = (WebView) findViewById(R.id.feedWebView);
		mFeedWebView.setWebViewClient(client);
		mFeedWebView.setWebChromeClient(new WebChromeClient());

		mFeedWebView.getSettings().setAllowFileAccess(true);
		mFeedWebView.setVerticalScrollBarEnabled(true);
		mFeedWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mFeedWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mFeedWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		WebSettings s1 = mFeedWebView.getSettings();
		// JavaScript must be on for the widgets script and appendText. Caching is off, so each
		// open renders fresh.
		s1.setJavaScriptEnabled(true);
		s1.setLoadWithOverviewMode(true);
		s1.setUseWideViewPort(true);
		s1.setSupportZoom(true);
		s1.setBuiltInZoomControls(true);
		s1.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		s1.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s1.setDomStorageEnabled(true);
		mFeedWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mFeedWebView.setScrollbarFadingEnabled(true);
		// enable web view plugins
		if (Build.VERSION.SDK_INT < 8) {
			mFeedWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		} else {
			mFeedWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		mFeedWebView.setBackgroundColor(Color.parseColor("#ffffff"));
		mFeedWebView.setHorizontalScrollBarEnabled(false);
		// The XML prolog and the body are loaded together as HTML with no base URL.
		mFeedWebView.loadDataWithBaseURL(null, xml_head + body, "text/html" , "utf-8", null);
		mFeedWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns true only for ACTION_MOVE, consuming drag events before the WebView
				// handles them. Taps and other actions pass through to links.
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
		Log.d(TAG, " ******** END loadFeed ************");
		// Message 13 adds the comments views 3 s after the page is loaded.
		msgHandler.sendEmptyMessageAtTime(13, SystemClock.uptimeMillis() + 3000L);
	}
	
	private void loadSellenorAsd() {
		
	}

	/**
	 * Runs on the executor thread, or on the UI thread in the short-article path. A null
	 * description becomes "...", and any other description is sanitized first. For video
	 * categories the description is replaced by an iframe, and a media URL produces audio or video
	 * markup in mMediaContent. It ends by notifying the category's channel handler.
	 */
	void prepareFeed() {
		Log.d(TAG, " ******** START prepareFeed ************");
		youtube_video_url = null;
		mDescription = mDescription == null ? "..." : cleanDescription(mDescription);

		if (mCategory != null && mDescription != null) {
			String videoId = "";
			if (mCategory.toLowerCase().contains("video")) {

				if (mDescription.contains("youtube")) {

					isYoutubeVideo = true;
					Document doc = Jsoup.parse(mDescription);
					Elements links = doc.select("a[href]");

					for (Element link : links) {
						String href = link.attr("abs:href");
						if (href.contains("http://www.youtube.com/watch?v")) {
							videoId = href.replace("http://www.youtube.com/watch?v=", "");
							int query = videoId.indexOf("&");
							if (query != -1) {
								videoId = videoId.split("&")[0];
								break;
							}
						}
					}
					if (videoId != null && !videoId.equals("")) {
						youtube_video_url = "http://www.youtube.com/embed/" + videoId;
						// An embedded video replaces the header image, so the image is cleared.
						mImage = "";
						mDescription = "<iframe class=\"youtube-mPlayer\" " + "style=\"border: 0; "
								+ "width: 100%; height: 385;padding:0px; margin:0px\" "
								+ "id=\"ytplayer\" " + "type=\"text/html\" " + "src=\""
								+ escapeAttr(youtube_video_url) + "?rel=0&fs=0\" "
								+ "frameborder=\"0\" allowfullscreen   controls=\"controls\" preload=\"metadata\" "
								+ "onclick=\"this.play()\">\n" + "</iframe>\n";
					}
				} else if (mLink.contains("youtube") && mLink.contains("youtube.com/watch?v")) {
					int query = -999;
					String linkVideoId = mLink.replace("https://www.", "")
					.replace("http://www.", "")
					.replace("youtube.com/watch?v=", "");
					if (linkVideoId != null)
						if (linkVideoId.contains("&")) {
						 query = linkVideoId.indexOf("&");
					}
					if (linkVideoId != null && !linkVideoId.equals("") && query != -1) {
						if (query != -999) {
							linkVideoId = linkVideoId.split("&")[0];
						} 
						youtube_video_url = "http://www.youtube.com/embed/" + linkVideoId; 
						mImage = "";
						mDescription = "<iframe class=\"youtube-mPlayer\" " + "style=\"border: 0; "
								+ "width: 100%; height: 385;padding:0px; margin:0px\" "
								+ "id=\"ytplayer\" " + "type=\"text/html\" " + "src=\""
								+ escapeAttr(youtube_video_url) + "?rel=0&fs=0\" "
								+ "frameborder=\"0\" allowfullscreen   controls=\"controls\" preload=\"metadata\" "
								+ "onclick=\"this.play()\">\n" + "</iframe>\n"; 
					}
					
				} else { //other video sources
					// Non-YouTube videos embed the first link's absolute href with "?fs=0"
					// appended. When there is no link, or only a relative one, the src is just
					// "?fs=0".
					Document doc = Jsoup.parse(mDescription);
					Elements links = doc.select("a[href]");
					String video_link = "";
					for (Element link : links) {
						video_link = link.attr("abs:href");
						break;
					}
					mDescription =
							"<iframe " +
							"style=\"border: 0; width: 100%; height: 300;padding:0px; margin:0px\" " +
							"id=\"ytplayer\" " +
							"type=\"text/html\" " +
							"src=\"" + escapeAttr(video_link) + "?fs=0\" " +
							"frameborder=\"0\" allowfullscreen   controls=\"controls\" preload=\"none\" " +
							"onclick=\"this.play()\">\n" +
							"</iframe>\n";
				}
			}
		}

		if (mMedia != null && !mMedia.equals("")) {
			// Only extensions listed in Config.MIME_MEDIA_TYPE produce media markup. The mapped
			// MIME type also decides the tag: types containing "video" use a 100%-by-320 video
			// element, and all others stay audio.
			String extension = Utils.getExtension(mMedia);
			if (extension != null && Config.MIME_MEDIA_TYPE.containsKey(extension)) {
				mMediaContent = "";
				String genre = "audio", size = "", type = "", poster = "", src_alt = "";
				type = Config.MIME_MEDIA_TYPE.get(extension);

				if (type.contains("video")) {
					genre = "video";
					size = " width=\"100%\" " + "height=\"320\" ";
					String posterAttr = " poster=\"" + mMedia.replace("." + extension, ".png\" ");

					// mp4 files also get webm and ogv alternates
					if (extension.equals("mp4")) {
						src_alt += "<source src=\"" + escapeAttr(mMedia.replace("." + extension, ".webm"))
								+ "\" " + "type=\"video/webm; codecs=\"vp8, vorbis\"\" >";
						src_alt += "<source src=\"" + escapeAttr(mMedia.replace("." + extension, ".ogv"))
								+ "\" " + "type=\"video/ogg; codecs=\"theora, vorbis\"\" >";
					}
					poster = "";
				}

				// Emits the element with the main source first and the alternates after it,
				// wrapped in center and followed by a line break.
				mMediaContent += "<center><" + genre + " id=\"" + genre + "\" " + poster + " "
						+ size + " controls=\"controls\" preload=\"none\" >";
				mMediaContent += "<source src=\"" + escapeAttr(mMedia) + "\" type=\"" + type + "\" >";
				mMediaContent += src_alt;
				mMediaContent += "</" + genre + "></center><br>";
			}
		}

		// loadFeed appends mDescription directly into the page, so it must not be null.
		if (mDescription == null) {
			mDescription = "";
		}

		// Tells the category's channel handler which item was opened, using MSG_ID 901 with the
		// feed name, title and position as a string. The message goes at the front of that
		// handler's queue.
		Handler currentHandler = Settings.getChannelHandler(mCategory);
		if (currentHandler != null) {
			Message msg = currentHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 901);
			b.putString("feed_name", mName);
			b.putString("title", mTitle);
			b.putString("feed_position", "" + mPosition);
			msg.setData(b);
			currentHandler.sendMessageAtFrontOfQueue(msg);
		}
		Log.d(TAG, " ******** END prepareFeed ************");
	}

	/**
	 * Asks the comments fragment, with message 703, to reload for the topic. It does nothing until
	 * loadCommentViews has created the fragment.
	 */
	public void reloadComments(String topic) {
		Bundle b = new Bundle();
		b.putString("code", mCode);
		b.putString("topic", topic);
		if (mCommentsFragment != null) {
			mCommentsFragment.sendMessage(703, b);
		}
	}

	@Override
	protected void handleMessage(int messageId, Bundle b) {
		// Dispatches synchronously on the caller's thread by invoking msgHandler.handleMessage
		// directly, not by queuing the message.
		Message msg = msgHandler.obtainMessage();
		msg.what = messageId;
		msg.setData(b);
		msgHandler.handleMessage(msg);
	}

	@Override
	protected Handler getMsgHandler() {
		return msgHandler;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * every case runs on the UI thread when queued. Delayed posts are dropped by onPause and
	 * onDestroy.
	 */
	final Handler msgHandler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				loadFeed();
				break;
			case 9:
				Log.d(TAG, " ******** LOAD_IMAGE ************");
				loadFeedImage();
				break;
			case 2:
				Log.d(TAG, " ******** PREPARE_FEED ************");
				FeedLoaderWorkerThread worker = new FeedLoaderWorkerThread();
				// Prepares the article off the UI thread. The worker posts back to the UI thread
				// when it finishes.
				mExecutor.execute(worker);
				break;
			case 8:
				loadSellenorAsd();
				break;
			case 10:
				loadAdsInt(false);
				break;
			case 12:
				loadAdsInt(true);
				break;
			case 13:
				loadCommentViews();
				break;
			case 1000:
				// Reloads comments only when the payload's room equals the current title.
				Bundle b = msg.getData();
				Bundle payload = b.getBundle("PAYLOAD");
				if (payload != null) {
					String room = payload.getString("ROOM");
					if (room != null && room.equals(mTitle)) {
						reloadComments(room);
					}
				}
				break;
			case 1:
				Bundle article = new Bundle();
				article.putString("category", mCategory);
				article.putString("url", mLink);
				article.putString("title", mTitle);
				// API 15+ opens the link in a custom tab. Older versions open FeedWebActivity with
				// the category, URL and title.
				if (Build.VERSION.SDK_INT >= 15) {
					CustomTabs.openTab(mContext, mLink);
				} else {
					Intent intent = new Intent();
					intent.setClass(FeedViewActivity.this, FeedWebActivity.class);
					intent.putExtras(article);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs the preparation steps first and the UI steps second. The UI steps go through
	 * runOnUiThread, so this works whether run() is called on the executor or inline on the UI
	 * thread.
	 */
	public class FeedLoaderWorkerThread implements Runnable {
		@Override
		public void run() {
			doInBackgound();
			doPostProcessing();
		}

		private void doInBackgound() {
			Log.d(TAG, " ******** loadFeedAsync ************");
			sendAnalytics();
			prepareFeed();
			// Message 9 loads the header image once prepareFeed has cleared mImage for embedded
			// videos.
			msgHandler.sendEmptyMessage(9);
		}

		private void sendAnalytics() {
			try {
				// Sends a Google Analytics event with category
				// "FeedViewActivity/<code>/<category>/", label title and action name. Tracker
				// failures are ignored.
				Tracker appTracker = GoogleAnalytics.getInstance(getApplication()).newTracker(R.xml.global_tracker);
				appTracker.send(new HitBuilders.EventBuilder().setCategory(
						"FeedViewActivity/" + mCode + "/" + mCategory + "/").setLabel(mTitle).setAction(mName).build());
			} catch (Exception e) {
			}
			// Because this runs before prepareFeed, the service receives the unprocessed
			// description.
			Bundle b = new Bundle();
			b.putString("code", mCode);
			b.putString("category", mCategory);
			b.putString("link", mLink);
			b.putString("title", mTitle);
			b.putString("description", mDescription);
			if (null != FeedUpdateService.getInstance()) {
				FeedUpdateService.getInstance().queueReadFeed(b);
			}
			// Marks the stored row as read only when an id exists and the article was not opened
			// from a notification.
			if (mId != -1  && !mFromNotification) {
				mFeedDao.markAsRead(mId);
			}
		}

		private void doPostProcessing() {
			// Renders the page, loads the banner, and posts message 8 after 2 s. When mShowIntAds
			// is set, it also schedules the forced interstitial (message 12) 10 s later.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadFeed();
					loadAds();
					msgHandler.sendEmptyMessageAtTime(8,
							SystemClock.uptimeMillis() + 2000L);
					if (mShowIntAds) {
						msgHandler.sendEmptyMessageAtTime(12,
								SystemClock.uptimeMillis() + 10000L);
					}
				}
			});
		}
	}

}
