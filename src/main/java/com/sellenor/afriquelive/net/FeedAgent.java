/*
 * Sends the app's feed, media, comment and profile requests to a remote server and turns the
 * replies into JSON objects, Gson maps, a Media object or a single string. Two transports are
 * used. The form-encoded path goes through sendSecure on the Apache client, which yields an entity
 * only on status 200, and most of its callers retry once on the alternate server when the primary
 * gives null on Wi-Fi. The multipart path builds OkHttp requests on a client from getOkHttpClient.
 * Caller maps are first filtered and given uppercased keys by getHtmlRequest or getHtmlRequestMap,
 * and then a VERSION field is added.
 */
package com.sellenor.afriquelive.net;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.utils.RemoteParser;
import com.sellenor.afriquelive.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAgent {

	/**
	 * Serves both as the log tag and as the OkHttp request tag that cancelPending compares
	 * against; genericRequest and notifyAbuse set it on their requests.
	 */
	private static final String TAG = FeedAgent.class.getName();
	private final OkHttpClient client = new OkHttpClient();
	/**
	 * Shared by the OkHttp and token/comment parsers below; getProviderMediaData creates its own
	 * local instance instead.
	 */
	private static final Gson gson = new Gson();
	/**
	 * Used for avatar files ending in .png, for avatars with an unrecognised extension, and for
	 * every video thumbnail part.
	 */
	private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
	private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
	
	/**
	 * Cleared at the start of getCountries and getCountryMedia. Only getCountries fills it, from
	 * the SIG field, so after a failed call it reads null.
	 */
	private String mSignature;
	/**
	 * Holds the last COUNTRIES array that was read, even when getCountries returns null because
	 * the signature matched.
	 */
	private JSONArray mCountries;
	private Context mContext;

	/**
	 * Base prefixed to every endpoint path except the notify edge calls and genericRequest, which
	 * takes a full URL.
	 */
	private String mServerUrl = "https://feeds.example";
	/**
	 * Used only for the single retry that follows a null primary reply while on Wi-Fi.
	 */
	private String mServerUrlAlt = "https://mirror.feeds.example";
	
	private Settings mSettings;
	
	/**
	 * Converts a response entity into a JSONObject; every caller null-checks its result before
	 * use.
	 */
	RemoteParser mParser;
	
	/**
	 * The context feeds the Utils connectivity checks, the parser and the Settings singleton, so
	 * it must outlive this agent's requests.
	 */
	public FeedAgent(Context mContext) {
		super();
		this.mContext = mContext;
		this.mParser = new RemoteParser(this.mContext);
		mSettings = Settings.getInstance(this.mContext);
	}
	
	public String getServerUrlAlt() {
		return mServerUrlAlt;
	}

	/**
	 * Returns the parsed country feeds, or null when offline or when both attempts fail. The
	 * alternate server is tried only when the primary fails and the device is on Wi-Fi.
	 */
	public JSONObject getLocalFeeds(HashMap<String, String> data) {
		JSONObject json_resp = null;

		List<BasicNameValuePair> nvps = getHtmlRequest(data);

        // A fixed VERSION value is sent here rather than Utils.getReleaseVersion.
        nvps.add(new BasicNameValuePair("VERSION", "6.48"));

        String url = mServerUrl + "/basefeeds/getcountryfeeds";
		if (Utils.isConnected(mContext)) {
			HttpEntity responseEntity = sendSecure(url, nvps);

			// sendSecure returns null for any non-200 status as well as for exceptions, so a
			// server error such as 500 also triggers this retry.
			if (responseEntity == null
					&& Utils.isNetworkTypeWifi(mContext) == true) {
				// On Wi-Fi, retry with the alternate server

				url = getServerUrlAlt() + "/basefeeds/getcountryfeeds";
				responseEntity = sendSecure(url, nvps);
			}
			if (responseEntity != null) {
				json_resp = mParser.parseResponse(responseEntity);
			}
		}

		return json_resp;

	}

	/**
	 * Returns the COUNTRIES array only when the server's SIG differs from the stored signature. On
	 * a match it returns null even though the request succeeded, so callers must then read the
	 * cached countries from Settings. For example, stored "abc" and server "ABC" compare equal
	 * ignoring case, so the result is null. There is no isConnected check here; offline,
	 * sendSecure fails and the result is null.
	 */
	public JSONArray getCountries(HashMap<String, String> data) {
		JSONArray json_resp = null;

		List<BasicNameValuePair> nvps = getHtmlRequest(data);

        nvps.add(new BasicNameValuePair("VERSION", Utils.getReleaseVersion(mContext)));

        String url = mServerUrl + "/globalmedias/getcountries";
		HttpEntity responseEntity = sendSecure(url, nvps);

		mSignature = null;
		if (responseEntity == null
				&& Utils.isNetworkTypeWifi(mContext) == true) {
			// On Wi-Fi, retry with the alternate server
			url = mServerUrlAlt + "/globalmedias/getcountries";
			responseEntity = sendSecure(url, nvps);
		}
		if (responseEntity != null) {
			JSONObject resp = mParser.parseResponse(responseEntity);
			
			if(resp != null) {
				try {
					// A missing SIG or COUNTRIES throws JSONException, which makes the result null
					// with nothing saved. If only COUNTRIES is missing, mSignature already holds
					// the new value by then.
					mSignature = resp.getString("SIG");
					mCountries = resp.getJSONArray("COUNTRIES");
					
					// Check local values for the signature
					String loc_sig = mSettings.getCountriesSignature();
					// On first run the stored signature is null; equalsIgnoreCase(null) is false,
					// so the signature and response are saved and the array is returned.
					if(!mSignature.equalsIgnoreCase(loc_sig)) {
						// Save the signature and the response in local storage
						mSettings.saveCountriesSignature(mSignature);
						// The whole response, SIG included, is stored, not only the array.
						mSettings.saveCountries(resp.toString());
						// Send back the communicated JSON data structure
						json_resp = mCountries;
					} else {
						// Save the response only if nothing is stored yet
						if(mSettings.getCountries()==null || mSettings.getCountries().equals("")) {
							mSettings.saveCountries(resp.toString());
						}
					}
				} catch(JSONException e) {
					json_resp = null;
					Log.d(TAG, "No SIG field ");
				}
			}
			
		}

		return json_resp;
	}

	/**
	 * getProviderMediaData
	 * 
	 * Fetches the media data of a provider.
	 */
	public Media getProviderMediaData(HashMap<String, String> data) {
		String validate_code = data.get("CODE");
		String action = data.get("ACTION");
		Media current =null;

		// Posts the filtered fields as multipart form data to the media endpoint and maps the JSON
		// body onto Media. It returns null when offline, on a non-success status, on an
		// IOException or on a body Gson cannot map.
		HashMap<String, String> nvps = getHtmlRequestMap(data);

		try {
			// If getReleaseVersion throws, the request still goes out, just without a VERSION
			// part.
			nvps.put("VERSION", Utils.getReleaseVersion(mContext));
		} catch (Exception e) {
			// Send the request without a version
		}

		String url = mServerUrl + "/globalmedias/getmedias";
		
		//  Switch to https
		url = url.replace("http://","https://");
		
		Request request;
		RequestBody requestBody;

		if (!Utils.isConnected(mContext)) {
			return null;
		}
		
		MultipartBody.Builder build;

		build = new MultipartBody.Builder();
		build.setType(MultipartBody.FORM);

		// Each uppercased key becomes one text part; HashMap iteration leaves the part order
		// unspecified.
		for (String key : nvps.keySet()) {
			build.addFormDataPart(key, nvps.get(key));
		}
		requestBody = build.build();
		request = new Request.Builder()
            .url(url)
            .post(requestBody)
            .build();

	    try {
			// execute() blocks until the reply arrives or the 60-second timeouts from
			// getOkHttpClient expire, so this must run off Android's main thread.
			Response response = getOkHttpClient().newCall(request).execute();
			// The body is read in full before the status is examined.
			String json_string = response.body().string();

			if((response == null) || (response.isSuccessful() == false) || (json_string == null)) {
				return null;
			} else {
				if(json_string != null) {
					Gson gson = new Gson();
					// A body Gson cannot map throws JsonSyntaxException, which is caught here and
					// gives null, as in the other OkHttp methods in this class.
					try {
						current = gson.fromJson(json_string, Media.class);
					} catch (JsonSyntaxException e) {
						current = null;
					}
				} else {
					return null;
				}
			}

	    } catch (IOException e) {
	    	return null;
	    }

		return current;
	}

		
	/**
	 * notifyReading
	 */
	public JSONObject notifyReading(HashMap<String, String> data) {
		// Posts to a fixed edge host first and falls back to mServerUrl. Unlike the other
		// Apache-path methods, this fallback does not depend on Wi-Fi. It returns null when
		// offline or when both attempts fail.
		JSONObject json_resp = null;
		
		List<BasicNameValuePair> nvps = getHtmlRequest(data);

        nvps.add(new BasicNameValuePair("VERSION", "6.48"));
		
        if (Utils.isConnected(mContext)) {
        	String url = "https://edge.feeds.example/feeds/notify_reading";
        	HttpEntity responseEntity = sendSecure(url, nvps);
    		// Any null reply from the edge host, whether from a non-200 status or an exception,
    		// triggers the second attempt.
    		if(responseEntity == null) {
    			// Fall back to the main server
    			url = mServerUrl + "/feeds/notify_reading";
    			responseEntity = sendSecure(url, nvps);
    		} 
    		
    		if(responseEntity != null) {
    			json_resp = mParser.parseResponse(responseEntity);
    		}
	    }
		
		return json_resp;
		
	} 
	
	/**
	 * notifyTopic
	 */
	public JSONObject notifyTopic(HashMap<String, String> data) {
		// Same two-step edge-then-main pattern as notifyReading, for the topic statistics
		// endpoint.
		JSONObject json_resp = null;
		
		List<BasicNameValuePair> nvps = getHtmlRequest(data);

        nvps.add(new BasicNameValuePair("VERSION", "6.48"));
		
        if (Utils.isConnected(mContext)) {
        	String url = "https://edge.feeds.example/topicstats/notify_topic";
        	HttpEntity responseEntity = sendSecure(url, nvps);
    		if(responseEntity == null) {
    			// Fall back to the main server
    			url = mServerUrl + "/topicstats/notify_topic";
    			responseEntity = sendSecure(url, nvps);
    		} 
    		
    		if(responseEntity != null) {
    			json_resp = mParser.parseResponse(responseEntity);
    		}
	    }
		
		return json_resp;
		
	} 
	


	/**
	 * getToken
	 * 
	 * Requests a comment token.
	 */
	
	public LinkedTreeMap<?, ?> getToken(HashMap<String, String> data) {
		
		// Requests a comment token over the Apache path, with the Wi-Fi retry, and parses the body
		// with Gson into a LinkedTreeMap. It returns null when offline, when both attempts fail,
		// or when the body cannot be read or parsed.
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		LinkedTreeMap<?,?> resp = null;
		
    	nvps.add(new BasicNameValuePair("VERSION", Utils.getReleaseVersion(mContext)));
    	
    	String url = (mServerUrl + "/feedcomments/get_token").replace("http://","https://");
    	HttpEntity responseEntity;
    	
    	if (Utils.isConnected(mContext)) {
    		responseEntity = sendSecure(url, nvps);

    		if (responseEntity == null
    				&& Utils.isNetworkTypeWifi(mContext) == true) {
    			// On Wi-Fi, retry with the alternate server
    			url = (mServerUrlAlt + "/feedcomments/get_token").replace("http://","https://");
    			responseEntity = sendSecure(url, nvps);
    		} 
    		
    		if(responseEntity != null) {
    			try {
    				// Reads the whole entity into a string; an IOException from the read is caught
    				// just below and turns into a null result.
    				String json_string = retrieveInputString(responseEntity);
    				resp = gson.fromJson(json_string, LinkedTreeMap.class);
    			} catch (IOException | JsonSyntaxException | IllegalStateException e) {
    				resp = null;
    			}
    		} 
    	}

		return resp;
	}

	
	/**
	 * Here action is a complete URL rather than a path on mServerUrl. The request is tagged with
	 * TAG so cancelPending can match it. It returns null when offline, on a non-success status, on
	 * an IOException or on an unparsable body.
	 */
	public Map<String,Object> genericRequest(String action, HashMap<String, String> data) {

		Map<String,Object> resp = null;

		HashMap<String, String> nvps = getHtmlRequestMap(data);

		try {
			nvps.put("VERSION", Utils.getReleaseVersion(mContext));
		} catch (Exception e) {
			// Send the request without a version
		}

		String url = "";
		//  Switch to https
		url += action;
		url = url.replace("http://","https://");


		// Runs before the connectivity check, so it happens even when the method then returns null
		// for being offline.
		this.cancelPending();

		Request request;
		RequestBody requestBody;

		if (!Utils.isConnected(mContext)) {
			return null;
		}

		MultipartBody.Builder build;

		build = new MultipartBody.Builder();
		build.setType(MultipartBody.FORM);
		for (String key : nvps.keySet()) {
			build.addFormDataPart(key, nvps.get(key));
		}
		requestBody = build.build();

		// Tagging with TAG is what lets cancelPending pick this call out from others.
		request = new Request.Builder()
				.url(url)
				.post(requestBody)
				.tag(TAG)
				.build();


		try {
			Response response = getOkHttpClient().newCall(request).execute();
			String json_string = response.body().string();

			if((response == null) || (response.isSuccessful() == false) || (json_string == null)) {
				return null;
			} else {
				try {
					// Gson fills an Object-typed map with Double for every JSON number, so callers
					// reading numeric fields must expect doubles.
					resp = gson.fromJson(json_string, LinkedTreeMap.class);
				} catch (JsonSyntaxException | IllegalStateException e) {
					resp = null;
				}
			}

		} catch (IOException e) {
			return null;
		}


		return resp;

	}



	/**
	 * pullComments
	 */
	
	public LinkedTreeMap<?, ?> pullComments(HashMap<String, String> data) {

		// Cancels tagged calls, then pulls comments over the Apache path with the Wi-Fi retry and
		// parses the reply like getToken.
		List<BasicNameValuePair> nvps = getHtmlRequest(data);
		LinkedTreeMap<?,?> resp = null;
		

		this.cancelPending();

    	nvps.add(new BasicNameValuePair("VERSION", Utils.getReleaseVersion(mContext)));
    	
    	String url = (mServerUrl + "/feedcomments/pull").replace("http://","https://");
    	HttpEntity responseEntity;
    	
    	if (Utils.isConnected(mContext)) {
    		responseEntity = sendSecure(url, nvps);

    		if (responseEntity == null
    				&& Utils.isNetworkTypeWifi(mContext) == true) {
    			// On Wi-Fi, retry with the alternate server
    			url = (mServerUrlAlt + "/feedcomments/pull").replace("http://","https://");
    			responseEntity = sendSecure(url, nvps);
    		} 
    		
    		if(responseEntity != null) {
    			try {
    				String json_string = retrieveInputString(responseEntity);
    				resp = gson.fromJson(json_string, LinkedTreeMap.class);
    			} catch (IOException | JsonSyntaxException | IllegalStateException e) {
    				resp = null;
    			}
    		} 
    	}
    	
		return resp;
	}

	/**
	 * postComment
	 * 
	 * Submit a comment to the server
	 * 
	 * @return HashMap<String, Object>
	 */
	
	public HashMap<String,Object> postComment(HashMap<String, String> data, CountingFileRequestBody.ProgressListener listener) {
		// Builds a multipart comment with an optional media file and an optional video thumbnail,
		// plus every text field. The caller's listener covers only the media part.
		HashMap<String,String> nvps = getHtmlRequestMap(data);
		HashMap<String,Object> resp = null;

		// Not wrapped in try here, so anything getReleaseVersion throws reaches the caller.
		nvps.put("VERSION", Utils.getReleaseVersion(mContext));
    	
    	String url = mServerUrl + "/feedcomments" + "/push";

		url = url.replace("http://", "https://");
		Request request;
		RequestBody requestBody;
		
		if (!Utils.isConnected(mContext)) {
			return null;
		} 
		
		if (!Utils.isConnected(mContext)) {
			return null;
		}
		
		File cache_dir = null;
		// Picks a subfolder of external storage when it is mounted, and otherwise the app's cache
		// directory, creating it if absent.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cache_dir = new File(Environment.getExternalStorageDirectory(),
					"data/africalive");
		} else {
			cache_dir = mContext.getCacheDir();
		}

		if (cache_dir.exists() == false) {
			cache_dir.mkdirs();
		}

		String filetype = null;
		String filename = null;
		String filepath = null;
		String filepath_thumb = null;

		// These keys are the uppercased forms made by getHtmlRequestMap, so a caller may pass
		// "media_filepath". They also stay in nvps and are sent again as text parts in the loop
		// below.
		if(nvps.containsKey("MEDIA_FILETYPE")) {
			filetype = nvps.get("MEDIA_FILETYPE");
		} 
		
		if(nvps.containsKey("MEDIA_FILENAME")) {
			filename = nvps.get("MEDIA_FILENAME");
		}

		if(nvps.containsKey("MEDIA_FILEPATH")) {
			filepath = nvps.get("MEDIA_FILEPATH");
		}

		if(nvps.containsKey("MEDIA_VIDEOTHUMB")) {
			filepath_thumb = nvps.get("MEDIA_VIDEOTHUMB");
		}

		MultipartBody.Builder build;

		build = new MultipartBody.Builder();
		build.setType(MultipartBody.FORM);

		// The media part is added only when the path and name are non-empty, the type is non-null
		// and the file exists. Otherwise the comment goes out with text fields only and no error.
		if((filepath!=null) && (!filepath.equals("") && (filename!=null) && (!filename.equals("")) && (filetype!=null))) {
			
				// Resolving against "/" makes "sdcard/x.jpg" and "/sdcard/x.jpg" name the same
				// file, /sdcard/x.jpg.
				File stored_file_in =  new File("/", filepath);
				if(stored_file_in.exists()) {
					CountingFileRequestBody cbody = null;
					cbody = new CountingFileRequestBody(stored_file_in, filetype, listener);
					build.addFormDataPart("media", filename, cbody);
				}
		}

		// The thumbnail is gated on the media name and type too, so without them a valid thumbnail
		// path is not sent.
		if((filepath_thumb!=null) && (!filepath_thumb.equals("") && (filename!=null) && (!filename.equals("")) && (filetype!=null))) {

			File stored_file_thumb =  new File(filepath_thumb);
			if(stored_file_thumb.exists()) {
				CountingFileRequestBody cbody = null;
				cbody = new CountingFileRequestBody(stored_file_thumb, MEDIA_TYPE_PNG.toString(), null);
				// The part's filename is the thumbnail path plus ".png", so "/x/t" is sent as
				// "/x/t.png", always with the image/png type and no progress listener.
				build.addFormDataPart("thumb", filepath_thumb + ".png", cbody);
			}

		}

		// Text parts come after the file parts, so the body order is media, thumb, then fields.
		for (String key : nvps.keySet()) {
			build.addFormDataPart(key, nvps.get(key));
		}
		requestBody = build.build();

		request = new Request.Builder()
            .url(url)
            .post(requestBody)
            .build();


	    try {
			// This request carries no tag, so cancelPending never matches it.
			Response response = getOkHttpClient().newCall(request).execute();
			String json_string = response.body().string();

			if((response == null) || (response.isSuccessful() == false) || (json_string == null)) {
				return null;
			} else {
				try {
					resp = gson.fromJson(json_string, HashMap.class);
				} catch (JsonSyntaxException | IllegalStateException e) {
					resp = null;
				}
			}

	    } catch (IOException e) {
	    	return null;
	    }

		return resp;


	}
	
	/**
	 * postAvatar
	 * 
	 * Upload a profile image to the server
	 * 
	 * @return HashMap<String,Object>
	 */

	public HashMap<String, Object> postAvatar(HashMap<String, String> data, String filepath) {
		// Uploads one avatar image plus the text fields. Unlike postComment, filepath is resolved
		// inside the chosen cache directory, and a missing file simply leaves the image part out.
		HashMap<String,String> nvps = getHtmlRequestMap(data);
		HashMap<String, Object> resp = null;

		nvps.put("VERSION", Utils.getReleaseVersion(mContext));

    	String url = (mServerUrl + "/feedcomments/update_profile").replace("http://","https://");

		RequestBody requestBody;
		Request request;
		
		if (!Utils.isConnected(mContext)) {
			return null;
		} 

		File cache_dir;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cache_dir = new File(Environment.getExternalStorageDirectory(),
					"data/africalive");
		} else {
			cache_dir = mContext.getCacheDir();
		}

		if (cache_dir.exists() == false) {
			cache_dir.mkdirs();
		}


		MultipartBody.Builder build;

		build = new MultipartBody.Builder();
		build.setType(MultipartBody.FORM);

		if((filepath!=null) && (!filepath.equals(""))) {
				File stored_file_in =  new File(cache_dir, filepath);
				if(stored_file_in.exists()) {
					// The match is case-sensitive: "a.jpeg" goes as image/jpeg, while "a.JPG"
					// falls to the final branch and is sent as image/png.
					if(filepath.endsWith(".png")) {
						build.addFormDataPart("image", filepath, RequestBody.create(MEDIA_TYPE_PNG, stored_file_in));
					} else if ((filepath.endsWith(".jpg")) || (filepath.endsWith(".jpeg"))) {
						build.addFormDataPart("image", filepath, RequestBody.create(MEDIA_TYPE_JPG, stored_file_in));
					} else {
						build.addFormDataPart("image", filepath, RequestBody.create(MEDIA_TYPE_PNG, stored_file_in));
					}
				}
		}

		for (String key : nvps.keySet()) {
			build.addFormDataPart(key, nvps.get(key));
		}

		requestBody = build.build();
		request = new Request.Builder()
            .url(url)
            .post(requestBody)
            .build();

	    try {
			Response response = getOkHttpClient().newCall(request).execute();
			String json_string = response.body().string();

			if((response == null) || (response.isSuccessful() == false) || (json_string == null)) {
				return null;
			} else {
				try {
					resp = gson.fromJson(json_string, HashMap.class);
				} catch (JsonSyntaxException | IllegalStateException e) {
					resp = null;
				}
			}

	    } catch (IOException e) {
	    	return null;
	    }

		return resp;


	}
	
	public HashMap<String, Object> notifyAbuse(HashMap<String, String> data) {

		// Sends the abuse report as a tagged multipart POST and parses the JSON reply into a
		// HashMap. It returns null when offline, on failure or on an unparsable body.
		HashMap<String, String> nvps = getHtmlRequestMap(data);
		HashMap<String, Object> resp = null;

    	nvps.put("VERSION", Utils.getReleaseVersion(mContext));
    	
    	String url = (mServerUrl + "/feedcomments/notify_abuse").replace("http://","https://");
    	Request request;
    	RequestBody requestBody;

    	if (!Utils.isConnected(mContext)) {
			return null;
		} 
    	
    	if (!Utils.isConnected(mContext)) {
			return null;
		}
    	
		MultipartBody.Builder build;

		build = new MultipartBody.Builder();
		build.setType(MultipartBody.FORM);
		for(String key : nvps.keySet()) {
			build.addFormDataPart(key, nvps.get(key));
		}
		requestBody = build.build();

		request = new Request.Builder()
            .url(url)
            .post(requestBody)
            .tag(TAG)
            .build();

		try {
			Response response = getOkHttpClient().newCall(request).execute();
			String json_string = response.body().string();

			if((response == null) || (response.isSuccessful() == false) || (json_string == null)) {
				return null;
			} else {
				try {
					resp = gson.fromJson(json_string, HashMap.class);
				} catch (JsonSyntaxException | IllegalStateException e) {
					resp = null;
				}
			}

		} catch (IOException e) {
			return null;
		}

	    return resp;
		
	}
	

	
    /**
     * Posts a station over the Apache path with the Wi-Fi retry and returns only the RESP string.
     * The result is null on failure, on an unparsable reply or when the reply has no RESP field.
     */
    public String submitStation(HashMap<String, String> data){
        JSONObject json_resp = null;
        
        List<BasicNameValuePair> nvps = getHtmlRequest(data);

        nvps.add(new BasicNameValuePair("VERSION", Utils.getReleaseVersion(mContext)));
        
        String url = mServerUrl + "/globalmedias/addstation";
        HttpEntity responseEntity = sendSecure(url,nvps);

        if (responseEntity == null
        		&& Utils.isNetworkTypeWifi(mContext) == true) {
        	// On Wi-Fi, retry with the alternate server

        	url = mServerUrlAlt + "/globalmedias/addstation";
        	responseEntity = sendSecure(url,nvps);
        } 
        
        if(responseEntity != null) {
        	json_resp = mParser.parseResponse(responseEntity);
        	if(json_resp != null) {
				try {
					return json_resp.getString("RESP");
				} catch(JSONException e) {
					Log.d(TAG, "No RESP field ");
				}
        	}
        }

        return null;
        
    }

    /*
    * getCountryMedia
    *
    * Get medias and save before returning the entire structure.
    * */

    public JSONObject getCountryMedia(HashMap<String, String> data) {

        // Unlike getCountries, it does no signature check: every parsed reply overwrites the
        // cached media for the country.
        JSONObject json_resp = null;


        List<BasicNameValuePair> nvps = getHtmlRequest(data);
        // The raw lookup is case-sensitive on "country", while getHtmlRequest sends the same entry
        // as COUNTRY; a caller passing "COUNTRY" gets a null key here.
        String country = data.get("country");
        nvps.add(new BasicNameValuePair("VERSION", Utils.getReleaseVersion(mContext)));

        String url = mServerUrl + "/globalmedias/getmedias";
        HttpEntity responseEntity = sendSecure(url,nvps);

        // Clears mSignature even though this method never sets it.
        mSignature = null;
        if (responseEntity == null
                && Utils.isNetworkTypeWifi(mContext) == true) {
            // On Wi-Fi, retry with the alternate server

            url = mServerUrlAlt + "/globalmedias/getmedias";
            responseEntity = sendSecure(url,nvps);
        }

        if(responseEntity != null) {
            json_resp = mParser.parseResponse(responseEntity);
            if(json_resp != null) {
                mSettings.saveCountryMedia(country, json_resp.toString());
            }
        }

        return json_resp;
    }
    
	/**
	 * Drops entries whose value is null or empty and uppercases the keys, so
	 * {"country":"sn","page":""} becomes {"COUNTRY":"sn"}. Keys that collide after uppercasing,
	 * such as "id" and "ID", keep whichever value the iteration reaches last.
	 */
	public HashMap<String, String> getHtmlRequestMap(HashMap<String, String> data) {
		
		HashMap<String,String> nvps = new HashMap<>();
		 
		for(Map.Entry<String, String> current: data.entrySet()) {
			if( (current!=null) && (current.getValue()!=null) && (current.getValue().compareTo("")!=0) ) {
				nvps.put(current.getKey().toUpperCase(), current.getValue());
			}
		}
		return nvps;
	}

	/**
	 * Applies the same filter and key uppercasing as getHtmlRequestMap, but keeps colliding keys
	 * as separate pairs.
	 */
	public List<BasicNameValuePair> getHtmlRequest(HashMap<String, String> data) {
		List<BasicNameValuePair> nvps = new ArrayList<>();
		
		for(Map.Entry<String, String> current: data.entrySet()) {
			if( (current!=null) && (current.getValue()!=null) && (current.getValue().compareTo("")!=0) ) {
				nvps.add(new BasicNameValuePair(current.getKey().toUpperCase(), current.getValue()));
			}
		}
		return nvps;
	}
	
    /**
     * Cancels every queued or running call whose request tag equals TAG.
     */
    public void cancelPending() {
    	// getOkHttpClient builds a fresh client, and its dispatcher is new on every call.
    	for (Call call : this.getOkHttpClient().dispatcher().queuedCalls()) {
    		if (call.request().tag().equals(TAG)) {
    			call.cancel();
    		}
    	}
    	for (Call call : this.getOkHttpClient().dispatcher().runningCalls()) {
    		if (call.request().tag().equals(TAG)) {
    			call.cancel();
    		}
    	}
    }
	
	
    /**
     * Posts the pairs form-encoded and returns the entity only for status 200. Any other status,
     * such as 201, 204 or 404, and any exception all give null, so callers cannot tell these cases
     * apart and treat them all as a reason to retry or to fail.
     */
    public HttpEntity sendSecure(String url_to_call, List<BasicNameValuePair> nvps) {
    	
    	HttpEntity responseEntity = null;
    	boolean success = false;
    	
    	// Settings to give up after a few seconds
    	HttpParams httpParameters = new BasicHttpParams();
    	// Set the timeout for now to 50 seconds.
    	int timeoutConnection = 50000;
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    	// Set the default socket timeout (SO_TIMEOUT) 
    	// in milliseconds which is the timeout for waiting for data.
    	int timeoutSocket = 45000;
    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    	    	
    	HttpPost httppost = new HttpPost(url_to_call);
    	DefaultHttpClient httpclient = HttpClientFactory.getThreadSafeClient();
    	// The client's parameters are replaced with these timeouts before each request.
    	httpclient.setParams(httpParameters);
    	
    	try {
        	
        	// Pairs are URL-encoded as UTF-8, so non-ASCII values survive the round trip.
        	httppost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
    		HttpResponse response = httpclient.execute(httppost);
    		Log.i(TAG, "response StatusLine: "+response.getStatusLine().toString());
    		responseEntity = response.getEntity();

    		Log.i(TAG, "Set response to responseEntity");
    		
    		StatusLine status = response.getStatusLine();
    		if (status.getStatusCode() == 200) {
    			success = true;
    		}
    	} catch (Exception e) {
    		Log.e(TAG, "Request Failed: "+e.getMessage());
    		responseEntity = null;
    	}
    	
    	if (success) {
    		return responseEntity;
    	} else {
    		return null;
    	}
    	
    }

    /**
     * Copies the entity stream in 512-byte chunks into memory and decodes it with the platform
     * default charset, which is UTF-8 on Android. Any IOException is replaced by one with a fixed
     * message.
     */
    protected String retrieveInputString(HttpEntity httpEntity) throws IOException {
        try {
            InputStream inputStream = httpEntity.getContent();

            int iRead;
            byte[] sBuffer = new byte[512];
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            while ((iRead = inputStream.read(sBuffer)) != -1) {
                content.write(sBuffer, 0, iRead);
            }

            return new String(content.toByteArray());
        } catch (IOException e) {
            throw new IOException("Problem communicating with the server");
        }

    }


	/**
	 * Each call returns a new client with 60-second connect and read timeouts, so calls made
	 * through separate invocations share no dispatcher.
	 */
	public static OkHttpClient getOkHttpClient() {
		// Uses the platform's default certificate and hostname verification
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		OkHttpClient okHttpClient = builder
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.build();
		return okHttpClient;
	}

}
