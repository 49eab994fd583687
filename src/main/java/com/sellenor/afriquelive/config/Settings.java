/*
 * Central store for the app's settings and local data: one shared instance wraps a private
 * SharedPreferences file, its getters fall back to fixed defaults, and each setter writes through
 * one shared editor and commits at once. Beside the stored preferences it keeps in-memory static
 * state for the process, such as ad and dialog counters, rooms with unread chat messages,
 * per-category handlers and the main UI handler. A second group of methods builds DAO objects on
 * the stored context to insert, update and query channels, articles, badges, feed positions and
 * feed images, usually by looking a row up by example and then inserting or updating it. Menu and
 * home-screen methods merge a country's active categories from the database with the online
 * category list kept in preferences, putting the online order first. getInstance must first be
 * called with a non-null context, because later calls reuse that instance and ignore their
 * argument.
 */
package com.sellenor.afriquelive.config;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.models.Badge;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.FeedImages;
import com.sellenor.afriquelive.models.FeedPosition;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.dao.BadgeDao;
import com.sellenor.afriquelive.models.dao.CountryFeedDao;
import com.sellenor.afriquelive.models.dao.FeedDao;
import com.sellenor.afriquelive.models.dao.FeedImagesDao;
import com.sellenor.afriquelive.models.dao.FeedPositionDao;
import com.sellenor.afriquelive.models.dao.FeedPositionTable;
import com.sellenor.afriquelive.utils.FeedArrayList;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {

	/**
	 * Null only when the first getInstance call passed a null context; most methods then fail, and
	 * only getFeedUpdateRate and getSelectedCountryList check for it.
	 */
	private SharedPreferences appSharedPrefs;
	/**
	 * One editor is reused by every setter, so each setter commits right after its put to make the
	 * value durable before returning.
	 */
	private SharedPreferences.Editor prefsEditor;
	private Context mContext;
	/**
	 * Shared Gson used by the online-category methods; other methods create their own instance.
	 */
	private Gson gson = new Gson();
	/**
	 * Singleton created lazily by getInstance; the context of the first call is kept for the life
	 * of the process.
	 */
	private static Settings instance;
	private static final String TAG = Settings.class.getName(); 
	/**
	 * Gson type for the playlist, which is stored as a JSON array of strings, each of them a JSON
	 * object for one station.
	 */
	private final static Type PLAYLIST_DATA_TYPE = new TypeToken<Vector<String>>() {
	}.getType();
	private static Handler mRadioHandler = null;
	/**
	 * In-memory ad counters shared by all callers; they start again at zero whenever the process
	 * restarts.
	 */
	private static long mInstCounter = 0;
	private static long mNewsInstCounter = 0;
	
	private static final String LOG = Settings.class.getName();
	/**
	 * Static list of room names with pending chat messages; duplicates are allowed, so a room
	 * added twice needs two removals.
	 */
	private static ArrayList<String> mRoomWithMessages = new ArrayList<String>();
	/**
	 * Handlers registered per category name, used to reach the screen currently showing that
	 * category.
	 */
	private static Map<String, Handler> channelsHandler = new HashMap<String, Handler>();
	static List<String> mLibBlackList = Config.LIB_BLACK_LIST;
	/** caches the main thread hander to send messages */
	private static Handler mMainHandler;
	/**
	 * Last word of the day, kept only in memory and lost on restart.
	 */
	private static String mlastWod = null;
	
	
	// Constructor
	private Settings(Context ctxt) {
		// With a null context no preferences or editor are set up, and the instance stays
		// half-built for the rest of the process.
		if (ctxt != null) {
			this.appSharedPrefs = ctxt.getSharedPreferences(
					"com.sellenor.afriquelive_preferences", Context.MODE_PRIVATE);
			this.prefsEditor = appSharedPrefs.edit();
			this.mContext = ctxt;
		}
	}

	/**
	 * The check and the assignment are not synchronized, and the argument is ignored once an
	 * instance exists.
	 */
	public static Settings getInstance(Context ctxt) {
		if (instance != null) {
			return instance;
		} else {
			instance = new Settings(ctxt);
			return instance;
		}
	}
	

	public void resetShowNewsInterstitialAds()
	{
		mNewsInstCounter = 0;
	}
	
	/**
	 * rule for showing ads
	 * @return
	 */
	public boolean shouldShowNewsInterstitialAds() {
		// The counter is incremented first, so calls 3, 6, 9 and so on return true, and every
		// third call shows an ad.
		return ((getNewsInsterstitialCount() % 3) == 0);
	}

	/**
	 * Synchronized so that concurrent callers each get a distinct value; it wraps back to 1 before
	 * reaching Long.MAX_VALUE, so the modulo checks never see a negative value.
	 */
	public  synchronized long getNewsInsterstitialCount() {
		mNewsInstCounter++;
		if (mNewsInstCounter >= (Long.MAX_VALUE - 1))
			mNewsInstCounter = 1;
		return mNewsInstCounter;
	}

	
	
	/**
	 * rule for loading image
	 * @return
	 */
	public boolean shouldLoadImages()
	{
		// Images load on Wi-Fi, or on any network when the Wi-Fi-only option is off, which is its
		// default.
		return (Utils.isNetworkTypeWifi(mContext) || !shouldLoadImagesOnWifiOnly());
	}
	
	public boolean shouldLoadImagesOnWifiOnly() {
		return appSharedPrefs.getBoolean("LoadImagesOnWifiOnly", false);
	}

	
	
	
	/**
	 * rule for showing ads
	 * @return
	 */
	public boolean shouldShowInterstitialAds() {
		// Same scheme as the news counter but every fifth call: calls 5, 10, 15 return true.
		return ((getInsterstitialCount() % 5) == 0);
	}

	public  synchronized long getInsterstitialCount() {
		mInstCounter++;
		if (mInstCounter >= (Long.MAX_VALUE - 1))
			mInstCounter = 1;
		return mInstCounter;
	}

	
	/**
	 * rule for showing rate dialog
	 * @return
	 */
	public boolean shouldShowUpdateDialog() {
		// The stored counter defaults to 5, so the first call returns 5 and shows the dialog,
		// stores 6, and the next one is shown on the call that returns 10.
		return ((getUpdateDialogCount() % 5) == 0);
	}

	/**
	 * rule for showing reward dialog
	 * @return
	 */
	public boolean shouldShowRewardDialog() {
		// Only the exact value 1 enables the reward dialog; any other stored flag, including the
		// default 0, disables it.
		return (getRewardDialogFlag() == 1);
	}

	public  int getRewardDialogFlag() {
		return (this.appSharedPrefs.getInt("RewardDialogFlag", 0));
	}



	public  void setRewardDialogFlag(int flag) {
		this.prefsEditor.putInt("RewardDialogFlag", flag);
		this.prefsEditor.commit();
	}
	
	
	
	/**
	 * Returns the stored value and persists value plus one, so the count survives restarts; a
	 * value near Long.MAX_VALUE is reset to 1 first.
	 */
	public  synchronized long getUpdateDialogCount() {
		long currentRun = getUpdateDiagCounter();
		if ( (currentRun >= (Long.MAX_VALUE - 1)))
			currentRun = 1;
		setUpdateDiagCounter(currentRun + 1);
		return currentRun;
	}



	public  long getUpdateDiagCounter() {
		return (this.appSharedPrefs.getLong("UpdateDiagCounter", 5));
	}

	public  void setUpdateDiagCounter(long val) {
		this.prefsEditor.putLong("UpdateDiagCounter", val);
		this.prefsEditor.commit();
	}


	/**
	 * Cancels every notification posted by this app, not only the chat one.
	 */
	public  void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public void addToRoomWithMessage(String room) {
		// Null and empty names are ignored so they never show up as rooms with messages.
		if (room != null && !room.equals(""))
			mRoomWithMessages.add(room);
	}

	/**
	 * the given room will be remove from the list of room with message
	 * clear notification if true
	 * @param room
	 */
	public void removeToRoomWithMessage(String room) {
		// Notifications are cleared only if the room was listed, then one occurrence of it is
		// removed.
		if (room != null) {
			if (inRoomWithMessage(room)) {
				//This should be use to close the notification bar
				clearNotification();
			}
			//Remove from list
			mRoomWithMessages.remove(room);
		}
	}

	public boolean inRoomWithMessage(String room) {
		return room == null ? false : mRoomWithMessages.contains(room);
	}

	/**
	 * A stored value below 5 is treated as invalid and overwritten with 120 before being read
	 * back; for example, a stored 2 becomes 120 and 120 is returned.
	 */
	public int getFeedUpdateRate() {
		if (appSharedPrefs != null) {
			// If the saved value is too low (means return default value is
			// there's is not)
			if (appSharedPrefs.getInt("FeedUpdateRate", 120) < 5)
				saveFeedUpdateRate(120);
			return appSharedPrefs.getInt("FeedUpdateRate", 120);
		}
		return 120;
	}

	public void saveFeedUpdateRate(int max) {
		this.prefsEditor.putInt("FeedUpdateRate", max);
		this.prefsEditor.commit();
	}

	public  void setLastTopic(String code, String topic) {
		// One key per code, so each country keeps its own last topic; an unknown code gives an
		// empty string.
		this.prefsEditor.putString("LastTopic" + code, topic);
		this.prefsEditor.commit();
	}

	public  String getLastTopic(String code) {
		return (this.appSharedPrefs.getString("LastTopic" + code, ""));
	}

	public int getUserFeedUpdateRate() {
		return (this.appSharedPrefs.getInt("UserFeedUpdateRate", 120));
	}

	public void saveUserFeedUpdateRate(int max) {
		this.prefsEditor.putInt("UserFeedUpdateRate", max);
		this.prefsEditor.commit();
	}

	public int getNewAppVersion() {
		// Defaults to the installed version, so no newer version appears pending until one is
		// saved.
		return (this.appSharedPrefs.getInt("NewAppVersion",
				Utils.getAppVersion(mContext)));
	}

	public void saveNewAppVersion(int ver) {
		// Setting the update-dialog counter back to 5 makes the next shouldShowUpdateDialog call
		// return true for the new version.
		this.setUpdateDiagCounter(5);
		this.prefsEditor.putInt("NewAppVersion", ver);
		this.prefsEditor.commit();
	}

	public boolean shouldShowUpdateNotification() {
		return (this.appSharedPrefs.getBoolean("ShowUpdateNotification", true));
	}

	public  void saveInitialRun(String category, boolean enable) {
		this.prefsEditor.putBoolean("InitialRun_" + category, enable);
		this.prefsEditor.commit();
	}
	
	
	/**
	 * Returns -1 when the channel is null, when no stored row matches it, or when the lookup or
	 * update throws; otherwise the update result.
	 */
	public long setChannelLastUpdate(CountryFeed channel, Date date) {
		long ret = -1;
		if (channel == null)
			return ret;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		try {
			CountryFeed c_db = dao.getByExample(channel);
			if (c_db != null) {
				c_db.setLastUpdate(date);
				ret = dao.update(c_db);
			}
		} catch (TooManyResultsException e) {
			// Do nothing 

		} catch (Exception e) {
			// Do nothing 

		}
		return ret;
	}

	public  boolean isMetaDataLooperEnabled() {
		return (this.appSharedPrefs.getBoolean("MetaDataLooper", true));
	}

	public  boolean isAlarmEnabled() {
		return (this.appSharedPrefs.getBoolean("AlarmEnabled", false));
	}

	public  void saveAlarmEnabled(boolean enable) {
		this.prefsEditor.putBoolean("AlarmEnabled", enable);
		this.prefsEditor.commit();
	}

	public  boolean isChatEnabled() {
		return (this.appSharedPrefs.getBoolean("ChatEnabled", true));
	}

	public  void saveChatEnabled(boolean enable) {
		this.prefsEditor.putBoolean("ChatEnabled", enable);
		this.prefsEditor.commit();
	}

	public  boolean isNotificationEnabled() {
		return (this.appSharedPrefs.getBoolean("NotificationEnabled", false));
	}

	public  void saveNotificationEnabled(boolean enable) {
		this.prefsEditor.putBoolean("NotificationEnabled", enable);
		this.prefsEditor.commit();
	}
	
	public  boolean isNewsNotificationBeep() {
		return (this.appSharedPrefs.getBoolean("NewsNotificationBeep", false));
	}

	public  void saveNewsNotificationBeep(boolean enable) {
		this.prefsEditor.putBoolean("NewsNotificationBeep", enable);
		this.prefsEditor.commit();
	}
	
	public  boolean isNewsNotificationVibrate() {
		return (this.appSharedPrefs.getBoolean("NewsNotificationVibrate", false));
	}

	public  void saveNewsNotificationVibrate(boolean enable) {
		this.prefsEditor.putBoolean("NewsNotificationVibrate", enable);
		this.prefsEditor.commit();
	}

	public  boolean isNewsNotificationLight() {
		return (this.appSharedPrefs.getBoolean("NewsNotificationLight", true));
	}

	public  void saveNewsNotificationLight(boolean enable) {
		this.prefsEditor.putBoolean("NewsNotificationLight", enable);
		this.prefsEditor.commit();
	}

	
	public  boolean isNewsNotificationActive() {
		return (this.appSharedPrefs.getBoolean("NewsNotificationActive", true));
	}

	public  void saveNewsNotificationActive(boolean enable) {
		this.prefsEditor.putBoolean("NewsNotificationActive", enable);
		this.prefsEditor.commit();
	}
	
	
	public  boolean isAlarmWifiOnly() {
		return (this.appSharedPrefs.getBoolean("AlarmWifiOnly", false));
	}

	public  void saveAlarmWifiOnly(boolean enable) {
		this.prefsEditor.putBoolean("AlarmWifiOnly", enable);
		this.prefsEditor.commit();
	}

	public  int getAlarmDays() {
		// Default alarm day set used when the user has never saved one.
		return (this.appSharedPrefs.getInt("AlarmDays", 252));
	}

	public  void saveAlarmDays(int days) {
		this.prefsEditor.putInt("AlarmDays", days);
		this.prefsEditor.commit();
	}
	
	public  int getAlarmHour() {
		return (this.appSharedPrefs.getInt("AlarmHour", 6));
	}

	public  void saveAlarmHour(int hour) {
		this.prefsEditor.putInt("AlarmHour", hour);
		this.prefsEditor.commit();
	}
	
	public  int getAlarmMin() {
		return (this.appSharedPrefs.getInt("AlarmMin", 0));
	}

	public  void saveAlarmMin(int min) {
		this.prefsEditor.putInt("AlarmMin", min);
		this.prefsEditor.commit();
	}
	
	
	/**
	 * Signature stored alongside the country list, empty until one is saved.
	 */
	public  String getCountriesSignature() {
		return this.appSharedPrefs.getString("CountriesSignature", "");
	}

	public  void saveCountriesSignature(String text) {
		this.prefsEditor.putString("CountriesSignature", text);
		this.prefsEditor.commit();
	}
	
	
	public  String getCountries() {
		// The built-in list is the fallback when no country list has been downloaded; each entry
		// has a code and a display name, and some also have a logo.
		return this.appSharedPrefs.getString("Countries",
				"{\"COUNTRIES\":[{\"code\":\"A2\",\"country\":\" Africa Hits\",\"logo\":\"a2.png\"},{\"code\":\"A1\",\"country\":\" Pan-African\"},{\"code\":\"DZ\",\"country\":\"Algerie\"},{\"code\":\"AO\",\"country\":\"Angola\"},{\"code\":\"BJ\",\"country\":\"Benin\"},{\"code\":\"BW\",\"country\":\"Botswana\"},{\"code\":\"BF\",\"country\":\"Burkina Faso\"},{\"code\":\"BI\",\"country\":\"Burundi\"},{\"code\":\"CV\",\"country\":\"Cabo Verde\"},{\"code\":\"CM\",\"country\":\"Cameroon\"},{\"code\":\"CF\",\"country\":\"Centrafrique\"},{\"code\":\"KM\",\"country\":\"Comores\"},{\"code\":\"CG\",\"country\":\"Congo\"},{\"code\":\"CD\",\"country\":\"Congo Democratique\"},{\"code\":\"CI\",\"country\":\"Cote d'ivoire\"},{\"code\":\"DJ\",\"country\":\"Djibouti\"},{\"code\":\"EG\",\"country\":\"Egypt\"},{\"code\":\"GQ\",\"country\":\"Equatorial Guinea\"},{\"code\":\"ET\",\"country\":\"Ethiopia\"},{\"code\":\"FR\",\"country\":\"France\"},{\"code\":\"GA\",\"country\":\"Gabon\"},{\"code\":\"GM\",\"country\":\"Gambia\"},{\"code\":\"GH\",\"country\":\"Ghana\"},{\"code\":\"GW\",\"country\":\"Guinea-Bissau\"},{\"code\":\"GN\",\"country\":\"Guinee\"},{\"code\":\"KE\",\"country\":\"Kenya\"},{\"code\":\"LS\",\"country\":\"Lesotho\"},{\"code\":\"LR\",\"country\":\"Liberia\"},{\"code\":\"LY\",\"country\":\"Libya\"},{\"code\":\"MG\",\"country\":\"Madagascar\"},{\"code\":\"MW\",\"country\":\"Malawi\"},{\"code\":\"ML\",\"country\":\"Mali\"},{\"code\":\"MR\",\"country\":\"Mauritanie\"},{\"code\":\"MU\",\"country\":\"Mauritius\"},{\"code\":\"YT\",\"country\":\"Mayotte\"},{\"code\":\"MA\",\"country\":\"Morocco\"},{\"code\":\"MZ\",\"country\":\"Mozambique\"},{\"code\":\"NA\",\"country\":\"Namibia\"},{\"code\":\"NE\",\"country\":\"Niger\"},{\"code\":\"NG\",\"country\":\"Nigeria\"},{\"code\":\"RW\",\"country\":\"Rwanda\"},{\"code\":\"SN\",\"country\":\"Senegal\"},{\"code\":\"SC\",\"country\":\"Seychelles\"},{\"code\":\"SL\",\"country\":\"Sierra Leone\"},{\"code\":\"SO\",\"country\":\"Somalia\"},{\"code\":\"ZA\",\"country\":\"South Africa\"},{\"code\":\"SD\",\"country\":\"Sudan\"},{\"code\":\"TZ\",\"country\":\"Tanzania\"},{\"code\":\"TD\",\"country\":\"Tchad\"},{\"code\":\"TG\",\"country\":\"Togo\"},{\"code\":\"TN\",\"country\":\"Tunisie\"},{\"code\":\"UG\",\"country\":\"Uganda\"},{\"code\":\"ZM\",\"country\":\"Zambia\"},{\"code\":\"ZW\",\"country\":\"Zimbabwe\"}],\"SIG\":\"fda3fdec155696951fdbe8399d106f9e7f20ed63\"}");
	}

	public String getCountryName(String code) {
		String countries = getCountries();
		
		if (code == null)
			return ""; // "Unknow Country";
		// The platform locale is tried first: for a code it does not know, getDisplayCountry
		// returns the code itself, and only then is the stored JSON list searched.
		Locale l = new Locale("", code);
		if (!l.getDisplayCountry().equals(code))
			return l.getDisplayCountry();

		try {
			// Null entries are skipped; a malformed list or an entry without code or country ends
			// the lookup with an empty string.
			JSONArray countries_list = new JSONObject(countries)
					.getJSONArray("COUNTRIES");
			if (countries_list != null) {
				for (int i = 0; i < countries_list.length(); i++) {
					if (!countries_list.isNull(i)) {
						JSONObject aCountry = countries_list.getJSONObject(i);
						String acode = aCountry.getString("code");
						String c = aCountry.getString("country");
						if (acode != null && acode.equals(code)) {
							return c;
						}
					}
				}
			}

		} catch (JSONException e) {
			return ""; // "Unknow Country(JSon)";
		}

		return ""; // "Unknow Country";
	}

	public  void saveCountries(String text) {
		this.prefsEditor.putString("Countries", text);
		this.prefsEditor.commit();
	}
	
	/**
	 * Feeds are kept per country code as the raw JSON text.
	 */
	public  void saveLocalFeeds(String code, String json_feeds) {
		this.prefsEditor.putString("LocalFeeds_" + code, json_feeds);
		this.prefsEditor.commit();
	}
	
	 
	/**
	 * Stores the current time in epoch milliseconds under the code's key.
	 */
	public  void setLastLocalFeedUpdate(String code) {
		Date date = new Date();
		this.prefsEditor.putLong("LocalFeedsUpdate_" + code, date.getTime());
		this.prefsEditor.commit();
	}
	
	/**
	 * With no stored time the default is five days before now, so a code never updated counts as
	 * stale.
	 */
	public long getLastLocalFeedUpdate(String code) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -5);
		return this.appSharedPrefs.getLong("LocalFeedsUpdate_" + code, cal.getTimeInMillis());
	}
	
	public Date getLastLocalFeedUpdateDate(String code) {
		Timestamp stamp = new Timestamp(getLastLocalFeedUpdate(code));
		Date date = new Date(stamp.getTime());
		return date;
	}
	
	
	
	/**
	 * Same five-days-ago default as the local feed time when no country update has been recorded.
	 */
	public long getLastCountryUpdateTimestamp()
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -5);
		return this.appSharedPrefs.getLong("LastCountryUpdate", cal.getTimeInMillis());
	}
	
	
	
	
	/** Retrieve from preferences */
	public Date getLastCountryUpdate() {
		Timestamp stamp = new Timestamp(getLastCountryUpdateTimestamp());
		Date date = new Date(stamp.getTime());
		return date;
	}
	
	public void setLastCountryUpdate()
	{
		Date date = new Date();
		this.prefsEditor.putLong("LastCountryUpdate", date.getTime());
		this.prefsEditor.commit();
	}
	
	
	/**
	 * Returns null for a null or empty code and for a code with nothing stored.
	 */
	public  String getLocalFeeds(String code) {
		if (code == null || code.equals(""))
			return null;
		return this.appSharedPrefs.getString("LocalFeeds_" + code, null);
	}
	
	/**
	 * Null when nothing is stored; malformed text throws JSONException to the caller.
	 */
	public JSONObject getLocalFeedJson(String code) throws JSONException {
		String json = getLocalFeeds(code);
		if (json == null || json.equals(""))
			return null;
		
		JSONObject obj = new JSONObject(json);
		return obj;
	}
	
	
	public static Handler getMainHandler() {
		return mMainHandler;
	}
	
	/**
	 * Does nothing until setMainHandler has been called; otherwise the message goes to the front
	 * of the queue, ahead of pending messages.
	 */
	public static void sendMessageToCurrenHandler(Bundle b) {
		if (mMainHandler != null) {
			Message msg = mMainHandler.obtainMessage();
			msg.setData(b);
			mMainHandler.sendMessageAtFrontOfQueue(msg);
		}
	}


	/**
	 * Set the main handler
	 * @param h
	 */
	public static void setMainHandler(Handler h) {
		mMainHandler = h;
	}


	public String getAlarmStationName() {
		return this.appSharedPrefs.getString("AlarmStationName", "");
	}
	
	public  void saveAlarmStationName(String text) {
		this.prefsEditor.putString("AlarmStationName", text);
		this.prefsEditor.commit();
	}
	
	
	public String getAlarmStationUrl() {
		return this.appSharedPrefs.getString("AlarmStationUrl", "");
	}
	
	public  void saveAlarmStationUrl(String text) {
		this.prefsEditor.putString("AlarmStationUrl", text);
		this.prefsEditor.commit();
	}
	
	
	public String getAlarmStationLogoUrl() {
		return this.appSharedPrefs.getString("AlarmStationLogoUrl", "");
	}
	
	public  void saveAlarmStationLogoUrl(String text) {
		this.prefsEditor.putString("AlarmStationLogoUrl", text);
		this.prefsEditor.commit();
	}
	
	
	/**
	 * Stored as text and returned empty when unset, like the other alarm station fields.
	 */
	public String getAlarmStationBr() {
		return this.appSharedPrefs.getString("AlarmStationBr", "");
	}
	
	public  void saveAlarmStationBr(String text) {
		this.prefsEditor.putString("AlarmStationBr", text);
		this.prefsEditor.commit();
	}
	
	public String getAlarmStationCountry() {
		return this.appSharedPrefs.getString("AlarmStationNameCountry", "");
	}
	public  void saveAlarmStationCountry(String text) {
		this.prefsEditor.putString("AlarmStationNameCountry", text);
		this.prefsEditor.commit();
	}
	
	/**
	 * The country string itself is the preference key; with no stored media, or stored text
	 * lacking a SIG field or not parsing, the fixed fallback value is returned.
	 */
	public  String getCountryMediaSignature(String country) {
		String text = this.appSharedPrefs.getString(country, "");
		String sig = "12345";
		if (text.compareTo("") == 0)
			//Send empty signature 
			return sig;
		
		try {
			sig = new JSONObject(text).getString("SIG");
		} catch (JSONException e) {
		}
		return sig;
	}
	
	
	public  String getCountryMedia(String country) {
		if (country == null)
			return "";

		// Reads the same country key that saveCountryMedia writes and getCountryMediaSignature
		// parses.
		return this.appSharedPrefs.getString(country, "");
	}
	
	
	public  void saveCountryMedia(String country, String text) {
		this.prefsEditor.putString(country, text);
		this.prefsEditor.commit();
	}
	
	
	public long setBadge(String name, String badge, String color) {
		// Returns -1 for a missing name, otherwise the result of the insert or update.
		long insert;
		if (name == null || name.equals(""))
			return -1;
		BadgeDao dao = new BadgeDao(mContext);
		Badge b = new Badge();
		b.setName(name);
		// The lookup is by name only. On update, the stored row is changed. If the
		// lookup finds several rows it throws out of this method.
		Badge b_db = dao.getByExample(b);
		// No stored badge for this name: the example object itself is filled in and inserted as a
		// new row.
		if (b_db == null ) {
			b.setBadge(badge);
			b.setColor(color);
			insert = dao.insert(b);
		} else {
			b_db.setColor(color);
			b_db.setBadge(badge);
			insert = dao.update(b_db);
		}
		return insert;
	}
	
	
	/**
	 * Returns the stored color for the category name, the first match if several rows share the
	 * name, or the built-in default color when none is stored.
	 */
	public String getCatColor(String name) {
		if (name == null || name.equals(""))
			return null;
		
		BadgeDao dao = new BadgeDao(mContext);
		Badge b = new Badge();
		b.setName(name);
		try {
			Badge d_db = dao.getByExample(b);
	        if (d_db != null) {
	        	return d_db.getColor();
	        }
		} catch (TooManyResultsException e) {
			//Handle many results without choking
			List<Badge> list = dao.listByExample(b);
			return list.get(0).getColor();
		}
		
		//Finally return local default badge by category name
		return Config.FEED_HOME_COLORS.get(name);
	}
	
	
	/**
	 * Zero marks the country's media as never fetched; a null country is ignored.
	 */
	public  void resetCountryMediaTimestamp(String country) {
		if (country != null) {
			this.prefsEditor.putLong(country + "_timestamp", 0);
			this.prefsEditor.commit();	
		}
	}
	
	
	
	public static List<String> getFeedCatBlackList() {
		return mLibBlackList;
	}
	
	/**
	 * Read articles are hidden by default.
	 */
	public boolean shouldHideReadFeed() {
		boolean ret = this.appSharedPrefs.getBoolean("HideReadFeed", true);
		return ret;
	}
	
	
	
	public int getFeedMAX() {
		return this.appSharedPrefs.getInt("FeedMAX", 80);	
	}
	
	
	/**
	 * Reset the last user notification title and message
	 */
	public void resetLastUserNotification() {
		saveLastUserNotificationTitle(null);
		saveLastUserNotificationMsg(null);
	}
	
	/**
	 * True if both a last user notification title and message are set
	 * @return
	 */
	public boolean hasUserNotification() {
		// Both title and message must be non-empty; one set alone does not count as a
		// notification.
		if (getLastUserNotificationTitle() != null && !getLastUserNotificationTitle().equals("") && getLastUserNotificationMsg() != null && !getLastUserNotificationMsg().equals(""))
			return true;
		return false;
	}
	
	public String getLastUserNotificationTitle() {
		return this.appSharedPrefs.getString("LastUserNotificationTitle", "");
	}

	public  void saveLastUserNotificationTitle(String text) {
		this.prefsEditor.putString("LastUserNotificationTitle", text);
		this.prefsEditor.commit();
	}
	
	
	public String getLastUserNotificationMsg() {
		return this.appSharedPrefs.getString("LastUserNotificationMsg", "");
	}

	public  void saveLastUserNotificationMsg(String text) {
		this.prefsEditor.putString("LastUserNotificationMsg", text);
		this.prefsEditor.commit();
	}
	
	
	/**
	 * Removes both keys, so the getters return empty strings afterwards.
	 */
	public void resetSelectedCountry() {
		saveLastSelectedCode(null);
		saveLastSelectedCountryName(null);
	}
	
	public String getLastSelectedCode() {
		return this.appSharedPrefs.getString("LastSelectedCode", "");
	}

	public  void saveLastSelectedCode(String code) {
		this.prefsEditor.putString("LastSelectedCode", code);
		this.prefsEditor.commit();
	}

	
	public String getLastRequestCode() {
		return this.appSharedPrefs.getString("LastRequestCode", "");
	}

	public  void saveLastRequestCode(String code) {
		this.prefsEditor.putString("LastRequestCode", code);
		this.prefsEditor.commit();
	}
	
	
	public  void saveLastSelectedCountryName(String text) {
		this.prefsEditor.putString("LastSelectedCountryName", text);
		this.prefsEditor.commit();
	}
	
	
	public String getLastSelectedCountryName() {
		return this.appSharedPrefs.getString("LastSelectedCountryName", "");
	}
	
	
	/** Get channel handler */
	public static Handler getChannelHandler(String cat)
	{
		// Returns null for a category that never registered a handler.
		if (channelsHandler.containsKey(cat))
			return channelsHandler.get(cat);
		return null;
	}
	
	public static void setChannelHandler(String cat, Handler h)
	{
		// A later registration for the same category replaces the earlier handler.
		channelsHandler.put(cat, h);
	}
	
	public List<String> getSelectedCountryList()
	{
		if (this.appSharedPrefs == null)
			return new ArrayList<String>();
        // Stored as a JSON array; Gson parses it into a raw ArrayList of strings.
        String dataAsJson = this.appSharedPrefs.getString("SelectedCountryList", "[]");
        Gson gson = new Gson();
        ArrayList <String> list = gson.fromJson(dataAsJson, ArrayList.class);
        return list;
	}
	
	public void addSelectedCountryList(String code)
	{
		//Get the existing (if not alraedy)
        String dataAsJson = this.appSharedPrefs.getString("SelectedCountryList", "[]");
        Gson gson = new Gson();
        ArrayList<String> list = gson.fromJson(dataAsJson, ArrayList.class);
       
        // Codes are appended only once, so the saved list has no duplicates.
        if (!list.contains(code))
        	list.add(code);
        
        //Save it back
        dataAsJson = gson.toJson(list, ArrayList.class);
		this.prefsEditor.putString("SelectedCountryList", dataAsJson);
		this.prefsEditor.commit();
	}
	
	
	public void incrementHits(final String station_url)
	{
		if (station_url == null || station_url.equals(""))
			return;
		
		// Hits are keyed by the hash from Utils.getRealSHA1 rather than by the raw URL.
		final String key = Utils.getRealSHA1(station_url);
		new AsyncTask<Void, Void, Void>()
		{
			
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread: reads the hit map, adds one to this station's count or
				// starts it at 1, and saves the map back.
				try {
					JSONObject hits = getList("HitsList");
					// A stored value that is not valid JSON gives null, and then nothing is
					// counted or saved.
					if (hits != null) {
						if (hits.has(key)) {
							hits.put(key, hits.getInt(key) + 1);
						} else {
							hits.put(key, 1);
						}
						saveList("HitsList", hits);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return null;
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Check if the given radio is in favorite
	 * MUST BE HASHMAP OBJECT
	 * @param radio
	 * @return
	 */
	public boolean inFavorites(HashMap<String, String> radio)
	{
		// Favorites are matched by the station's name only; a map without a name is never a
		// favorite.
		if (radio == null || radio.isEmpty())
			return false;

		String name = radio.get("name");
		if (name == null || name.equals(""))
			return false;
		
		MyStationDao dao = new MyStationDao(mContext);
		return dao.isFavorite(name);
	}
	
	
	public String getHits()
	{
		return this.appSharedPrefs.getString("HitsList", 
				"{}");
	}
	
	/**
	 * Add and highlight as favorite
	 * @param radio
	 */
	public void addToFavoriteNew(HashMap<String, String> radio)
	{
		// Only the name entry of the map is used to mark the station in the database.
		if (radio == null || radio.size() == 0 )
			return;
		
		String name = radio.get("name");
		if (name == null || name.equals(""))
			return;
		
		MyStationDao dao = new MyStationDao(mContext);
		dao.markAsFavorite(name, true);
	}
	
	
	/**
	 * Remove and unhighlight
	 * @param radio
	 */
	public void removeFromFavoriteNew(HashMap<String, String> radio)
	{
		if (radio == null || radio.size() == 0 )
			return;
		
		if (radio != null && !radio.isEmpty() )
		{
			String name = radio.get("name");
			if (name == null || name.equals(""))
				return;
			
			MyStationDao dao = new MyStationDao(mContext);
			dao.markAsFavorite(name, false);
			
		}
		
	}
	
	/**
	 * Returns null for a null or empty key and for stored text that fails to parse; a missing key
	 * gives an empty object.
	 */
	private JSONObject getList(final String name)
	{
		if (name == null)
			return null;
		
		if (name.equals(""))
			return null;
		
		String list_str = this.appSharedPrefs.getString(name, "{}");
		JSONObject object = null;
        try {
        	if (!list_str.equals("")) 
        		object =  new JSONObject(list_str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;			
	}
	
	
	
	/**
	 * Nothing is written for a missing key or a null object.
	 */
	private void saveList(final String name, JSONObject list)
	{
		if (name == null || name.equals("") || list == null)
			return;
		
		this.prefsEditor.putString(name, list.toString());
		this.prefsEditor.commit();
	}
	
	
	
	/**
	 * Returns null when the stored text is empty; an empty JSON array gives an empty list.
	 */
	public  ArrayList<HashMap<String, String>> getPlayList() {
		ArrayList<HashMap<String, String>> pl_data = null;
		
        String dataAsJson = this.appSharedPrefs.getString("playlist", "[]");
        if (dataAsJson == null || dataAsJson.equals(""))
        	return pl_data;
        
        Gson gson = new Gson();
        Vector<String> vc = gson.fromJson(dataAsJson, PLAYLIST_DATA_TYPE);
        if (vc != null) {
        	Iterator<String> i = vc.iterator();
        	pl_data = new ArrayList<HashMap<String, String>>();
        	while (i.hasNext()) {
        		String entry = i.next();
        		// Each entry needs all five fields; an entry missing any of them, or not parsing,
        		// is skipped without affecting the rest.
        		try {
        			JSONObject aStation = new JSONObject(entry);
        			HashMap<String, String> station = new HashMap<String, String>();
        			station.put("name", aStation.getString("name"));
        			station.put("url", aStation.getString("url"));
        			station.put("code", aStation.getString("code"));
        			station.put("desc", aStation.getString("desc"));
					station.put("image_url", aStation.getString("image_url"));
					pl_data.add(station);
        		} catch (JSONException e) {
        		}
        	}
        }
        return pl_data;
	}


		
	
	/**
	 * Return a list of all story for a given channel name
	 * @param code
	 * @param category
	 * @param name
	 * @return
	 */
	public FeedArrayList<HashMap<String, String>> getAllFeedGroup(String code,
			String category, String name)
	{
		// Matches articles by code, category and channel name and returns them from the most
		// recent, with 0 passed as the limit.
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		req_feed.setCategory(category);
		req_feed.setName(name);
		FeedArrayList<HashMap<String, String>> new_entry = dao.getListFromAllLast(req_feed, 0);
		return new_entry;
	}


	/**
	 * Push the channel into the database
	 * @param code
	 * @param category
	 * @param name
	 * @param desc
	 * @param url
	 * @param hash
	 * @param pos
	 * @param enable
	 * @return
	 */
	public long pushChannel(String code, String category, String name,
			String desc, String url, String hash, int pos,
			int metakey, int seek, String logo, String website, boolean enable) 
	{
		
		// Returns -1 for missing arguments, otherwise the DAO insert or update result.
		long ret = -1;
		
		if (name == null || url == null || category == null || code == null)
			return ret;
		
		CountryFeedDao dao = new CountryFeedDao(mContext);
		
		//LookUp if available
		CountryFeed c_feed = new CountryFeed();
		// The category is lowercased so lookups match however the caller capitalizes it.
		c_feed.setCode(code);
		c_feed.setCategory(category.toLowerCase());
		c_feed.setUrl(url);
		
		CountryFeed c_feed_db = null;
		try {
			// The lookup matches on code, category and URL only, not on the disabled flag.
			c_feed_db = dao.getByExample(c_feed);
		} catch (SQLiteException e) {
			// Missing table retry
			dao.getDbHelper(mContext).dropAndCreate(dao.getDbHelper(mContext).getWritableDatabase());
		} catch (TooManyResultsException e) {
			//Handle many results without choking
			List<CountryFeed> list = dao.listByExample(c_feed);
			//Just pick anyone
			c_feed_db = list.get(0);
		}
		
		// When nothing was found, ret is set to 1 and the lookup is retried once; if the retry
		// finds several rows the method returns 1 at once.
		if (c_feed_db == null) {
			//this means the item is not found so we should mark as valide so the check for hash will applied for update
			//If 1 is not returned we can safely return the default response 
			ret = 1;
			try {
				c_feed_db = dao.getByExample(c_feed);
			} catch (TooManyResultsException e) {
				return ret;
			}
			
		}
		
		if (!enable)
			c_feed.setDisabled(true);
		else
			c_feed.setDisabled(false);
		c_feed.setDescription(desc);
		c_feed.setHash(hash);
		c_feed.setName(name);
		// The text "null" sent as a logo is stored as a real null.
		if (logo != null && logo.equals("null"))
			logo = null;
		
		// Insert path: the new row gets position, logo, website, metakey, seek and a creation time
		// besides the fields set above.
		if (c_feed_db == null)
		{
			dao.listAll().size();
			c_feed.setLogo(logo);
			c_feed.setPosition(pos);
			c_feed.setWebsite(website);
			c_feed.setMetakey(metakey);
			c_feed.setSeek(seek);
			c_feed.setCreated(new Date());
			ret = dao.insert(c_feed);
		} else
		{
			// Update path: website, metakey and the creation time of the stored row are left as
			// they were.
			c_feed_db.setDescription(desc);
			c_feed_db.setHash(hash);
			c_feed_db.setName(name);
			c_feed_db.setDisabled(!enable);
			c_feed_db.setPosition(pos);
			c_feed_db.setLogo(logo);
			c_feed_db.setSeek(seek);
			// The update is called on the row that was found, so its id is kept.
			ret = dao.update(c_feed_db);
		}
		return ret;
	}
	
	/**
	 * Push feed group
	 * @param stream_name
	 * @param articles
	 */
	public long pushFeedGroup(String code, String category, String stream_name,
			ArrayList<HashMap<String, String>> articles,
			int seek) 
	{	
		// Counts only inserts that returned a positive result; -1 means a required argument was
		// missing.
		long ret = 0;
		
		if (stream_name == null || articles == null || category == null || code == null)
			return -1;
		
		FeedDao dao = new FeedDao(mContext); 
		Iterator<HashMap<String, String>> i = articles.iterator();
		//Reverse the list for time order (update)
		Collections.reverse(articles);
		
		while (i.hasNext()) {
			HashMap<String, String> line = (HashMap<String, String>) i.next();
			String name = line.get("name");
			String title = line.get("title");
			String encoding = line.get("encoding");
			String maintitle = line.get("maintitle");
			String subtitle = line.get("subtitle");
			String link = line.get("link");
			String favicon = line.get("favicon");
			String description = line.get("description");
			String description_short = line.get("description_short");
			String pubdate = line.get("pubdate");
			String timestamp =  line.get("timestamp");
			String image = line.get("image");
			String media = line.get("media");
			
			//Do not insert if exist
			//looking if alraedy inserted
			Feed f = new Feed(code, category.toLowerCase(), name);
			f.setTitle(title);
			try {
				if (dao.getByExample(f) != null)
					continue;
			} catch (TooManyResultsException e) {
				continue;
			}
			f.setDescription(description);
			f.setDescription_short(description_short);
			f.setEncoding(encoding);
			f.setFavicon(favicon);
			f.setImage(image);
			f.setMedia(media);
			// An empty or missing timestamp is stored as "0".
			if (timestamp == null || timestamp.equals(""))
				timestamp = "0";
			f.setTimestamp(timestamp);
			// The stream name replaces the per-article name after the duplicate check, so lookup
			// and stored name can differ.
			f.setName(stream_name);
			f.setLink(link);
			f.setMaintitle(maintitle);
			f.setPubdate(pubdate);
			f.setReaded(false);
			f.setSaved(false);
			f.setSeek(seek);
			f.setSubtitle(subtitle);
			f.setCreated(new Date());
			try {
				if (dao.insert(f) > 0)
					ret++;
			} catch (TooManyResultsException e) {
				continue;
			}
		}
		return ret; 
	}

	
	/**
	 * Return and update the FeedPosition
	 * @param code
	 * @param name
	 * @param category
	 * @return
	 */
	public long pushFeedPosition(String code, String name, String category) {
		// Returns -1 when a row for the code, name and category already exists or an argument is
		// missing.
		long result = -1;
		
		if (name == null || code == null || category == null)
			return result;
		
		FeedPositionDao dao = new FeedPositionDao(mContext);
		List<FeedPosition> allFeed = dao.load().eq(FeedPositionTable.Columns.CODE, code)
				.eq(FeedPositionTable.Columns.NAME, name)
				.eq(FeedPositionTable.Columns.CATEGORY, category)
				.list();
		
		if (allFeed.size() <= 0) {
			// The new row's position is the current row count, so it is placed after all existing
			// positions; for example, with 4 rows it gets position 4.
			int pos = dao.listAll().size();
			//Insert with default default valut 
			FeedPosition new_pos = new FeedPosition(code, name, category, pos);
			result = dao.insert(new_pos);	
		}
			
		return result;
	}



	/**
	 * Insert single feed
	 * @param stream_name
	 * @param line
	 */
	public long pushSingleFeed(String code, String category, String stream_name,
			HashMap<String, String> line, int seek)
	{
		// Unlike pushFeedGroup there is no duplicate check; the row is always inserted.
		long ret = 0;
		
		if (stream_name == null || line == null || category == null || code == null)
			return -1;
		
		FeedDao dao = new FeedDao(mContext); 
				String name = line.get("name");
				String title = line.get("title");
				String encoding = line.get("encoding");
				String maintitle = line.get("maintitle");
				String subtitle = line.get("subtitle");
				String link = line.get("link");
				String favicon = line.get("favicon");
				String description = line.get("description");
				String description_short = line.get("description_short");
				String pubdate = line.get("pubdate");
				String image = line.get("image");
				String timestamp =  line.get("timestamp");
				String media = line.get("media");

				Feed f = new Feed(code, category.toLowerCase(), name);
				f.setTitle(title);
					
				f.setDescription(description);
				f.setDescription_short(description_short);
				f.setEncoding(encoding);
				f.setFavicon(favicon);
				f.setImage(image);
				f.setMedia(media);
				f.setName(stream_name);
				f.setLink(link);
				f.setMaintitle(maintitle);
				f.setPubdate(pubdate);
				f.setReaded(false);
				f.setSaved(false);
				f.setSubtitle(subtitle);
				f.setSeek(seek);
				if (timestamp == null || timestamp.equals(""))
					timestamp = "0";
				f.setTimestamp(timestamp);
				f.setCreated(new Date());
				
				// A failing insert is ignored and 0 is returned.
				try {
					ret = dao.insert(f);
				} catch (Exception e) {
				}
		return ret;
	}



	/**
	 * Return the current list of online categories or an empty list
	 * @return
	 */
	public ArrayList<String> getOnlineCategories() {
		// Returns an empty list when nothing is stored; every name is lowercased before returning.
		String json = this.appSharedPrefs.getString("OnlineCategories", "[]");
		ArrayList<String> data = gson.fromJson(json, ArrayList.class);
		if (!data.isEmpty()) {
			//Reformat category in lower case
			for (int i = 0; i < data.size(); i++) {
				data.set(i, data.get(i).toLowerCase());
			}
		}
		return data;
	}



	public void saveOnlineCategories(String json) {
		 
		this.prefsEditor.putString("OnlineCategories", json);
		this.prefsEditor.commit();
	}
	
	/**
	 * Add the given category if not yet added
	 * @param cat
	 */
	public void addToOnlineCategories(String cat) {
		
		if (cat == null || cat.equals(""))
			return;
		
		// The list read here is already lowercased, and the appended category is saved as given.
		ArrayList<String> catList = getOnlineCategories();
		if (!catList.contains(cat)) {
			catList.add(cat);
			String json_cats = gson.toJson(catList, ArrayList.class);
			saveOnlineCategories(json_cats);
		}
	}
	
	
	public List<String> getMinCountryActiveCategoriesForMenu(String code) {
 		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
 				mContext.getResources().getConfiguration().getLocales().get(0).getCountry();
 		} else {
 				mContext.getResources().getConfiguration().locale.getCountry();
 		}
 		
 		// The menu length comes from an integer resource.
 		int max = mContext.getResources().getInteger(R.integer.media_max_tag); 
 		
		return getCountryActiveCategoriesForMenu(code, max);
	}

	public List<String> getMaxCountryActiveCategoriesForMenu(String code) {
		// 999 serves as a limit large enough to keep every category.
		return getCountryActiveCategoriesForMenu(code, 999);
	}
	
	
	/**
	 * REturn the real name that match the action titel of the menu
	 * @param code
	 * @param tag
	 * @return
	 */
	public String getCountryActiveCategoriesForMenuRealName(String code, String tag) {
		// Rebuilds each menu label the same way getCountryActiveCategoriesForMenu does and returns
		// the raw category name whose label equals the tag.
		if (tag == null)
			return null;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		ArrayList<String> data_act = dao.getActiveCategories(code);
		List<String> data = Collections.synchronizedList(getOnlineCategories());
		List<String> added_cat = new ArrayList<String>();
		if (!data.isEmpty()) {
			for (String entry : data) {
				String c = entry;
				if (data_act.contains(c.toLowerCase())) {
					if (Config.CATEGORY_STRING_RESOURCES.containsKey(c)) {
						//UPdate if available
						try {
							c = mContext.getString(Config.CATEGORY_STRING_RESOURCES.get(c));
						} catch (Exception e) {
							//Do nothing
						}
					} else {
						c = Utils.capitalizeFirst(c);
					}
					// Online categories are checked first, so the online name wins when two
					// categories share a label.
					if (c.equals(tag))
						return entry;
				}
			}	
		}
		
		// The second pass covers all active categories; if no label matches, the tag itself is
		// returned.
		for (String entry : data_act) {
			String c = entry;
			if (!added_cat.contains(c)) {
				if (Config.CATEGORY_STRING_RESOURCES.containsKey(c)) {
					//UPdate if available
					try {
						c = mContext.getString(Config.CATEGORY_STRING_RESOURCES.get(c));
					} catch (Exception e) {
						//Do nothing
					}
				} else {
					c = Utils.capitalizeFirst(c);
				}
				if (c.equals(tag))
					return entry;
			}
		}
		
		return tag;
	}
	
	
	/**
	 * Return list of used country category for menu, online categories first
	 * @param code
	 * @param max
	 * @return
	 */
	public List<String> getCountryActiveCategoriesForMenu(String code, int max) {

		// Returns null for a null code.
		if (code == null)
			return null;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		ArrayList<String> data_act = dao.getActiveCategories(code);
		List<String> sort_data = Collections.synchronizedList(new ArrayList<String>()); 
		List<String> data = Collections.synchronizedList(getOnlineCategories());
		List<String> added_cat = new ArrayList<String>();
		if (!data.isEmpty()) {
			// Active categories in online order come first; each gets its string resource label if
			// one is mapped, otherwise its name with the first letter capitalized.
			for (String c : data) {
				if (data_act.contains(c.toLowerCase())) {
					// The raw name is recorded before relabelling so the second loop can skip it.
					added_cat.add(c);
					if (Config.CATEGORY_STRING_RESOURCES.containsKey(c)) {
						//UPdate if available
						try {
							c = mContext.getString(Config.CATEGORY_STRING_RESOURCES.get(c));
						} catch (Exception e) {
							//Do nothing
						}
					} else {
						c = Utils.capitalizeFirst(c);
					}
					sort_data.add(c);
				}
			}	
		}

		// Active categories missing from the online list are appended after them; for example,
		// online [sport, news] and active [news, music] give the labels of news and then music.
		for (String c : data_act) {
			if (!added_cat.contains(c)) {
				if (Config.CATEGORY_STRING_RESOURCES.containsKey(c)) {
					//UPdate if available
					try {
						c = mContext.getString(Config.CATEGORY_STRING_RESOURCES.get(c));
					} catch (Exception e) {
						//Do nothing
					}
				} else {
					c = Utils.capitalizeFirst(c);
				}
				sort_data.add(c);
			}
		}
		
		// The list is cut to the first max labels only when it is longer.
		if (max < sort_data.size()) {
			sort_data = new ArrayList<String>(sort_data.subList(0, Math.min(max, sort_data.size())));
		}
		return sort_data;
	}
	
	
	/**
	 * Same ordering as the menu list but with raw names and no limit; the second loop appends each
	 * active category not already present.
	 */
	public ArrayList<String> getCountryActiveCategories(String code) {

		if (code == null)
			return null;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		ArrayList<String> data_act = dao.getActiveCategories(code);
		ArrayList<String> sort_data = new ArrayList<String>(); 
		ArrayList<String> data = getOnlineCategories();
		if (!data.isEmpty()) {
			for (String c : data) {
				if (data_act.contains(c))
					sort_data.add(c);
			}	
		}
		
		//Append cat that are not in the online list
		for (String c : data_act) {
			if (!sort_data.contains(c))
				sort_data.add(c);
		}
		return sort_data;
	}

	
	public String getWordOfDayUrl()
	{
		// Default feed address used until another one is stored.
		return this.appSharedPrefs.getString("WordOfDayUrl", 
				"http://feeds.feedburner.com/wordthink/vIYJ?format=xml");
	}
	
	public void setLastWod(String wod)
	{
		mlastWod = wod;
	}
	
	public String getLastWod()
	{
		return mlastWod;
	}
	
	
	/**
	 * The default word comes from a string resource until one is saved.
	 */
	public String getDefaultWordOfDay() {
		String wod = this.appSharedPrefs.getString("DefaultWordOfDay", 
				mContext.getString(R.string.word_of_the_day));
		return wod;
	}
	
	
	public void setDefaultWordOfDay(String wod) {
		// Null and empty values are ignored, leaving the previous value in place; the other user
		// profile setters follow the same rule.
		if (wod == null || wod.equals(""))
			return;
		
		this.prefsEditor.putString("DefaultWordOfDay", wod);
		this.prefsEditor.commit();
	}

	
	public void setUserCountry(String value) {
		if (value == null || value.equals(""))
			return;
		
		this.prefsEditor.putString("UserCountry", value);
		this.prefsEditor.commit();
	}
	
	
	public String getUserCountry() {
		return this.appSharedPrefs.getString("UserCountry", null);
	} 

	public void setUserState(String value) {
		if (value == null || value.equals(""))
			return;
		
		this.prefsEditor.putString("UserState", value);
		this.prefsEditor.commit();
	}
	
	
	public String getUserState() {
		return this.appSharedPrefs.getString("UserState", null);
	}
	
	public int getUserInvitations() {
		return this.appSharedPrefs.getInt("UserInvitations", 0);
	}
	
	public void setUserInvitations(int val) {
		// Adds to the stored count instead of replacing it: stored 3 and val 2 store 5.
		val = getUserInvitations() + val;
		this.prefsEditor.putInt("UserInvitations", val);
		this.prefsEditor.commit();
	}
	
	
	public boolean isUserRewardEnabled() {
		// Only the exact value 1 means enabled.
		return this.appSharedPrefs.getInt("UserRewardEnabled", 0) == 1;
	}
	
	public void setUserRewardEnabled(int val) {
		this.prefsEditor.putInt("UserRewardEnabled", val);
		this.prefsEditor.commit();
	}
	
	
	public int getUserReward() {
		return this.appSharedPrefs.getInt("UserReward", 5);
	}
	
	public void setUserReward(int val) {
		this.prefsEditor.putInt("UserReward", val);
		this.prefsEditor.commit();
	}
	


	public int getUserRewardThreshold() {
		return this.appSharedPrefs.getInt("UserRewardThreshold", 30);
	}
	
	
	public void setUserRewardThreshold(int val) {
		this.prefsEditor.putInt("UserRewardThreshold", val);
		this.prefsEditor.commit();
	}
	
	
	public void setUserCity(String value) {
		if (value == null || value.equals(""))
			return;
		
		this.prefsEditor.putString("UserCity", value);
		this.prefsEditor.commit();
	}
	
	
	public String getUserCity() {
		return this.appSharedPrefs.getString("UserCity", null);
	}
	
	
	
	public void setUserDesc(String value) {
		if (value == null || value.equals(""))
			return;
		
		this.prefsEditor.putString("UserDesc", value);
		this.prefsEditor.commit();
	}
	
	
	public String getUserDesc() {
		return this.appSharedPrefs.getString("UserDesc", null);
	} 
	
	
	
	public void setUserNickname(String name) {
		//Overwrite it even if this string is null
		if (name == null)
			name = "";
		
		this.prefsEditor.putString("UserNickname", name);
		this.prefsEditor.commit();
	}
	
	
	public String getUserNickname() {
		return this.appSharedPrefs.getString("UserNickname", "");
	} 

	
	public String getUserEmail() {
		// The stored email, else the value from Utils.getEmailAdress; if both are empty, an
		// address is built from the device's ANDROID_ID.
		String email = this.appSharedPrefs.getString("UserEmail", Utils.getEmailAdress(mContext));
		if (email == null || email.equals("")) {
			String androidId = 
					android.provider.Settings.Secure.getString(mContext.getContentResolver(),
					        android.provider.Settings.Secure.ANDROID_ID);
			String salt = mContext.getString(R.string.app_salt);
			
			if (androidId != null && !androidId.equals("")) {
				email = androidId + "@gmail.com";
			
				// With a non-empty salt resource the domain is built from the salt instead of the
				// fixed one.
				if (salt != null && !salt.equals(""))
					email = androidId + "@" + salt + ".com";
			}
		}
		return email;
	} 

	
	public void setLastSelectedAvatar(String avatar) {
		this.prefsEditor.putString("LastSelectedAvatar", avatar);
		this.prefsEditor.commit();
	}
	
	
	public void setHostAvatar(String name) {
		//Overwrite it even if this string is null
		if (name == null)
			name = "";
		
		this.prefsEditor.putString("HostAvatar", name);
		this.prefsEditor.commit();
	}
	
	
	public String getHostAvatar() {
		return this.appSharedPrefs.getString("HostAvatar", null);
	} 

	
	public String getMyAvatarName() {
		//Return only the file name or null
		String email = getUserEmail();
		String file_name = null;
		if (email == null || email.equals(""))
			return null;

		file_name = Utils.getRealSHA1("avatar_" + email) + ".png";

		return file_name;
	}
	
	public String getMyAvatarUrl() {
		return getHostAvatar();
	}
	
	
	public String getRegID() {
		return this.appSharedPrefs.getString("reg_id", "");
	} 
	
	public void setRegID(String reg_id) {
		this.prefsEditor.putString("reg_id", reg_id);
		this.prefsEditor.commit();
	} 

	public String getRegToken() {
		return this.appSharedPrefs.getString("reg_token", "");
	} 
	
	public void setRegToken(String reg_token) {
		this.prefsEditor.putString("reg_token", reg_token);
		this.prefsEditor.commit();
	}
	
	public String getUserKey() {
		return this.appSharedPrefs.getString("UserKey", "");
	} 
	
	
	/**
	 * Stores last_update in the hash field of the channel found by URL; returns -1 when none or
	 * several rows match.
	 */
	public long updateStreamLastUpdate(String url, String last_update) {
		
		long ret = -1;
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed c_feed = new CountryFeed();
		c_feed.setUrl(url);
		
		try {
			CountryFeed cf = dao.getByExample(c_feed);
			if (cf != null) {
				cf.setHash(last_update);
				ret = dao.update(cf);
			}
		} catch (TooManyResultsException e) {
		}
		
		return ret;
	}



	/**
	 * limit of feed that should not been removed even if already read
	 * @return
	 */
	public int getReadFeedMAX() 
	{
		return this.appSharedPrefs.getInt("FeedReadMAX", 40);
	}






	/**
	 * Insert a single feed based on the value of the paramaters
	 * @param code
	 * @param category
	 * @param source
	 * @param link
	 * @param title
	 * @param desc
	 * @param image
	 * @param pubdate
	 * @param timestamp
	 * @param encoding
	 * @param sponsorised
	 * @param alert
	 * @return
	 */
	public long pushSingleFeedData(String code, String category,
			String source, String link, String title, String desc, String image,
			String pubdate, String timestamp, String encoding, int sponsorised, int alert) {
		
		long ret = -1;
		// Returns -1 for any missing required argument; title, image, timestamp and encoding may
		// be null.
		if (source == null || link == null || category == null || code == null || desc == null || pubdate == null)
			return ret;
		
		FeedDao dao = new FeedDao(mContext); 
		
		String name = source;
		String maintitle = source;
		String favicon = "";
		String description_short = "";
		Feed f_db = new Feed();
		f_db.setTitle(title);
		f_db.setLink(link);
		f_db.setCode(code);
		try {
			// The lookup key is title, link and code.
			f_db = dao.getByExample(f_db);
		} catch (TooManyResultsException e) {
			//Brute force destroy redundancy
			try {
				 // When several rows match, all of them are deleted and a fresh row is inserted
				 // below.
				 List<Feed> list = dao.listByExample(f_db);
				 for (Feed f : list)
					 dao.delete(f.getId());
				 f_db = null;
			} catch (TooManyResultsException e1) {
				//Do nothing
				return ret;
			}
		}
		
		
		if (f_db == null) {
			//Insert normally
			Feed f = new Feed(code, category, name);
			f.setTitle(title);
			f.setDescription(desc);
			f.setDescription_short(description_short);
			f.setEncoding(encoding);
			f.setFavicon(favicon);
			f.setImage(image);
			f.setName(source);
			f.setLink(link);
			f.setSponsorised(sponsorised);
			f.setAlert(alert);
			f.setMaintitle(maintitle);
			f.setPubdate(pubdate);
			// On insert an empty or missing timestamp becomes "0".
			f.setTimestamp(timestamp == null || timestamp.equals("") ? "0" : timestamp);
			f.setReaded(false);
			f.setSaved(false);
			f.setCreated(new Date());
			ret = dao.insert(f);
		} else {
			//Update other field of interest
			f_db.setDescription(desc);
			// On update the timestamp is stored as given.
			f_db.setImage(image);
			f_db.setPubdate(pubdate);
			f_db.setTimestamp(timestamp);
			f_db.setSponsorised(sponsorised);
			f_db.setAlert(alert);
			
			try
			{
				// Updates, fetches the row again and updates it a second time, returning that
				// result; an exception leaves -1.
				dao.update(f_db);
				f_db = dao.getByExample(f_db);
				ret = dao.update(f_db);

			}
			catch(Exception e){
				// do nothing
			}
			
		}
		return ret;
	}
	


	/**
	 * Return a vetical list of the current home list feed 
	 * mainly all type
	 * @return
	 */
	public  ArrayList<HashMap<String, Object>> getVerticalHomeBoardFeed(String code) {
		// One entry per enabled channel, grouped by category in the active-category order.
		ArrayList<HashMap<String, Object>> feed_cat = new ArrayList<HashMap<String, Object>>();
		
		String cat;
		List<CountryFeed> code_feeds;
		ArrayList<String> active_categorry = getCountryActiveCategories(code); 
		int cat_size = active_categorry.size();
		
		for (int i = 0; i < cat_size; i++) {
			cat = active_categorry.get(i);
			code_feeds = getCountryFeedSorted(code, cat, 0);
			Iterator<CountryFeed> cit = code_feeds.iterator();
			while (cit.hasNext()) {

				CountryFeed acf = cit.next();
				HashMap<String, Object> new_entry = new HashMap<String, Object>();
				String name = acf.getName();
				String url = acf.getUrl();
				String category = acf.getCategory();
				String f_code = acf.getCode();
				String logo = acf.getLogo();
				String hash = acf.getHash();
				Date last_update = (Date)acf.lastUpdate;
				Integer position = acf.getPosition();
				int seek = acf.getSeek();

				new_entry.put("name", name);
				new_entry.put("category", category);
				new_entry.put("code", f_code);
				new_entry.put("url", url);
				new_entry.put("logo", logo);
				new_entry.put("hash", hash);
				new_entry.put("seek", seek);
				// Position is stored as a string, while seek stays an Integer.
				new_entry.put("position", position.toString());
				new_entry.put("lastUpdate", last_update);
				feed_cat.add(new_entry);
			}
		}	
		return feed_cat;
	}
	
	
	/**
	 * Get Feed Channels sorted by position
	 * @param code
	 * @param category
	 * @param limit
	 * @return
	 */
	public List<CountryFeed> getCountryFeedSorted(String code, String category, int limit) {
		// Only enabled channels are returned, in the order the DAO sorts them; 0 is passed as the
		// limit by the callers shown here.
		List<CountryFeed> resultList = null;
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed c_feed = new CountryFeed();
		c_feed.setCode(code);
		c_feed.setCategory(category);
		c_feed.setDisabled(false); //Mark that items is in use
		
		try {
			resultList = dao.getCountryFeed(c_feed, limit);
		} catch (SQLiteException e) {
			// Missing table retry
			dao.getDbHelper(mContext).dropAndCreate(dao.getDbHelper(mContext).getWritableDatabase());
		}
		
		if (resultList == null)
			resultList = dao.getCountryFeed(c_feed, limit);

		return resultList;
	}
	

	
	/**
	 * Return the feed channels
	 * @param code
	 * @param cat
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getFeedChannels(String code, String cat) {
		ArrayList<HashMap<String, Object>> feed_cat = new ArrayList<HashMap<String, Object>>();
		List<CountryFeed> code_feeds = getCountryFeedSorted(code, cat, 0);
		Iterator<CountryFeed> cit = code_feeds.iterator();
		while (cit.hasNext()) {

			CountryFeed acf = cit.next();
			HashMap<String, Object> new_entry = new HashMap<String, Object>();
			new_entry.put("url", acf.getUrl());
			new_entry.put("category", acf.getCategory());
			new_entry.put("name", acf.getName());
			new_entry.put("hash", acf.getHash());
			new_entry.put("seek", acf.getSeek());
			new_entry.put("lastUpdate", acf.getLastUpdate());
			feed_cat.add(new_entry);
		}
		return feed_cat;
	}
	
	/**
	 * Add the given feed image into the database
	 * @param hash
	 * @param url
	 * @param status
	 */
	public void addFeedImage(String hash, String url, int status) {
		// A null hash is ignored and nothing is inserted.
		if (hash != null)
		{
			FeedImagesDao dao = new FeedImagesDao(mContext);
			FeedImages fi = new FeedImages(hash, url, status);
			dao.insert(fi);
		}
	}
	
	/**
	 * Add the given feed image into the database
	 * @param hash
	 * @param url
	 * @param feed
	 * @param status
	 */
	public void addFeedImage(String hash, String url, String feed, int status) {
		if (hash != null)
		{
			FeedImagesDao dao = new FeedImagesDao(mContext);
			FeedImages fi = new FeedImages(hash, url, feed, status);
			dao.insert(fi);
		}
	}
	
	
	/**
	 * Update image file of the feed based on given url
	 * @param url
	 * @param image
	 */
	public long upadateImageByUrl(String url, String image) {
		// Finds the article by link and sets its image; returns -1 when no article matches.
		FeedDao dao = new FeedDao(mContext);
		long ret = -1;
		Feed f = new Feed();
		f.setLink(url);
		try {
			f = dao.getByExample(f);
		} catch (TooManyResultsException e) {
			//Do nothing
		}
		if (f != null) {
			f.setImage(image);
			ret = dao.update(f);
		}
		return ret;
	}

	
	/**
	 * Return the status of the feed image with the given hash, 0 if not found
	 * @param hash
	 * @return
	 */
	public int getFeedImageStatus(String hash) {
		// 0 means no record; when several rows share the hash, the first row's status is used.
		int status = 0;
		if (hash != null) {
			FeedImagesDao dao = new FeedImagesDao(mContext);
			FeedImages fi = new FeedImages();
			fi.setHash(hash);
			
			try {
				FeedImages fi_res = dao.getByExample(fi);
				if (fi_res != null) {
					status = fi_res.getStatus();
				}
			} catch (TooManyResultsException e) {
				//return the first element
				List<FeedImages> list = dao.listByExample(fi);
				FeedImages fi_res = list.get(0);
				status = fi_res.getStatus();
			}
		}
		return status;
	}
	
	
	@SuppressLint("NewApi")
	public Set<String> getImagesBlacklist() {
		Set<String> ret;
		// Below API 11 getStringSet is not available, so the built-in blacklist is always used.
		if(Build.VERSION.SDK_INT < 11) {
			ret = Config.IMG_BLACKLIST;
		} else {
			//Use the Android one if available
			ret = this.appSharedPrefs.getStringSet("ImagesBlacklist", Config.IMG_BLACKLIST);
		}
		return ret;
	}

	public ArrayList<HashMap<String, Object>> getAllHomeFeedGroupWithRelated(String code)
	{
		// A null search means no text filter.
		return getAllHomeFeedGroupWithRelated(code, null);
	}
	
	/**
	 * Fill all home page with the list of articles
	 */
	public ArrayList<HashMap<String, Object>> getAllHomeFeedGroupWithRelated(String code, String search)
	{
		shouldHideReadFeed();
		MyFeedDao dao = new MyFeedDao(mContext);
		String cat;
		ArrayList<String> active_categories = getCountryActiveCategories(code);

		ArrayList<HashMap<String, Object>> feedList = new ArrayList<HashMap<String, Object>>();
		int cat_size = active_categories.size(); 
		// One entry per active category that has unread articles; categories with none are left
		// out.
		for (int i = 0; i < cat_size; i++) {
			cat = active_categories.get(i);
			Feed req_feed = new Feed();
			req_feed.setCode(code);
			req_feed.setCategory(cat);
			Log.d(TAG, "getHomeFeedGroup: getListDESC: code: " + code + " cat: " + cat);
			
			FeedArrayList<HashMap<String, String>> o_result = dao.getListFromUnreadLastWithRelated(req_feed, 0, search);
			if (!o_result.isEmpty()) {
			    Log.d(TAG,"o_result: " + o_result.size());
				HashMap<String, Object> entry_f = new HashMap<String, Object>();
				entry_f.put("code",  code);
				entry_f.put("category", cat);
				entry_f.put("feeds", o_result);
				feedList.add(entry_f);
			}
		}
		return feedList;
	}
	

	
	public ArrayList<HashMap<String, Object>> getVerticalChannelsFromCategory(String code, String category, String name)
	{
		return getVerticalChannelsFromCategory(code, category, name, null);
	}
	
	/**
	 * Return a list of all channels by code and category
	 */
	public ArrayList<HashMap<String, Object>> getVerticalChannelsFromCategory(String code, String category, String name, String query)
	{
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		req_feed.setCategory(category);
		// An empty or null name leaves the name filter null, so every channel of the category is
		// returned.
		req_feed.setName(null);
		if (name != null && !name.isEmpty())
			req_feed.setName(name);
		
		return dao.getChannelListFromLastDESC(req_feed, 0, query);
	}
	
	
	/**
	 * Return a list of all channels by code and category that has been read
	 */
	public ArrayList<HashMap<String, Object>> getVerticalChannelsReadFromCategory(String code)
	{
		// Only the code is set on the request, so read channels of all categories are listed.
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		ArrayList<HashMap<String, Object>> feedList = dao.getChannelListFromReadDESC(req_feed, 0);
		
		return feedList;
	}


	public boolean isFeedProsessingPending() {
		// Defaults to true, so processing counts as pending until it is marked done.
		boolean ret = this.appSharedPrefs.getBoolean("FeedProsessingPending", true);
		return ret;
	}
	
	public void setFeedProsessingPending(boolean enable) {
		this.prefsEditor.putBoolean("FeedProsessingPending", enable);
		this.prefsEditor.commit();
	}
	
	
	/**
	 * Retrieve the current run_number, check if we're still in limit
	 */
	public synchronized long getCurrentRun() 
	{
		// Returns the stored run number and persists the next one: the first call returns 1 and
		// stores 2.
		long current = this.appSharedPrefs.getLong("CurrentRun", 1); 
		updateCurrentRun(current);
		return current;
	}
	
	/**
	 * Increment the current run counter
	 */
	public void updateCurrentRun(long current)
	{
		long next = current + 1;
		// Wraps to 1 near Long.MAX_VALUE so the counter never overflows.
		if (next >= Long.MAX_VALUE - 1)
			next = 1;
		
		long value = next;
		this.prefsEditor.putLong("CurrentRun", value);
		this.prefsEditor.commit();
	}
	
	
	public void setLastUpdate() 
	{
		// Epoch milliseconds, which do not depend on the time zone.
		Calendar calendar = Calendar.getInstance();
		long gmt_time =  calendar.getTimeInMillis();
		this.prefsEditor.putLong("LastMessageDate", gmt_time);
		this.prefsEditor.commit();
	}
	
	
	public long getLastUpdate() 
	{
		Calendar calendar = Calendar.getInstance();
		long now =  calendar.getTimeInMillis();
		
		// Without a stored date the default is five days ago, so a fresh install is seen as
		// needing an update.
		long millis = this.appSharedPrefs.getLong("LastMessageDate", now - (1000*60*60*24*5));
		return millis;
	}
	
	
	/**
	 * True if more than 6 hours passed since the last update
	 */
	public boolean shouldUpdate()
	{
		Calendar calendar = Calendar.getInstance();
		long now =  calendar.getTimeInMillis();
		long set_date = getLastUpdate();
		int update_threshold = 6;
		// Whole hours through integer division: 6 h 59 min gives 6 and returns false, so at least
		// 7 full hours must pass; the five-day default gives 120 and returns true.
		long diffHours = (now - set_date) / (1000 * 60 * 60);
		return diffHours > update_threshold;
	}
	
}
