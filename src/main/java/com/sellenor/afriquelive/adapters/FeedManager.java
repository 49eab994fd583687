/*
 * Wraps the app's server calls for countries, feed channels, radio and TV media, profiles,
 * comments, likes, abuse reports, stream metadata and invitations, and binds the resulting lists
 * to ListViews through three nested adapters. Each request method builds a string map holding a
 * provider value and an action or endpoint, then hands it to FeedAgent. The result either comes
 * back on the caller's thread or is produced by an AsyncTask or AsyncTaskLoader and handed to a
 * listener. Settings is the shared store for cached JSON, timestamps and the user's profile. The
 * fields mCountries and mCountryMedia are rewritten by many fetch methods, and the static MetaDB,
 * mLastMetalistener and mTopicDB are shared by every instance. loadCountries depends on a prior
 * getCountries, and refreshRadioList and notifyStationChange act on the adapter created by
 * loadRadios.
 */
package com.sellenor.afriquelive.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnProfileUpdateListener;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListener;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.net.FeedAgent;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.utils.JsonHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedManager {
	/**
	 * Holds the last media map built by getFeedChannelsByCode, getProviderMediaLocal or
	 * getCountryMedia. When its own request fails, getProviderMediaLocal returns this field
	 * unchanged, so that result can belong to another call or be null.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	private HashMap<String, Object> mCountryMedia;
	/**
	 * Holds the country rows built by getCountries. Many request methods reset it to null or to a
	 * new list, and loadCountries only attaches an adapter while it is non-null. Call
	 * loadCountries after getCountries with no resetting call in between.
	 */
	private ArrayList<HashMap<String, String>> mCountries;
	/**
	 * Provider value sent with token, country, comment, profile, like and metadata requests. The
	 * constructor builds it with Utils.getRealSHA1 from two string resources joined together.
	 */
	private String mProvider;
	/**
	 * Provider value sent with the GETLOCAL, GETMEDIA and the getProviderMediaLocal requests. It
	 * is built the same way as mProvider but from a different second resource.
	 */
	private String mMediaProvider;
	private FeedAgent mFeedAgent;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object and
	 * throws on a thread without one. Background tasks post their toasts through it, so construct
	 * the manager on the main thread if those toasts must reach the UI.
	 */
	private Handler mHandler = new Handler();
	private Settings mSettings;
	private Context mContext;
	private static final String TAG = FeedManager.class.getName();
		
	public FeedManager(Context ctx) {
		super();
		mProvider = Utils.getRealSHA1(ctx.getString(
				R.string.se_sa)
				+ ctx.getString(R.string.provider));
		mMediaProvider = Utils.getRealSHA1(ctx.getString(
				R.string.se_sa)
				+ ctx.getString(R.string.media_provider));
		
		mFeedAgent = new FeedAgent(ctx);
		mSettings = Settings.getInstance(ctx);
		mContext = ctx;
	}
	
	/**
	 * Asks the server for a registration token for country code and copies any profile fields in
	 * the reply into Settings, all on the caller's thread. Nothing is sent when a token is already
	 * stored and code equals the last saved code. Example: a token was saved with last code CM; a
	 * call with CM returns at once, while a call with SN sends a new request.
	 */
	public void get_token(String code,String email,final OnProfileUpdateListener listener) {
		
		HashMap<String, String> client_req = new HashMap<String, String>();
		String codeLast = mSettings.getLastRequestCode();
		String reg_token = mSettings.getRegToken();
		 
		if(reg_token == null || reg_token.equals("") || codeLast == null || !codeLast.equals(code)){
			// The code is saved only once a token comes back, so a failed request for the same
			// code is retried on the next call.
			String nickname = mSettings.getUserNickname();
	        if (nickname != null && !nickname.equals("")) {	
	            client_req.put("name", nickname);
	        }
			client_req.put("provider",mProvider);
			client_req.put("country",code);
			client_req.put("channel","radio");
			client_req.put("action", "get_token");
			client_req.put("email", email);
			
			// The gen_email flag is added only when no device email is found. The email argument
			// itself is always placed in the request.
			String raw_email = com.sellenor.afriquelive.utils.Utils.getEmailAdress(mContext);
			
			if(raw_email == null){				
				client_req.put("gen_email","1");
			}
			
			client_req.put("reg_id",mSettings.getRegID());
			LinkedTreeMap<?, ?> ret = mFeedAgent.getToken(client_req);
			// On a null reply the method returns without saving the code or calling the listener,
			// so the next call with the same code sends again.
			if (ret == null)
				return;
			
			// The token, the last request code and the selected-country list are updated together,
			// and only when the reply carries TOKEN.
			if(ret.containsKey("TOKEN")){
				String token = (String)ret.get("TOKEN");
				mSettings.setRegToken(token);	
				mSettings.saveLastRequestCode(code);
				mSettings.addSelectedCountryList(code);
			}
			
			if(ret.containsKey("NICKNAME")){
				String nick = (String)ret.get("NICKNAME");
				mSettings.setUserNickname(nick);
			}
			
			if(ret.containsKey("USER_COUNTRY")){
				String val = (String)ret.get("USER_COUNTRY");
				mSettings.setUserCountry(val);
			}
			
			if(ret.containsKey("USER_STATE")){
				String val = (String)ret.get("USER_STATE");
				mSettings.setUserState(val);
			}
			
			if(ret.containsKey("USER_CITY")){
				String val = (String)ret.get("USER_CITY");
				mSettings.setUserCity(val);
			}
			
			if(ret.containsKey("USER_DESC")){
				String val = (String)ret.get("USER_DESC");
				mSettings.setUserDesc(val);
			}
			
			if(ret.containsKey("AVATAR")){
				String val = (String)ret.get("AVATAR");
				mSettings.setHostAvatar(val);
			}
			
			// These counters may arrive as an Integer or as a numeric String. The cast is tried
			// first and parseInt second; if both throw, the stored value stays as it was. Example:
			// the value "5" fails the Integer cast, then parses to 5 and is saved.
			if(ret.containsKey("USER_INVITATIONS")){				
				try{
					int val = (Integer)ret.get("USER_INVITATIONS");
					mSettings.setUserInvitations(val);
				}catch(Exception ex){
					try{
						int val = Integer.parseInt((String)ret.get("USER_INVITATIONS"));
					     mSettings.setUserInvitations(val);
					}catch(Exception exx){}
				}
			}
			
			if(ret.containsKey("USER_INVITATION_REWARD")){				
				try{
					int val = (Integer)ret.get("USER_INVITATION_REWARD");
					mSettings.setUserRewardEnabled(val);
				}catch(Exception ex){
					try{
						int val = Integer.parseInt((String)ret.get("USER_INVITATION_REWARD"));
						mSettings.setUserRewardEnabled(val);
					}catch(Exception exx){}
				}
			}
			
			
			if(ret.containsKey("USER_REWARD_THRESHOLD")){				
				try{
					int val = (Integer)ret.get("USER_REWARD_THRESHOLD");
					mSettings.setUserRewardThreshold(val);
				}catch(Exception ex){
					try{
						int val = Integer.parseInt((String)ret.get("USER_REWARD_THRESHOLD"));
						mSettings.setUserRewardThreshold(val);
					}catch(Exception exx){}
				}
			}
			
			
			if(ret.containsKey("USER_REWARD")){				
				try{
					int val = (Integer)ret.get("USER_REWARD");
					mSettings.setUserReward(val);
				}catch(Exception ex){
					try{
						int val = Integer.parseInt((String)ret.get("USER_REWARD"));
						mSettings.setUserReward(val);
					}catch(Exception exx){}
				}
			}
			
			//raise
			if(listener != null){
				listener.onGetToken(true);
			}
		}
	}
	
	/**
	 * Sends an ADDSTATION request with the station details and returns FeedAgent's string reply
	 * unchanged, on the caller's thread.
	 */
	public String submitRadio(String name, String country, String desc, String genre,String url) {

		HashMap<String, String> client_req = new HashMap<String, String>();
		client_req.put("provider",mProvider);
		client_req.put("country",country);				
		client_req.put("name",name);
		client_req.put("desc",desc);
		client_req.put("genre",genre);
		client_req.put("url",url);
		client_req.put("action", "ADDSTATION");
				
		return mFeedAgent.submitStation(client_req);
		
	}
	
	/**
	 * Returns country rows with code, country and icon_url keys. It reads the cached JSON from
	 * Settings and goes to the server only when that cache gives no COUNTRIES array or the refresh
	 * interval has passed. It returns null only when neither source yields an array.
	 */
	public ArrayList<HashMap<String, String>> getCountries() {
		HashMap<String, String> client_req = new HashMap<String, String>();
		JSONArray countries = null;
		JSONArray remote_countries = null;
		JSONObject countries_jo = null;
		
		String json_string_countries = mSettings.getCountries();
		String local_signature = mSettings.getCountriesSignature();
		mCountries = null;
		
		int icon_res = 0;
		
		// A cache that does not parse, or that lacks COUNTRIES, leaves countries null, which
		// forces the remote request below.
		try {
			countries_jo =  new JSONObject(json_string_countries);
			countries = countries_jo.getJSONArray("COUNTRIES");			
		} catch (JSONException e1) {}
		
		if (countries == null || com.sellenor.afriquelive.utils.Utils.shouldUpdateChannel(mSettings.getLastCountryUpdate())) {			
			client_req.put("provider", mProvider);
			client_req.put("sig", local_signature);
			client_req.put("action", "GETCOUNTRIES");
			
			remote_countries = mFeedAgent.getCountries(client_req);
			
			// A failed remote request keeps the cached array, however old. The update time is not
			// reset in that case, so the next call tries the server again.
			if(remote_countries != null){
				countries = remote_countries;
				mSettings.setLastCountryUpdate();
			}	
		}		
		
		if (countries == null) {
			return null;
		}
	
		int len = countries.length();
		mCountries = new ArrayList<HashMap<String, String>>();
		
		int index = 0;
		for (int i = 0; i < len; i++) {
			try {
				if (countries.isNull(i))
					continue;
				
				
				JSONObject aCountry = countries.getJSONObject(i);
				String code = aCountry.getString("code");				
				String country = aCountry.getString("country");
				String logo_uri = null;
				
				
				if(aCountry.has("logo")){
					logo_uri = aCountry.getString("logo");
				}
				
				// Rows with code "Default" or country text "null" are skipped. They do not advance
				// index, so the list has no gaps.
				if (code == null
						|| code.equals("Default")
						|| country == null
						|| country.equalsIgnoreCase("null"))
					continue;
				
				HashMap<String, String> entry = new HashMap<String, String>();
				entry.put("code", code);
				// The flag drawable is found by the lowercased code; for example, code CM looks
				// for drawable/cm. getIdentifier returns 0 when no such drawable exists, so
				// icon_url then holds "0", which CountryAdapter parses as a resource id.
				icon_res = mContext.getResources().getIdentifier(mContext.getPackageName()+":drawable/" + code.toLowerCase(),null, null);
				entry.put("icon_url", ""+icon_res);
				entry.put("country", aCountry.getString("country"));
				
				mCountries.add(index, entry);
				index++;
			} catch (JSONException e) {
				break;
			}
		}	
		
		return mCountries;
	}	
	

	/**
	 * Loads the feed channels of one country, from the local cache when it is recent or else from
	 * the server. offset and limit are passed to the server only and do not cut the cached list.
	 * Returns null for a null code or when neither the cache nor the server gives data.
	 */
	public HashMap<String, Object> getFeedChannelsByCode(String country_code,int offset,int limit){
		
		if(country_code == null){
			return null;
		}
		
		JSONObject countries_media = null;
		JSONArray category = null;
		// Blacklist entries are compared with the lowercased category, so they only match when
		// stored in lowercase.
		List<String> cat_blacklist = Settings.getFeedCatBlackList();
		// Counts default feeds per raw category, before synonym resolution, to cap how many per
		// category are kept.
		Map<String,Integer> CatCounter = new HashMap<String,Integer>();
		JSONObject countries_media_jo = null;
		JSONObject countries_media_jo_local = null;
		
		ArrayList<HashMap<String, String>> myFeeds = null;
		ArrayList<String> onlineCategory = new ArrayList<String>();
		// The sig sent here is this fixed value, not a stored per-country signature.
		String local_media_signature = "99488308277";	
		
		HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;
		client_req.put("provider", mMediaProvider);
		client_req.put("sig", local_media_signature);
		client_req.put("OFFSET", offset+"");
		client_req.put("LIMIT", limit+"");
		client_req.put("country", country_code);
		
		// The code A1 is sent to the server as a00, but the cache key and the code in each
		// returned entry stay A1.
		if(country_code.equals("A1")){
			client_req.put("country","a00");
		}
		
		client_req.put("action", "GETLOCAL");
		client_req.put("reg_id",mSettings.getRegID());
			
		try{
			countries_media_jo_local = mSettings.getLocalFeedJson(country_code);			
		}catch(JSONException ex){}
		
		// The cache is used only when it exists and the refresh interval for this code has not
		// passed. Otherwise the server is asked.
		if(countries_media_jo_local != null && !com.sellenor.afriquelive.utils.Utils.shouldUpdateChannel(mSettings.getLastLocalFeedUpdateDate(country_code))){
			countries_media = countries_media_jo_local;
		}
		
		if(countries_media == null){
			countries_media = mFeedAgent.getLocalFeeds(client_req);
			
			if(countries_media != null){
				mSettings.setLastLocalFeedUpdate(country_code);
			}				
		}
		
		// When the server gives no data, a stale cache of this code is used; when neither gives
		// data, null is returned.
		if (countries_media == null){
			countries_media = countries_media_jo_local;
		}
		if (countries_media == null){
			return null;
		}
			
		// Whichever JSON was used, cached or fresh, is written back under this code. The timestamp
		// is only moved when the server answered.
		mSettings.saveLocalFeeds(country_code, countries_media.toString());
	
		mCountries = new ArrayList<HashMap<String, String>>();
		try {
			JSONObject list = countries_media.getJSONObject("FEEDS");
			category = countries_media.optJSONArray("GROUPS");
			
			// Stores every badge key with its color from COLORS, or else the color Settings
			// already has for that key. This happens only when both maps are non-empty. Any
			// exception, such as a non-string value, stops the remaining badges without affecting
			// the feed parsing below.
			try{
				Map<String,Object> colors = JsonHelper.getMap(countries_media,"COLORS");
				Map<String,Object> badges = JsonHelper.getMap(countries_media,"BADGES");
				if(badges != null && !badges.isEmpty() && colors != null && !colors.isEmpty()){					
					Iterator<Map.Entry<String, Object>> it = badges.entrySet().iterator();
					while (it.hasNext()) {
				        Map.Entry<String, Object> mapEntry = it.next();
				        String key = mapEntry.getKey();
				        String val = (String)mapEntry.getValue();
				        String col = mSettings.getCatColor(key);
				        if(colors.containsKey(key))
				           col = (String)colors.get(key);
				        
						mSettings.setBadge(key, val, col);
				    }
				}
				
			}
			catch(Exception ex){}			
			
			
			//get the list of all online categories
			if(category != null && category.length() > 0){
				String c;
				for(int i=0; i< category.length(); i++){
					c = category.getString(i);
					onlineCategory.add(c);
				}
				mSettings.saveOnlineCategories(category.toString()); 				
			}
			
			// A missing FEEDS object throws above and skips everything. A missing LOCAL array
			// leaves myFeeds null, so the result's channels value is null.
			JSONArray feeds = list.optJSONArray("LOCAL");
			
			if(feeds != null){
				int len = feeds.length();
				myFeeds = new ArrayList<HashMap<String, String>>();
				String cat;
				boolean in_black_list;
				int index = 0;

				for (int i = 0; i < len; i++) {
					if (feeds.isNull(i))
						continue;
					
					countries_media_jo = feeds.getJSONObject(i);
					in_black_list = false;
					
					HashMap<String, String> entry = new HashMap<String, String>();	
					
					entry.put("code",country_code);
					
					String rem_cat = countries_media_jo.getString("category");
					
					// Blacklisted feeds are dropped before anything about them is stored or
					// counted.
					if(cat_blacklist != null && cat_blacklist.contains(rem_cat.toLowerCase())){
						in_black_list = true;
					}
					if(in_black_list)
						continue;			
					
					//resolve synonynes
					if(Config.CATEGORY_SYNONIMES.containsKey(rem_cat.toLowerCase())){
						rem_cat = Config.CATEGORY_SYNONIMES.get(rem_cat.toLowerCase());
					}
					
					rem_cat = Utils.capitalizeFirst(rem_cat);
					
					// Categories not yet seen are appended both here and in Settings. The returned
					// groups list is therefore GROUPS followed by new feed categories in
					// first-seen order.
					if(!onlineCategory.contains(rem_cat)){	
						onlineCategory.add(rem_cat);
						mSettings.addToOnlineCategories(rem_cat);
					}
					
					entry.put("category", rem_cat);
					
					// Every key read here is required except seek, and metakey is required even
					// though it is not put in entry. A missing key throws to the outer catch,
					// which ends the loop while keeping the entries already added.
					entry.put("description",countries_media_jo.getString("desc"));
					entry.put("name",countries_media_jo.getString("name"));
					entry.put("country",country_code);
					entry.put("url",countries_media_jo.getString("feedUrl"));
					entry.put("logo",countries_media_jo.getString("logo"));
					entry.put("hash",countries_media_jo.getString("feedhash"));
					entry.put("website",countries_media_jo.getString("website"));
					entry.put("default",""+countries_media_jo.getInt("default"));
					entry.put("position",""+countries_media_jo.getInt("position"));
					
					String name = countries_media_jo.getString("name");
					String logo = countries_media_jo.getString("logo");
					String desc = countries_media_jo.getString("desc");
					cat = countries_media_jo.getString("category");
					String website = countries_media_jo.getString("website");
					int default_stream = countries_media_jo.getInt("default");
					int pos = countries_media_jo.getInt("position");
					int metakey = countries_media_jo.getInt("metakey");
					int seek = 0;
					if(countries_media_jo.has("seek")){
						seek = countries_media_jo.getInt("seek");
					}
					entry.put("seek",""+ seek);
					
					String code = country_code;
					String url = countries_media_jo.getString("feedUrl");
					String hash = countries_media_jo.getString("feedhash");
					
					// Only default feeds are counted. The first feed of a category sets its count
					// to 1 and each later one adds 1; once the count passes 6, the feed is
					// skipped. Example: seven default feeds in "News" keep the first six.
					// Non-default feeds are never capped.
					if(default_stream == 1){
						if(!CatCounter.containsKey(cat)){
							CatCounter.put(cat, 1);
						}else{
							CatCounter.put(cat, CatCounter.get(cat)+1);
							
							if(CatCounter.get(cat) > 6)
								continue;
						}
						
					}			
					
					myFeeds.add(index, entry);
					
					// Default feeds are also pushed into Settings as channels, under the raw
					// category lowercased rather than the synonym-resolved one.
					if(default_stream == 1 && !in_black_list){
						mSettings.pushChannel(code,cat.toLowerCase(),name,desc,url,hash,pos,metakey,seek,logo,website,true);					
					}
					
					index ++;	
				}
			}
			
			if(myFeeds != null && !myFeeds.isEmpty()){
				mCountryMedia = new HashMap<String, Object>();
				mCountryMedia.put("feeds", myFeeds);
				mCountryMedia.put("channels", onlineCategory);
			}		
			
		} catch (JSONException e) {}
		
		// Callers receive channels, the feed rows or null, and groups, the category names, which
		// is never null.
		mCountryMedia = new HashMap<String, Object>();
		mCountryMedia.put("channels", myFeeds);
		mCountryMedia.put("groups", onlineCategory);
		
		return mCountryMedia;	
	}
	
	/**
	 * Sends a NOTIFYREADING request and returns FeedAgent's reply. A null code returns null
	 * without a request; category must not be null because it is lowercased.
	 */
	public JSONObject notifyReading(String code,String category, String title,String url,String desc) {
		if(code == null) return null;
		
		HashMap<String, String> client_req = new HashMap<String, String>();
		client_req.put("provider",mProvider);
		client_req.put("code",code);
		client_req.put("title",title);
		client_req.put("url",url);
		client_req.put("desc",desc);
		client_req.put("category", category.toLowerCase());
		client_req.put("action", "NOTIFYREADING");
		client_req.put("reg_id",mSettings.getRegID());
				
		return mFeedAgent.notifyReading(client_req);
		
	}
	
	/**
	 * Sends a NOTIFYTOPIC request. A null or empty code or topic returns null without a request.
	 */
	public JSONObject notifyTopic(String code,String topic) {
		if(code == null || code.equals("") || topic == null || topic.equals("")) return null;
		
		HashMap<String, String> client_req = new HashMap<String, String>();
		client_req.put("provider",mProvider);
		client_req.put("code",code);
		client_req.put("topic",topic);
		client_req.put("action", "NOTIFYTOPIC");
		client_req.put("reg_id",mSettings.getRegID());
				
		return mFeedAgent.notifyTopic(client_req);
		
	}
	
	/**
	 * Requests GET_PROVIDER_MEDIA for code on the caller's thread and returns a map with radios
	 * and tvs lists.
	 */
	public HashMap<String, Object> getProviderMediaLocal(String code) {
		
		if(code == null){
			return null;
		}

		JSONObject remote_countries_media = null;
		
		ArrayList<HashMap<String, String>> myRadios = null;
		ArrayList<HashMap<String, String>> myTvs = null;

		HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;
		client_req.put("CODE", code);
		client_req.put("ACTION", "GET_PROVIDER_MEDIA");
		client_req.put("provider", mMediaProvider);
		
		//send my hits
		if(!mSettings.getHits().equals("{}")){
			client_req.put("HITS", mSettings.getHits());
		}
		
		remote_countries_media = mFeedAgent.getCountryMedia(client_req);
		
		// A failed request returns mCountryMedia as left by an earlier call, which may be null or
		// may be another method's result.
		if (remote_countries_media == null){
			return mCountryMedia;
		}
	
		mCountries = new ArrayList<HashMap<String, String>>();
		
		int index = 0;
		JSONObject aMedia;
		
		// getJSONArray throws when RADIOS or TV is absent. A missing RADIOS therefore leaves both
		// lists null, and a malformed entry ends parsing with the rows read so far.
		try{
			JSONArray radios = remote_countries_media.getJSONArray("RADIOS");
			if(radios != null){
				myRadios = new ArrayList<HashMap<String, String>>();		
				int len = radios.length();
				
				index = 0;
				for (int i = 0; i < len; i++) {
					if (radios.isNull(i))
						continue;
		
					aMedia = radios.getJSONObject(i);
					HashMap<String, String> entry = new HashMap<String, String>();				
					entry.put("hits", aMedia.getString("hits"));
					entry.put("shoucastID", aMedia.getString("shoucastID"));
					entry.put("url", aMedia.getString("url"));
					entry.put("genre", aMedia.getString("genre"));
					entry.put("country", aMedia.getString("country"));
					entry.put("description", aMedia.getString("description"));
					entry.put("br", aMedia.getString("br"));
					entry.put("mt", aMedia.getString("mt"));
					entry.put("name", aMedia.getString("name"));
					entry.put("image", aMedia.getString("image"));
					
					myRadios.add(index, entry);
					index ++;
				}
			}
			
			
			JSONArray tvs = remote_countries_media.getJSONArray("TV");
			if(tvs != null){
				myTvs = new ArrayList<HashMap<String, String>>();		
				int len = tvs.length();
				
				index = 0;
				for (int i = 0; i < len; i++) {
					if (tvs.isNull(i))
						continue;
		
					aMedia = tvs.getJSONObject(i);
					HashMap<String, String> entry = new HashMap<String, String>();				
					entry.put("hits", aMedia.getString("hits"));
					entry.put("shoucastID", aMedia.getString("shoucastID"));
					entry.put("url", aMedia.getString("url"));
					entry.put("genre", aMedia.getString("genre"));
					entry.put("country", aMedia.getString("country"));
					entry.put("description", aMedia.getString("description"));
					entry.put("br", aMedia.getString("br"));
					entry.put("mt", aMedia.getString("mt"));
					entry.put("name", aMedia.getString("name"));
					entry.put("image", aMedia.getString("image"));
					
					myTvs.add(index, entry);
					index ++;
				}
			}
		}
		catch (JSONException e) {
			
		}
		
		mCountryMedia = new HashMap<String, Object>();
		mCountryMedia.put("radios", myRadios);
		mCountryMedia.put("tvs", myTvs);
		return mCountryMedia;	
	}
	
	/**
	 * Requests one page of provider media and returns FeedAgent's Media object. Note the argument
	 * order is limit then offset, the reverse of getFeedChannelsByCode. A limit or offset of zero
	 * or less is left out of the request.
	 */
	public Media getProviderMediaData(String code,int limit, int offset) {
		
		if(code == null){
			return null;
		}		
		
		HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;
		client_req.put("PROVIDER",mProvider);
		client_req.put("CODE", code);
		
		if(limit > 0){
			client_req.put("LIMIT", limit+"");
		}
		
		if(offset > 0){
			client_req.put("OFFSET", offset+"");
		}
		
		client_req.put("ACTION", "GET_PROVIDER_MEDIA");
		
		//send my hits
		if(!mSettings.getHits().equals("{}")){
			client_req.put("HITS", mSettings.getHits());
		}
		
		return mFeedAgent.getProviderMediaData(client_req);
	}
	
	/**
	 * Fetches radios, feeds and TVs for a country with a GETMEDIA request on the caller's thread.
	 * It returns a map with the keys radios, feeds and tvs, whose values may be null. A failed
	 * request returns null.
	 */
	public HashMap<String, Object> getCountryMedia(String country_code) {
		
		if(country_code == null || mSettings == null){
			return null;
		}
		
		JSONObject remote_countries_media = null;
		
		ArrayList<HashMap<String, String>> myRadios = null;
		ArrayList<HashMap<String, String>> myFeeds = null;
		ArrayList<HashMap<String, String>> myTVs = null;
		HashMap<String, String> client_req = new HashMap<String, String>();
				
		mSettings.getCountryMedia(country_code); 
		
		// Sends the signature Settings stores for this country as sig.
		String local_media_signature = mSettings.getCountryMediaSignature(country_code);
				
		mCountries = null;
		
		JSONArray radios = null;
		JSONArray tvs = null;
		JSONArray feeds = null;
		
		client_req.put("provider", mMediaProvider);
		client_req.put("sig", local_media_signature);
		client_req.put("country", country_code);
		client_req.put("action", "GETMEDIA");
		
		remote_countries_media = mFeedAgent.getCountryMedia(client_req);	
		
		// A failed request returns null.
		if (remote_countries_media == null){
			return null;
		}
		
		mCountries = new ArrayList<HashMap<String, String>>();
		
		int index = 0;
				
		try {								
				// Each array is read only when its key is present. An absent key leaves that list
				// null in the result, except TVs, which fall back to the built-in list below.
				if(remote_countries_media != null && remote_countries_media.has("RADIOS")){
					radios = remote_countries_media.getJSONArray("RADIOS");	
				}
				
				if(remote_countries_media != null && remote_countries_media.has("FEEDS")){
					feeds = remote_countries_media.getJSONArray("FEEDS");	
				}
				
				if(remote_countries_media != null && remote_countries_media.has("TVS")){
					tvs = remote_countries_media.getJSONArray("TVS");	
				}
				
				// If this text did not parse, the outer catch would skip all three lists and
				// return them as null.
				String data = "{" +
                                 "    \"TVS\":" +
                                 "            [" +
                                 "            {" +
                                 "                \"hits\":\"0\"," +
                                 "\"shoucastID\":null,\"url\":\"rtmp://cp86438.live.edgefcs.net/live/livestream6_217@41509\",\"genre\":\"g133\",\"country\":\"CM\",\"description\":\"\",\"mt\":\"tv\",\"image\":\"\",\"reliability\":\"96\",\"format\":\"rtmp\",\"br\":\"32\",\"name\":\"Africa-Tv\"" +
                                 "            }," +
                                 "" +
                                 "            {" +
                                 "                \"hits\":\"0\"," +
                                 "\"shoucastID\":null,\"url\":\"http://esiptv.tn:7500/live/2014/2014/1035.ts\",\"genre\":\"g133\",\"country\":\"CM\",\"description\":\"\",\"mt\":\"tv\",\"image\":\"\",\"reliability\":\"96\",\"format\":\"rtmp\",\"br\":\"32\",\"name\":\"TVCONTINENTAL\"" +
                                 "            }," +
                                 "" +
                                 "            {" +
                                 "                \"hits\":\"0\"," +
                                 "\"shoucastID\":null,\"url\":\"http://esiptv.tn:7500/live/2014/2014/1050.ts\",\"genre\":\"g133\",\"country\":\"CM\",\"description\":\"\",\"mt\":\"tv\",\"image\":\"\",\"reliability\":\"96\",\"format\":\"rtmp\",\"br\":\"32\",\"name\":\"Africa-News\"" +
                                 "            },        {" +
                                 "                \"hits\":\"0\"," +
                                 "\"shoucastID\":null,\"url\":\"http://live.softiptv.com:9900/live/525/525/4193.ts\",\"genre\":\"g133\",\"country\":\"CM\",\"description\":\"\",\"mt\":\"tv\",\"image\":\"\",\"reliability\":\"96\",\"format\":\"rtmp\",\"br\":\"32\",\"name\":\"AFR-Euronews\"" +
                                 "            }" +     
                                 "           ]" + 
                                 "}";
				
				//built-in TV list used when the server sends none
				JSONObject tvs_Jo = new JSONObject(data);
				if(tvs == null && tvs_Jo.has("TVS")){
					tvs = tvs_Jo.getJSONArray("TVS");
				}
								
				JSONObject aMedia;
				
				// Each entry has its own try, so a row with a missing field is skipped and the
				// rest continue. getJSONObject sits outside that try, however, so a non-object
				// element ends all parsing.
				if (radios != null) {
					myRadios = new ArrayList<HashMap<String, String>>();	
					int len = radios.length();
					index = 0;
					for (int i = 0; i < len; i++) {
						if (radios.isNull(i))
							continue;
			
						aMedia = radios.getJSONObject(i);
						try { 
						HashMap<String, String> entry = new HashMap<String, String>();				
						entry.put("hits", aMedia.getString("hits"));
						entry.put("shoucastID", aMedia.getString("shoucastID"));
						entry.put("url", aMedia.getString("url"));
						entry.put("genre", aMedia.getString("genre"));
						entry.put("country", aMedia.getString("country"));
						entry.put("description", aMedia.getString("description"));
						entry.put("br", aMedia.getString("br"));
						entry.put("mt", aMedia.getString("mt"));
						entry.put("name", aMedia.getString("name"));
						entry.put("image", aMedia.getString("image"));
						// position is the index in the server array, not in the result. Example: a
						// null at index 1 gives rows with positions 0 and 2.
						entry.put("position", ""+i);
						
						myRadios.add(index, entry);
						index ++;
						}
						catch(JSONException ex){
							ex.printStackTrace();
						}
					}
				}
				
				if (tvs != null) {
					myTVs = new ArrayList<HashMap<String, String>>();	
					int len = tvs.length();
					index = 0;
					for (int i = 0; i < len; i++) {
						if (tvs.isNull(i))
							continue;
			
						aMedia = tvs.getJSONObject(i);
						try{
						HashMap<String, String> entry = new HashMap<String, String>();				
						entry.put("hits", aMedia.getString("hits"));
						entry.put("shoucastID", aMedia.getString("shoucastID"));
						entry.put("url", aMedia.getString("url"));
						entry.put("genre", aMedia.getString("genre"));
						entry.put("country", aMedia.getString("country"));
						entry.put("description", aMedia.getString("description"));
						entry.put("br", aMedia.getString("br"));
						entry.put("mt", aMedia.getString("mt"));
						entry.put("name", aMedia.getString("name"));
						entry.put("image", aMedia.getString("image"));
						entry.put("position", ""+i);
						
						myTVs.add(index, entry);
						index ++;
						}
						catch(JSONException ex){
							ex.printStackTrace();
						}
					}
				}
				
				// Feed rows keep the server key names feedUrl and feedhash, unlike the url and
				// hash keys in getFeedChannelsByCode. seek defaults to "0".
				if (feeds != null) {
					myFeeds = new ArrayList<HashMap<String, String>>();	
					int len = feeds.length();
					index = 0;
					for (int i = 0; i < len; i++) {
						if (feeds.isNull(i))
							continue;
			
						aMedia = feeds.getJSONObject(i);
						try{
						HashMap<String, String> entry = new HashMap<String, String>();				
						String name = aMedia.getString("name");
						entry.put("name", aMedia.getString("name"));
						entry.put("country", aMedia.getString("country"));
						entry.put("feedUrl", aMedia.getString("feedUrl"));	
						entry.put("feedhash", aMedia.getString("feedhash"));
						entry.put("category", aMedia.getString("category"));
						entry.put("seek", "0");
						if(aMedia.has("seek"))
							entry.put("seek", aMedia.getString("seek"));
						entry.put("position", ""+i);
						
						myFeeds.add(index, entry);
						index ++;
						}
						catch(JSONException ex){
							ex.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {}
		
		mCountryMedia = new HashMap<String, Object>();
		mCountryMedia.put("radios", myRadios);
		mCountryMedia.put("feeds", myFeeds);
		mCountryMedia.put("tvs", myTVs);
		
		return mCountryMedia;	
	}
	
	//remember the last meta request
	static MetaDataListener mLastMetalistener; 
	static Map<String,String> mMetaMap = new HashMap<String,String>();
	/**
	 * A synchronized view over mMetaMap. Writes go through it from onPostExecute, and
	 * getMetaStreamTitle reads from it.
	 */
	static Map<String,String> MetaDB = Collections.synchronizedMap(mMetaMap);
	
	/**
	 * Receives the code and the parsed metadata map, which is null when the request or parsing
	 * gave nothing.
	 */
	public interface MetaDataListener {
		public void onMetaDataReceived(String code,Map<String,String> json);		
	}
	
	/**
	 * Posts the code and user email to get_metadata in the background and parses the reply's META
	 * string with Gson into a map. On the main thread, that map is merged into MetaDB and the
	 * listener is called, even when the map is null. Nothing is delivered once the context no
	 * longer has an application context.
	 */
	public void getMetaData(final String code,final MetaDataListener listener){
		if(code == null) return;
		
		mLastMetalistener = listener;

		final HashMap<String, String> client_req = new HashMap<String, String>();
		client_req.put("provider",mProvider);
		client_req.put("email",mSettings.getUserEmail());
		client_req.put("code", code);
		
		AsyncTask<String, String, String> avatar_updater = new AsyncTask<String, String, String>() {
			Map<String,String> meta;
			Map<String,Object> mResp;
			
	
			@Override
			protected String doInBackground(String... params) {
				String server = "https://backend.example";
				String url = server + "/feedcomments/get_metadata";
				mResp = mFeedAgent.genericRequest(url,client_req);
				if(mResp == null || !mResp.containsKey("META")) return null;
				String json_meta = (String)mResp.get("META");
				if(json_meta != null){
					Gson gson = new Gson();
		        	meta = gson.fromJson(json_meta, HashMap.class);
				}			
				return null;
			}
	
			@Override
			protected void onPostExecute(String result) {
				
				if(mContext == null || mContext.getApplicationContext() == null)
					return;
				
				if(meta != null && !meta.isEmpty())
					MetaDB.putAll(meta);
				
				if(listener != null){
					listener.onMetaDataReceived(code,meta);
				}	
			}
		};
		
		// From Honeycomb on, executeOnExecutor runs the task on the shared thread pool, so it is
		// not queued behind other AsyncTasks on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			avatar_updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			avatar_updater.execute();
		}
	}
	
	/**
	 * Returns whatever metadata value was merged into MetaDB under this key, or null when none
	 * was.
	 */
	public String getMetaStreamTitle(String url){
		return MetaDB.get(url);
	}
	
	/**
	 * Reports a stream title for a station to update_metadata in the background. It returns
	 * without a request when the station name is null or empty, the url is null, or the title is
	 * null or empty; StreamUrl may be null. The country code is taken from the last selected code
	 * in Settings.
	 */
	public void postStreamMeta(String station_name,String url,String StreamTitle,String StreamUrl){
		if(station_name == null || station_name.equals("") || url == null || StreamTitle == null || StreamTitle.equals("")) return;
		
		final HashMap<String, String> client_req = new HashMap<String, String>();
		final String code = Settings.getInstance(mContext).getLastSelectedCode();
		client_req.put("provider",mProvider);
		client_req.put("email",mSettings.getUserEmail());
		client_req.put("StationName", station_name);
		client_req.put("StreamTitle", StreamTitle);
		client_req.put("StreamUrl", StreamUrl);
		client_req.put("code", code);
		client_req.put("url", url);
		
		AsyncTask<String, String, String> avatar_updater = new AsyncTask<String, String, String>() {
			Map<String,Object> mResp;
			
			@Override
			protected String doInBackground(String... params) {
				String server = "https://backend.example";
				// This local url is the endpoint and shadows the stream url parameter, which is
				// already in client_req.
				String url = server + "/feedcomments/update_metadata";
				mResp = mFeedAgent.genericRequest(url,client_req);
				return null;
			}
	
			@Override
			protected void onPostExecute(String result) {
				
				// A null reply ends the task with no callback.
				if(mContext == null || mContext.getApplicationContext() == null || mResp == null)
					return;
				
				if(mResp.containsKey("META")){
					String json_meta = (String)mResp.get("META");
					if(json_meta != null){
						Gson gson = new Gson();
						Map<String,String> meta = gson.fromJson(json_meta, HashMap.class);
						if(meta != null && !meta.isEmpty())
							MetaDB.putAll(meta);
						
						if(mLastMetalistener != null){
							mLastMetalistener.onMetaDataReceived(code,meta);
						}
					}
				}
				else{
					//no metadata in the reply, ask for it
					getMetaData(code, mLastMetalistener);
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			avatar_updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			avatar_updater.execute();
		}
	}
		
	/**
	 * Uploads the avatar and profile fields in the background through FeedAgent.postAvatar.
	 * Success needs RESP equal to "OK" and a non-empty PROFILE map; every other outcome posts a
	 * request_failed toast through mHandler.
	 */
	@SuppressLint("NewApi")
	public void postAvatar(final String code,final String email,final String name,final String avatar,String desc,String city,String state,String country,final OnProfileUpdateListener listener) {
		
		final HashMap<String, String> client_req = new HashMap<String, String>();
		client_req.put("provider",mProvider);
		client_req.put("email",(email == null)? "":email);
		client_req.put("name",(name == null)? "":name);
		client_req.put("avatar",avatar);
		client_req.put("country", code);
		client_req.put("reg_id",mSettings.getRegID());
		client_req.put("user_desc",desc);
		client_req.put("user_city",city);
		client_req.put("user_state",state);
		client_req.put("user_country",country);
		client_req.put("lang", Locale.getDefault().getLanguage());		
		
		AsyncTask<String, String, String> avatar_updater = new AsyncTask<String, String, String>() {
			HashMap<String, Object> mResp;
	
			@Override
			protected String doInBackground(String... params) {
				mResp = mFeedAgent.postAvatar(client_req,avatar);
				if(mResp != null && !mResp.isEmpty() && mResp.containsKey("RESP")){
					String rsp =(String)mResp.get("RESP");
					if(rsp != null && rsp.equals("OK")){
						if(mResp != null && mResp.containsKey("PROFILE")){
							try{
							Map<String, String> profile = (Map)mResp.get("PROFILE");
							if(profile != null && !profile.isEmpty()){
								//new avatar
								
								if(profile.containsKey("avatar")){
									mSettings.setHostAvatar(profile.get("avatar"));
									// Once a new host avatar is stored, the last selected avatar
									// is cleared.
									mSettings.setLastSelectedAvatar(null);
								}
								
								//new nickname
								if(profile.containsKey("name")){
									String host_name = profile.get("name");
									// The nickname is saved only when the server echoes back the
									// same name that was requested. Otherwise Settings keeps the
									// old one and a nickname_not_available toast is posted.
									if(host_name != null && host_name.equals(name)){
										//update the settings 
										mSettings.setUserNickname(name);
										if(PlayerActivity.instance != null)
											PlayerActivity.instance.sendPrivateMessage(601, null);										
									}									
									else{
										mHandler.post(new Runnable() {
								            @Override
								            public void run() {
												 Utils.showInfo(mContext, mContext.getString(R.string.nickname_not_available));
								            }
										});
									}
								}			
									
								// The listener runs on the background thread, so any UI work in it
								// must be posted to the main thread.
								if(listener != null){
									listener.onProfileUpdate(true);
								}
										
								return null;
							}
							}catch(ClassCastException ex){};
						}			
					}
				}
				
				mHandler.post(new Runnable() {
		            @Override
		            public void run() {
		            	Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
		            }
				});
									
				return null;
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			avatar_updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			avatar_updater.execute();
		}	
		
	}
	
	/**
	 * Loads the user's profile from get_profile and stores any returned profile fields in Settings
	 * while still on the background thread. deliverResult then runs on the main thread: it toasts
	 * on a null or empty reply and passes the reply, possibly null, to the listener. A null code
	 * or email calls the listener with null at once.
	 */
	public void get_profile(String code,String email,final OnRemoteOperationListener listener){
		
		if(code == null || email == null){
			if(listener != null){
				listener.onGetProfile(null);
			}
			return;
		}
		
		final HashMap<String, String> client_req = new HashMap<String, String>();
		String nickname = mSettings.getUserNickname();

        if (nickname != null && !nickname.equals("")) {	
            client_req.put("name", nickname);
        }
		client_req.put("provider",mProvider);
		client_req.put("country",code);
		client_req.put("channel","radio");
		client_req.put("action", "get_profile");
		client_req.put("email", email);
		client_req.put("reg_id",mSettings.getRegID());
		
		AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
			Map<?,?> mResp;

			@Override
			public void deliverResult(Void data) {
				if(mResp == null || mResp.isEmpty())
					 Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
				
				if(mResp != null && mResp.containsKey("RESP") && !mResp.get("RESP").equals("OK")){
				
				}
				
				if(listener != null){
					listener.onGetProfile(mResp);
				}
				
			}

			@Override
			public Void loadInBackground() {
				String server = "https://backend.example";
				String url = server + "/feedcomments/get_profile";
				mResp = mFeedAgent.genericRequest(url, client_req);
				
				if(mResp != null){					
					if(mResp.containsKey("TOKEN")){
						String token = (String)mResp.get("TOKEN");
						mSettings.setRegToken(token);	
					}
					
					if(mResp.containsKey("NICKNAME")){
						String nick = (String)mResp.get("NICKNAME");
						mSettings.setUserNickname(nick);
					}
					
					if(mResp.containsKey("AVATAR")){
						String avatar = (String)mResp.get("AVATAR");
						mSettings.setHostAvatar(avatar);
					}
					
					if(mResp.containsKey("USER_COUNTRY")){
						String val = (String)mResp.get("USER_COUNTRY");
						mSettings.setUserCountry(val);
					}
					
					if(mResp.containsKey("USER_STATE")){
						String val = (String)mResp.get("USER_STATE");
						mSettings.setUserState(val);
					}
					
					if(mResp.containsKey("USER_CITY")){
						String val = (String)mResp.get("USER_CITY");
						mSettings.setUserCity(val);
					}
					
					if(mResp.containsKey("USER_DESC")){
						String val = (String)mResp.get("USER_DESC");
						mSettings.setUserDesc(val);
					}
				}
				
				return null;
			}
		};
		
		// forceLoad starts loadInBackground on a worker thread; the outcome arrives through
		// deliverResult.
		task.forceLoad();
	}
	
	/**
	 * Requests another user's public profile by userkey and hands the reply, possibly null, to
	 * onGetPublicProfile on the main thread. There is no argument check, so null values go into
	 * the request map as they are.
	 */
	public void get_public_profile(String code,String userkey,String nickname,final OnRemoteOperationListener listener) {
		
		final HashMap<String, String> client_req = new HashMap<String, String>();

        client_req.put("name", nickname);
		client_req.put("provider",mProvider);
		client_req.put("country",code);
		client_req.put("channel","radio");
		client_req.put("action", "get_public_profile");
		client_req.put("userkey", userkey);
		
		AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
			Map<?,?> mResp;

			@Override
			public void deliverResult(Void data) {
				if(mResp == null || mResp.isEmpty())
					Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
				
				if(mResp != null && mResp.containsKey("RESP") && !mResp.get("RESP").equals("OK")){
				
				}
				
				if(listener != null){
					listener.onGetPublicProfile(mResp);
				}
				
			}

			@Override
			public Void loadInBackground() {
				String server = "https://backend.example";
				String url = server + "/feedcomments/get_public_profile";
				mResp = mFeedAgent.genericRequest(url, client_req);
				return null;
			}
		};
		
		task.forceLoad();
	}
	
	
	/**
	 * In the background, records the station as last listened in the local database, posts event
	 * 704 to the FragmentsController, and then reports the play to update_playlist. The server
	 * reply is not used.
	 */
	public void postPlaylist(final String name,final String url) {
		
		final HashMap<String, String> client_req = new HashMap<String, String>();
		client_req.put("provider",mProvider);
		client_req.put("email",mSettings.getUserEmail());
		client_req.put("name", name);
		client_req.put("count", "1");
		client_req.put("url", url);
		client_req.put("code", Settings.getInstance(mContext).getLastSelectedCode());
		
		AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
			Map<?,?> mResp;

			@Override
			public void deliverResult(Void data) {
				
			}

			@Override
			public Void loadInBackground() {		
				//add to local playlist
				MyStationDao dao = new MyStationDao(mContext);
				dao.setListenLast(name,url);
				
				if(FragmentsController.getInstance() != null)
					FragmentsController.getInstance().postEvent(704);
				
				String server = "https://backend.example";
				String url_srv = server + "/feedcomments/update_playlist";
				mResp = mFeedAgent.genericRequest(url_srv, client_req);	
				
				return null;
			}
		};
		
		task.forceLoad();
	}
	
	/**
	 * Sends the invitation list as a JSON array with its size to update_invitation. A null or
	 * empty list sends nothing. mGson is a field initializer, so it is set before any method runs.
	 */
	public void postInvitations(List<String> list){
		
		if(list == null || list.isEmpty())
			return;
		
		String json_list = mGson.toJson(list);
		
		final HashMap<String, String> client_req = new HashMap<String, String>();
		client_req.put("provider",mProvider);
		client_req.put("reg_id",mSettings.getRegID());
		client_req.put("user_key",mSettings.getRegToken());
		client_req.put("email",mSettings.getUserEmail());
		client_req.put("invitations", list.size() + "");
		client_req.put("invitations_list", json_list);
		client_req.put("code", Settings.getInstance(mContext).getLastSelectedCode());
		
		AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
			Map<?,?> mResp;

			@Override
			public void deliverResult(Void data) {
				
			}

			@Override
			public Void loadInBackground() {	
				
				String server = "https://backend.example";
				String url_srv = server + "/feedcomments/update_invitation";
				mResp = mFeedAgent.genericRequest(url_srv, client_req);
			
				return null;
			}
		};
		
		task.forceLoad();
		
	}
	
	/**
	 * Pulls a user's media from pull_user_media, sending userkey under the email key. The reply,
	 * possibly null, goes to onPullComments on the main thread, with a toast when it is null.
	 */
	public void get_my_medias(String code,String userkey,String nickname,String room,final OnRemoteOperationListener listener) {
		
		final HashMap<String, String> client_req = new HashMap<String, String>();
	
	     client_req.put("name", nickname);
		 client_req.put("provider",mProvider);
		 client_req.put("country",code);
		 client_req.put("room",room);
		 client_req.put("channel","radio");
		 client_req.put("action", "get_public_profile");
		 client_req.put("email", userkey);
		
		AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
			Map<String,Object> mResp;
			
			@Override
			public void deliverResult(Void data) {
				if(mResp == null)
					 Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
				
				if(mResp != null && mResp.containsKey("RESP") && !mResp.get("RESP").equals("OK")){
				
				}
				
				if(listener != null){
					listener.onPullComments(mResp);
				}
				
			}

			@Override
			public Void loadInBackground() {
				String server = "https://backend.example";
				String url = server + "/feedcomments/pull_user_media";
				mResp = (Map<String,Object>)mFeedAgent.genericRequest(url, client_req);
				
				return null;
			}
		};
		task.forceLoad();
	}
	
	
	/**
	 * Like get_my_medias, but it sends userkey under the userkey key and calls
	 * pull_user_public_media.
	 */
	public void get_public_medias(String code,String userkey,String nickname,String room,final OnRemoteOperationListener listener) {
		
		final HashMap<String, String> client_req = new HashMap<String, String>();
	
	     client_req.put("name", nickname);
		 client_req.put("provider",mProvider);
		 client_req.put("country",code);
		 client_req.put("room",room);
		 client_req.put("channel","radio");
		 client_req.put("action", "get_public_profile");
		 client_req.put("userkey", userkey);
		
		AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
			Map<String,Object> mResp;

			@Override
			public void deliverResult(Void data) {
				if(mResp == null)
					 Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
				
				if(mResp != null && mResp.containsKey("RESP") && !mResp.get("RESP").equals("OK")){
				
				}
				
				if(listener != null){
					listener.onPullComments(mResp);
				}
				
			}

			@Override
			public Void loadInBackground() {
				String server = "https://backend.example";
				String url = server + "/feedcomments/pull_user_public_media";
				mResp = (Map<String,Object>)mFeedAgent.genericRequest(url, client_req);
				
				return null;
			}
		};
		task.forceLoad();
	}
		
	
	
	/**
	 * Pulls the comments for one station from the pull endpoint on the caller's thread and returns
	 * the reply map, or null.
	 */
	public Map<?,?> pullComments(String code,String station_name,String email) {
		Map<?,?> ret  = null;
		
		HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;
        String nickname = mSettings.getUserNickname();

        if (nickname != null && !nickname.equals("")) {	
            client_req.put("name", nickname);
        }
        
    	client_req.put("provider",mProvider);
		client_req.put("country",code);
		client_req.put("channel","radio");
		client_req.put("action", "pull");
		client_req.put("article", station_name);
		client_req.put("email", email);
		client_req.put("reg_id",mSettings.getRegID());
		
		String server = "https://backend.example";
		String url = server + "/feedcomments/pull";		
		ret = mFeedAgent.genericRequest(url, client_req);
				
		return ret;
	}
	
	/**
	 * Loads the topic list for a country, from the static mTopicDB when present or else from
	 * pull_topics. The result goes to onPullTopics on the main thread, with a toast on a null or
	 * non-OK reply.
	 */
	public void pullTopics(final String code,final String email,final OnRemoteOperationListener listener) {
		
		final HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;
        String nickname = mSettings.getUserNickname();

        if (nickname != null && !nickname.equals("")) {	
            client_req.put("name", nickname);
        }
        
    	client_req.put("provider",mProvider);
		client_req.put("country",code);		
		client_req.put("channel","radio");
		client_req.put("action", "pull_topics");		
		client_req.put("article", code+"_general");
		client_req.put("email", email);
		client_req.put("reg_id",mSettings.getRegID());			
		
		AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
			Map<String,Object> mResp;

			@Override
			public void deliverResult(Void data) {
				if(mResp == null){
					 Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
				}
				
				if(mResp != null && mResp.containsKey("RESP")){
					if(!mResp.get("RESP").equals("OK")){
										
						 Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
						
					}else{
						// Only replies whose RESP is "OK" are cached, under the country code, so a
						// failed pull is retried next time.
						mTopicDB.put(code, mResp);
					}
				}
				
				if(listener != null){
					listener.onPullTopics(mResp);
				}
				
			}

			@Override
			public Void loadInBackground() {
				String server = "https://backend.example";
				String url = server + "/feedcomments/pull_topics";
				
				// A cached entry skips the network. Nothing here removes entries, so topics are
				// fetched once per code while the process lives.
				if(mTopicDB.containsKey(code))
				   mResp = (Map<String,Object>)mTopicDB.get(code);
				else
				  mResp = (Map<String,Object>)mFeedAgent.genericRequest(url, client_req);
				
				return null;
			}
		};
		task.forceLoad();
	}
	
	//topics database
	static Map<String,Map> mTopicDB = new HashMap<String,Map>();
	
	/**
	 * Pulls the comments of a general topic with channel radio_general through
	 * FeedAgent.pullComments. The reply goes to onPullComments on the main thread, with a toast
	 * when it is null.
	 */
	public void pullGeneralComments(String code,String topic, String email,
			final OnRemoteOperationListener listener) {
		
		final HashMap<String, String> client_req = new HashMap<String, String>();
		mCountries = null;
        String nickname = mSettings.getUserNickname();

        if (nickname != null && !nickname.equals("")) {	
            client_req.put("name", nickname);
        }
        
    	client_req.put("provider",mProvider);
		client_req.put("country",code);
		client_req.put("channel","radio_general");
		client_req.put("action", "pull");
		client_req.put("article", topic);
		client_req.put("email", email);
		client_req.put("reg_id",mSettings.getRegID());		
		
		AsyncTaskLoader<Void> task = new AsyncTaskLoader<Void>(mContext) {
            LinkedTreeMap<?,?> mResp;

			@Override
			public void deliverResult(Void data) {
				if(mResp == null)
				     Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
				
				if(mResp != null && mResp.containsKey("RESP") && !mResp.get("RESP").equals("OK")){
				
					
				}
				
				if(listener != null){
					listener.onPullComments(mResp);
				}
				
			}

			@Override
			public Void loadInBackground() {
				String server = "https://backend.example";
				String s = server + "/feedcomments/pull_user_public_media";
				mResp = mFeedAgent.pullComments(client_req);
				return null;
			}
		};
		
		task.forceLoad();
	}

	/**
	 * Posts a comment on a general topic; it differs from postComment only in using the
	 * radio_general channel.
	 */
	public HashMap<String, Object> postGeneralComment(String code,String email, String name, String station_name,
												String comment,Map<String,String> media,PostCommentRequestListener listener){
		
		HashMap<String, String> client_req = new HashMap<String, String>();
		// A null or empty comment is sent as a single space.
		comment = (comment == null || comment.equals(""))? " " : comment;
		mCountries = null;
			
		client_req.put("provider",mProvider);
		client_req.put("email", (email == null)? "":email);
		client_req.put("name", (name == null)? "":name);
		client_req.put("country", code);
		client_req.put("channel", "radio_general");
		client_req.put("action", "push");
		client_req.put("comment", comment);
		client_req.put("article", station_name);
		client_req.put("reg_id",mSettings.getRegID());
			
		HashMap<String, Object> ret = null;
		
		// Media entries are merged into the request, replacing any same-named keys, and queued
		// through UploadService. Text-only comments are posted directly, and the reply from either
		// path is returned.
		if(media != null && !media.isEmpty()){
			
			client_req.putAll(media);
			ret = UploadService.getUploadService().enqueueComment(client_req);
		}
		else{
			ret = mFeedAgent.postComment(client_req, null);
		}
		return ret;
	}
	
	
	
	/**
	 * Posts a comment on a station's radio channel, following the same rules as
	 * postGeneralComment.
	 */
	public HashMap<String, Object> postComment(String code,String email, String name, String station_name,
				String comment,Map<String,String> media,PostCommentRequestListener listener){
		
		HashMap<String, String> client_req = new HashMap<String, String>();
		comment = (comment == null || comment.equals(""))? " " : comment;
		mCountries = null;
			
		client_req.put("provider",mProvider);
		client_req.put("email", (email == null)? "":email);
		client_req.put("name", (name == null)? "":name);
		client_req.put("country", code);
		client_req.put("channel", "radio");
		client_req.put("action", "push");
		client_req.put("comment", comment);
		client_req.put("article", station_name);
		client_req.put("reg_id",mSettings.getRegID());
			
		HashMap<String, Object> ret = null;
		
		if(media != null && !media.isEmpty()){
			
			client_req.putAll(media);
			ret = UploadService.getUploadService().enqueueComment(client_req);
		}
		else{
			ret = mFeedAgent.postComment(client_req, null);
		}
		return ret;
	}
	
	
	
	/**
	 * Sends an unlike for a media item to post_unlike in the background. The reply is not read.
	 */
	public void postUnlike(final String media_id,final String article,final String code,final String channel) {
		
		final HashMap<String, String> client_req = new HashMap<String, String>();	
			
		client_req.put("provider",mProvider);
		client_req.put("email",mSettings.getUserEmail());	
		client_req.put("media_id",media_id);
		client_req.put("country", code);
		client_req.put("article", article);
		client_req.put("channel", channel);
		client_req.put("unlike", "1");
				
		AsyncTask<String, String, String> avatar_updater = new AsyncTask<String, String, String>() {
			Map<String,Object> mResp;
			
	
			@Override
			protected String doInBackground(String... params) {
				String server = "https://backend.example";
				String url = server + "/feedcomments/post_unlike";
				mResp = mFeedAgent.genericRequest(url,client_req);
				return null;
			}
		};
		
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			avatar_updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			avatar_updater.execute();
		}
	}
	
	/**
	 * Sends a like for a media item to post_like in the background. The reply is not read.
	 */
	public void postLike(final String media_id,final String article,final String code,final String channel) {
		
		final HashMap<String, String> client_req = new HashMap<String, String>();	
			
		client_req.put("provider",mProvider);
		client_req.put("email",mSettings.getUserEmail());	
		client_req.put("media_id",media_id);
		client_req.put("country", code);
		client_req.put("article", article);
		client_req.put("channel", channel);
		client_req.put("like", "1");
				
		AsyncTask<String, String, String> avatar_updater = new AsyncTask<String, String, String>() {
			Map<String,Object> mResp;
			
	
			@Override
			protected String doInBackground(String... params) {
				String server = "https://backend.example";
				String url = server + "/feedcomments/post_like";
				mResp = mFeedAgent.genericRequest(url,client_req);
				return null;
			}
		};
		
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			avatar_updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			avatar_updater.execute();
		}
	}
	
	
	/**
	 * Sends an abuse report in the background and always returns null; the reply reaches the
	 * caller only through the listener.
	 */
	public HashMap<String, Object> notifyAbuse(String action, String code,String email, String feeduser, String name, String station_name,String channel,String comment,String media,final NotifyAbuseRequestListener listener) {
			
		final HashMap<String, String> client_req = new HashMap<String, String>();	
		client_req.put("provider",mProvider);
		client_req.put("email",(email == null)? "":email);
		client_req.put("name",(name == null)? "":name);
		client_req.put("country", code);
		client_req.put("feeduser", feeduser);		
		client_req.put("channel","radio");
		client_req.put("action", action);
		// This second put replaces the "radio" channel set above with the channel argument.
		client_req.put("channel", channel);
		client_req.put("comment", comment);
		client_req.put("media", media);
		client_req.put("lang", Locale.getDefault().getLanguage());
		client_req.put("article", station_name);
		client_req.put("reg_id",mSettings.getRegID());
				
		AsyncTask<String, String, String> avatar_updater = new AsyncTask<String, String, String>() {
			HashMap<String, Object> mResp;
	
			@Override
			protected void onPreExecute() {
				Utils.showProgessDialog(mContext, mContext.getString(R.string.please_wait),false);
				super.onPreExecute();
			}
			
			
			@Override
			protected void onPostExecute(String result) {			
				Utils.hideProgessDialog();
				super.onPostExecute(result);
			}


			@Override
			protected String doInBackground(String... params) {
				mResp = mFeedAgent.notifyAbuse(client_req);
				// The listener is called on the background thread with the reply, possibly null.
				// Without a listener, a request_failed toast is posted no matter what the reply
				// was.
				if(listener != null){ 
					listener.onNotifyAbuse(mResp);
				}
				else{
					
					mHandler.post(new Runnable() {
			            @Override
			            public void run() {
			             	Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
			            }
					});
										
				}	
				return null;
			}
		};
		
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			avatar_updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			avatar_updater.execute();
		}
		
		return null;
	}
	
	public interface NotifyAbuseRequestListener{
		public void onNotifyAbuse(Map<String,Object> response);
	}
	
	public interface PostCommentRequestListener{
	
	}
	
	/**
	 * Sets a CountryAdapter over the countries argument, but only while mCountries is non-null,
	 * and returns mCountries. It expects a prior getCountries call.
	 */
	public ArrayList<HashMap<String, String>> loadCountries(ListView lv,ArrayList<HashMap<String, String>> countries) {
		
	
		String[] from = { "icon_url", "country" };
		int[] to = { R.id.country_icon, R.id.country_name };		

		
		if (mCountries != null) {
			CountryAdapter adapter = new CountryAdapter(mContext, countries,
					R.layout.country, from, to);
			
			lv.setAdapter(adapter);
		}
		
		return mCountries;
	}
	
	/**
	 * The adapter from the latest loadRadios call, refreshed by refreshRadioList and
	 * notifyStationChange.
	 */
	RadiosSpecialAdapter adapter = null;
	
	/**
	 * Refreshes the list only when called on the main thread. Calls from any other thread are
	 * ignored.
	 */
	public void refreshRadioList(){
		if(adapter != null && Looper.myLooper() == Looper.getMainLooper()){
			adapter.notifyDataSetChanged();
		}
	}

	Gson mGson = new Gson();
	
	/**
	 * Each call replaces the stored adapter, and the method locks on this object while doing so. A
	 * null list creates nothing and returns the previous adapter, possibly null. A null ListView
	 * returns the new adapter without attaching it.
	 */
	@SuppressWarnings("unchecked")
	public BaseAdapter loadRadios(ListView lv,List<HashMap<String, String>> list,AdRequest adRequest) {
		if (list != null) {
	
			synchronized(this) {			
				
				adapter = new RadiosSpecialAdapter(mContext, list,adRequest);
	
				if (lv == null)
					return adapter;
	
				lv.setAdapter(adapter);
				lv.invalidate();	
			}
		}
		
		return adapter;
	}
	
	/**
	 * Sets a playlist adapter on lv when countries is non-null, in which case lv must not be null,
	 * and returns the list as given.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<HashMap<String, String>> loadRadiosPlaylist(ListView lv,List<HashMap<String, String>> countries) {
		
		if (countries != null) {		
			RadiosPlaylistSpecialAdapter adapter = new RadiosPlaylistSpecialAdapter(mContext,(List)countries);
			lv.setAdapter(adapter);
		}
		
		
		return countries;
	}
	
	
	// Cached views of a list row
	public static class ViewHolder {
		public TextView title;
		public ImageView image;
		public ImageView alarm;
		public LinearLayout radioView;

		/**
		 * Set only by RadiosSpecialAdapter, and null when the row layout has no native_ads view,
		 * which is why that adapter checks it.
		 */
		public LinearLayout nativeAdsContainer;
	}
	
	/**
	 * Binds country rows to R.layout.country using its own view holder rather than SimpleAdapter's
	 * from/to binding.
	 */
	public class CountryAdapter extends SimpleAdapter {
		ArrayList<HashMap<String, String>> mCountries;
		private LayoutInflater inflater = null;
		public ImageLoader imageLoader;
		Context ctxt;

		public CountryAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			ctxt = context;
			// The cast requires the data to be an ArrayList of HashMaps, as built by getCountries.
			mCountries = (ArrayList<HashMap<String, String>>) data;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(context.getApplicationContext());
			imageLoader.setMax_width(48f);
			imageLoader.setMax_height(48f);
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;

			HashMap<String, String> entry = mCountries.get(position);

			if (convertView == null) {
				vi = inflater.inflate(R.layout.country, null);

				holder = new ViewHolder();
				holder.title = (TextView) vi.findViewById(R.id.country_name);
				holder.image = (ImageView) vi.findViewById(R.id.country_icon);
				vi.setTag(holder);

			} else
				holder = (ViewHolder) vi.getTag();

			holder.title.setText(entry.get("country"));
			String logo = entry.get("icon_url");
			
			holder.image.setImageDrawable(null);
			// icon_url may be an http URL, loaded by ImageLoader with its SHA-1 as tag; a resource
			// id as text, as getCountries stores it; or any other text, treated as a URI.
			if(logo != null && logo.contains("http")){
				holder.image.setTag(Utils.getSHA1(logo));
				imageLoader.DisplayImage(logo,
						null, holder.image);
			}
			else{
				try{
				holder.image.setImageResource(Integer.parseInt(logo));
				}catch(NumberFormatException ex){
					holder.image.setImageURI(Uri.parse(logo));
				}
			}
			return vi;
		}
	}
	
	/**
	 * Shows station rows and native ad slots in one list. A row whose map has a ViewType key is an
	 * ad slot; every other row is a station with a name and image.
	 */
	public class RadiosSpecialAdapter extends BaseAdapter{	
		
		/**
		 * Ad views keyed by list position, so scrolling back to a slot reuses its loaded ad
		 * instead of requesting a new one.
		 */
		private Map<Integer,NativeExpressAdView> mAdsList = new HashMap<Integer, NativeExpressAdView>();
		
		private List<HashMap<String, String>> mItems;
		WeakReference<Context> mCtxt;		
		public ImageLoader imageLoader;
		private LayoutInflater inflater = null;
		
		public RadiosSpecialAdapter(Context context,List<HashMap<String, String>> items,AdRequest adRequest) {
			// With a null context every field stays null, and getView then returns convertView
			// unchanged.
			if(context != null){
				mCtxt = new WeakReference<Context>(context);
				mItems = items;
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				imageLoader = new ImageLoader(context.getApplicationContext(),
						R.drawable.def_radio_icon);
				imageLoader.setMax_width(300f);
				imageLoader.setMax_height(300f);	
				
			}
		}

		/**
		 * Builds a new ad request for each ad, registering two test device ids.
		 */
		protected synchronized AdRequest getAdRequester(){
	    	
	    	AdRequest adRequest = new AdRequest.Builder()
		    	.addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C")
		    	.addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
		    	.build();
	    	
	    	return adRequest;
	    }	
		
		@Override
		public int getCount() {
			int size = mItems.size();			
			return size;			
		}

		@Override
		public Object getItem(int position) {
			// Always null, so callers must read rows from their own list.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setGCMStation(String station){			
		}
		
		/**
		 * Inflates an ad view with parent for layout parameters but without attaching it.
		 */
		private NativeExpressAdView getExpressAdView(ViewGroup parent) {		    
		    NativeExpressAdView adView =
		        (NativeExpressAdView) ((LayoutInflater) parent.getContext()
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		                .inflate(R.layout.nativeads, parent, false);
		    return adView;
		}
		
		
		/**
		 * Sets the ad listener and starts loading on the main looper. A failed load hides the view
		 * passed as parent, which is the row's ad container.
		 */
		protected synchronized void fetchAd(final NativeExpressAdView adView,final View parent) {
			
			Log.i(TAG,"Fetching Ad now");
			final Context context = mCtxt.get();
			new Handler(context.getMainLooper()).post(
				new Runnable() {
					@Override
					public void run() {
						adView.setAdListener(new AdListener() {
							@Override
							public void onAdFailedToLoad(int errorCode) {
								Log.i("ADS", "onAdFailedToLoad " + errorCode);  
								parent.setVisibility(View.GONE);
							}

			                @Override
			                public void onAdLoaded() {
			                	super.onAdLoaded();
			                }
						});
							
						adView.loadAd(getAdRequester()); 
					}
				}
			);
			
			
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(mCtxt == null) {
				return convertView;
			}
			
			HashMap<String, String> entry = null;
			
			try{
			  entry = mItems.get(position);
			}
			catch(Exception ex){
			  // An index out of range leaves entry null, so the method returns convertView.
			  if(mCtxt == null)	return convertView; 
			}
			
			if(entry == null)	return convertView;
			
			View vi = convertView;
			ViewHolder holder;
	
			
			if (convertView == null) {
				vi = inflater.inflate(R.layout.radios, parent, false);
	
				holder = new ViewHolder();
				holder.title = (TextView) vi.findViewById(R.id.media_title);
				holder.image = (ImageView) vi.findViewById(R.id.radio_icon);
				holder.alarm = (ImageView) vi.findViewById(R.id.img_alarm);				
				holder.nativeAdsContainer = (LinearLayout) vi.findViewById(R.id.native_ads);
				holder.radioView = (LinearLayout) vi.findViewById(R.id.radioView);
				
				vi.setTag(holder);
	
			} else
				holder = (ViewHolder) vi.getTag();
			
			
			// A recycled row may hold the previous row's ad or station, so both parts are hidden
			// and the ad container is emptied first.
			holder.radioView.setVisibility(View.GONE);
			
			if(holder.nativeAdsContainer != null){
				holder.nativeAdsContainer.setVisibility(View.GONE);
				holder.nativeAdsContainer.removeAllViews();
			}
				
			if(entry.containsKey("ViewType")){				
			    	
			    if(holder.nativeAdsContainer != null){
				
				    if(mAdsList != null){
				    	// A cached ad that still has a parent elsewhere makes addView throw
				    	// IllegalStateException. That is caught, and the container is shown empty.
				    	if(mAdsList.containsKey(position)){				    			
				    			NativeExpressAdView adsItem = mAdsList.get(position);
				    				try{
				    				   holder.nativeAdsContainer.addView(adsItem);
				    				}
				    				catch(IllegalStateException ex){	
				    				}
				    			holder.nativeAdsContainer.setVisibility(View.VISIBLE);
				    	}
				    	else{
				    			// A position without a cached ad gets a new ad view, which is
				    			// requested once and stored for reuse.
				    			NativeExpressAdView adsItem = getExpressAdView(parent);
				    			holder.nativeAdsContainer.addView(adsItem);
				    			holder.nativeAdsContainer.setVisibility(View.VISIBLE);
				    			fetchAd(adsItem,holder.nativeAdsContainer);
				    			
				    			mAdsList.put(position, adsItem);
				    	}
						
					}
				    
	            }
        	}  
			else{
				
				holder.radioView.setVisibility(View.VISIBLE);
				
				String name = entry.get("name");
				holder.title.setText(name);	
				String imageName = entry.get("image");
				
				if(imageName == null)
					imageName = entry.get("image_url");			
				
				String filename = null;
				
				// Names without "http" are prefixed with the server's radio_icon path; full URLs
				// are used as they are. A null or empty name loads nothing.
				if(imageName != null){
					if(!imageName.contains("http"))
					   filename = "http://backend.example/img/radio_icon/"+imageName;
					else
					   filename = imageName;
				}
							
				if(imageName == null || imageName.equals(""))	
					filename = null;
				
				// The default icon is set first so a recycled row never shows the previous
				// station's image while Picasso loads.
				holder.image.setImageResource(R.drawable.ic_def_radio); //reset icon 
				if(filename != null && !filename.equals("")){
					Picasso.with(mContext)
			        .load(filename)
			        .into(holder.image);
				}
				
				holder.alarm.setVisibility(View.GONE);        
				holder.alarm.setImageBitmap(null);
				// A chat icon is shown when Settings reports a message in the room with this
				// station's name.
				if(mSettings.inRoomWithMessage(name)){
					holder.alarm.setImageResource(R.drawable.ic_action_chat);
					holder.alarm.setVisibility(View.VISIBLE);
				}
			}
			
			return vi;
		}
	}
	
	

	/**
	 * Binds playlist rows with a name and station image. It requires an Activity context because
	 * getView casts ctxt for ImageLoader.
	 */
	public class RadiosPlaylistSpecialAdapter extends BaseAdapter{	
		
		private List<HashMap<String, String>> mItems;
		public ImageLoader imageLoader;
		private LayoutInflater inflater = null;
		Context ctxt;

		public RadiosPlaylistSpecialAdapter(Context context,List<HashMap<String, String>> items) {
			ctxt = context;
			mItems = items;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(context.getApplicationContext(),
					R.drawable.def_radio_icon);
			imageLoader.setMax_width(120f);
			imageLoader.setMax_height(120f);	
			
		}

		@Override
		public int getCount() {
			return mItems.size();			
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;	
		
			
			if (convertView == null) {
				vi = inflater.inflate(R.layout.radios, null);
	
				holder = new ViewHolder();
				holder.title = (TextView) vi.findViewById(R.id.media_title);
				holder.image = (ImageView) vi.findViewById(R.id.radio_icon);
				vi.setTag(holder);
	
			} else
				holder = (ViewHolder) vi.getTag();
			
			// Unlike RadiosSpecialAdapter, an out-of-range position throws here.
			HashMap<String, String> entry = (HashMap<String, String>)mItems.get(position);
			holder.title.setText(entry.get("name"));			
			
		    String imageName = entry.get("image");
			if(imageName == null) {
				imageName = entry.get("image_url");		
			}

			// This URL is also built for a null name, but it is only used in the branch where the
			// name is non-empty.
			String filename = "http://backend.example/img/radio_icon/"+imageName;

			final ViewHolder holder1 = holder;
			// The posted reset runs after getView returns, not before the image code below.
			holder.image.post(new Runnable() {
				@Override
				public void run() {
					holder1.image.setImageResource(R.drawable.def_radio_icon);
				}
			});

			if(imageName == null || imageName.equals("")) {
				holder.image.setImageResource(android.R.color.transparent);
			}
			else {
				holder.image.setTag(filename);
				imageLoader.DisplayImage(filename, (Activity) ctxt,holder.image);
			}

			return vi;
		}
	}
							
	/**
	 * Passes the station to the adapter, then refreshes the list on the main thread so the chat
	 * icons follow the latest state in Settings.
	 */
	public void showChatNotification(final String station) {
		if(adapter != null)
			adapter.setGCMStation(station);
		
		notifyStationChange();
	}
		
	/**
	 * Same main-thread-only refresh as refreshRadioList. Calls from other threads or before
	 * loadRadios do nothing.
	 */
	public void notifyStationChange(){
		if(adapter != null && Looper.myLooper() == Looper.getMainLooper()){			
			adapter.notifyDataSetChanged();
		}
	}

}
