/*
 * Downloads RSS/RDF feeds over HTTP and turns them into lists of article maps, and downloads,
 * scales and stores feed icons. A feed read may first make a separate request to learn the
 * character encoding, from the Content-Type header or the XML declaration. It then opens the feed
 * with a user agent picked from Config.WEB_AGENTS_LIST, follows one redirect, skips the download
 * when Last-Modified matches a stored value, and hands the stream to parseFeed. Status codes
 * travel back to callers through a shared MutableInt, with 800 set when encoding detection times
 * out.
 */
package com.sellenor.afriquelive.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Xml;

import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.utils.FeedXMLHandler;
import com.sellenor.afriquelive.utils.MutableInt;
import com.sellenor.afriquelive.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;

public class FeedReader {
	/**
	 * Settings singleton, filled in by the constructor; read() records each feed's Last-Modified
	 * value in it.
	 */
	private Settings mSettings = null;
	
	private Context mContext;
	/**
	 * Assigned by the background thread started in the constructor, so it stays null until that
	 * thread has run.
	 */
	private File cacheDir;
	
	private static final String TAG = FeedReader.class.getName();
    /**
     * User agent sent on feed connections; chosen at random once by getConnection and replaced
     * with a new random pick each time detectStreamEncoding runs.
     */
    String mUser_agent;
	
	
	public FeedReader(Context ctx) {
		this.mContext = ctx;
		
		// create the cache directory
		Thread cache_dir_thread = new Thread(new Runnable() {
			@Override
	        public void run() {
				// External storage is preferred; otherwise the app's internal cache is used, and
				// Utils.getStorageDir() if that is null too.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		        	cacheDir = new File(Environment.getExternalStorageDirectory(),"data/africalive");
		        else
		            cacheDir = mContext.getCacheDir();
		        
		        if(cacheDir == null) 
		        	cacheDir = Utils.getStorageDir();

		        // create the cache directory
		        if (!cacheDir.exists())
		            cacheDir.mkdirs();
			}
		});
        // start the thread
		cache_dir_thread.start();
		
		// Settings is fetched synchronously, so it is ready as soon as the constructor returns,
		// unlike cacheDir.
		mSettings = Settings.getInstance(ctx);		
	}
	
	
	/**
	 * Parses an XML feed stream with FeedXMLHandler and returns its articles, or null when the
	 * stream is null. Parse errors are printed and swallowed, and the handler's getArticles result
	 * is still returned, so a failed parse yields whatever the handler holds.
	 */
	public ArrayList<HashMap<String, String>> parseFeed(InputStream is, String favicon, String encoding, String url) {
		ArrayList<HashMap<String, String>> articles = null;
			 
		 // Parse the feed
			if( is != null) {
				FeedXMLHandler myfeedHandler = null;

				 try {
						 myfeedHandler = new FeedXMLHandler(favicon, encoding, mContext);
					 
					 InputSource is2 = new InputSource(is);
					 // Example: encoding "ISO-8859-1" matches ISO_8859_1 once its underscore
					 // becomes a dash, while "windows-1252" matches no Xml.Encoding value and
					 // stays UTF_8.
					 Xml.Encoding enc = Xml.Encoding.UTF_8;
					 // The stream is parsed in the detected encoding when Xml supports it, and as
					 // UTF-8 otherwise. is2 is never used.
					 for (Xml.Encoding e : Xml.Encoding.values())
						 if (e.name().replace('_', '-').equalsIgnoreCase(encoding)) enc = e;
					 Xml.parse(is, enc, myfeedHandler);
		                
				 } catch (Exception e) {
					 System.out.println("XML Pasing Excpetion = " + e);
				 }
				
				
				if(myfeedHandler != null)
					articles = myfeedHandler.getArticles();
			}

		return articles;
	}
	
	
	/**
	 * Convenience form with no stored Last-Modified value, a throwaway status holder and timeout
	 * 0, so the encoding is detected first.
	 */
	public ArrayList<HashMap<String, String>> read(String url, String name, String favicon) {		
		return read(url, name, favicon, null, new MutableInt(0));
	}
	
	
	/**
	 * Creates, but does not connect, a GET connection with the given connect and read timeout in
	 * milliseconds and the cached user agent.
	 */
	public HttpURLConnection getConnection(String urlToConnect, MutableInt status, int timeout) throws MalformedURLException,
																										IOException {
    	HttpURLConnection urlConnection;
		if (mUser_agent == null) {
			int rnd = Utils.randInt(0, Config.WEB_AGENTS_LIST.size()-1); 
    		mUser_agent = Config.WEB_AGENTS_LIST.get(rnd);
		}
		
		if(urlToConnect.contains("https://")){
			urlConnection = (HttpsURLConnection) (new URL(urlToConnect).openConnection());
			try {
				((HttpsURLConnection)urlConnection).setSSLSocketFactory(HttpClientFactory.getSocketFactory());
			} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
	
			}
		} else{
			URL sourceUrl = new URL(urlToConnect);
		    urlConnection = (HttpURLConnection) sourceUrl.openConnection();
		}
    	urlConnection.setConnectTimeout(timeout);
		urlConnection.setReadTimeout(timeout);
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoInput(true);
		
		urlConnection.setRequestProperty("User-Agent", mUser_agent );
		
		
    	return urlConnection;
	}
	
	
	/**
	 * Passes timeout 0, which makes the six-argument read detect the encoding before fetching.
	 */
	@SuppressWarnings("unused")
	public ArrayList<HashMap<String, String>> read(String url, String name, String favicon, String prev_last_modified, MutableInt status) {
    	return read(url, name, favicon, prev_last_modified, status, 0);
	}
	
	

	// If timeout<=0 detect the encoding first and use the default timeout
	public ArrayList<HashMap<String, String>> read(String url, String name, String favicon, String prev_last_modified, MutableInt status, int timeout) {		
		ArrayList<HashMap<String, String>> articles = null;
		boolean redirect = false;		
		HttpURLConnection urlConnection = null;
		// Used when timeout <= 0; a positive timeout replaces it and also skips encoding
		// detection, so the feed is then parsed as UTF-8.
		int def_timeout = 10000;

		if(url == null) return articles;
		if(url.length()==0) return articles;
		
		// make sure we have an internet connection
		if(!Utils.isConnected(mContext)) return articles;
		
		// make sure the url starts with http
		if(!url.startsWith("http")) url = "http://" + url;
		
		String encoding = "UTF-8";
		Thread thisThread = Thread.currentThread();
		try {
			
			URL sourceUrl = new URL(url);

			// detect charset encoding
			if(timeout <= 0) {
				// This is a separate request to the same URL before the feed itself is fetched; a
				// timeout there leaves status 800 and ends the read with null.
				encoding = detectEncoding(sourceUrl, status);
				if(encoding == null) encoding = "UTF-8";
				// stop if the stream didn't answer with OK
				if(status.value != HttpURLConnection.HTTP_OK) return null;					
			}
			else
				def_timeout = timeout;
			
			// process the rss or rdf feed
			urlConnection = getConnection(url, status, def_timeout);
			urlConnection.connect();
			
			// 301, 302 and 303 are accepted here so the redirect branch below can follow them; any
			// other non-200 code ends the read.
			int http_status = urlConnection.getResponseCode();
			status.value = http_status;
			
			// make sure the header is ok
			if(http_status != HttpURLConnection.HTTP_OK
					&& http_status != HttpURLConnection.HTTP_MOVED_PERM
					&& http_status != HttpURLConnection.HTTP_MOVED_TEMP
					&& http_status != HttpURLConnection.HTTP_SEE_OTHER)
				return articles;
			
			
			// if redirected, open the new connection
			if(http_status != HttpURLConnection.HTTP_OK && (http_status == HttpURLConnection.HTTP_MOVED_TEMP
					|| http_status == HttpURLConnection.HTTP_MOVED_PERM
					|| http_status == HttpURLConnection.HTTP_SEE_OTHER))
		       redirect = true;
		    
		    if (redirect) {        
		    	// Only one hop is followed: the redirected request must answer 200. Cookies from
		    	// the first response are sent back on the second request.
		    	url = urlConnection.getHeaderField("Location"); 
		    	String cookies = urlConnection.getHeaderField("Set-Cookie");
		    	
		    	urlConnection = getConnection(url, status, def_timeout);	    	
		    	urlConnection.setRequestProperty("Cookie", cookies);       	
		    	urlConnection.connect();
		      
		    	http_status = urlConnection.getResponseCode();		    	
		    	status.value = http_status;
		    	if(http_status != HttpURLConnection.HTTP_OK)
					return null;
		      
		    }
			
			// getLastModified returns 0 when the header is missing, and a 0 value never counts as
			// unchanged, so such feeds are downloaded every time.
			Long last_mod = urlConnection.getLastModified();
			 			
			// if prev_last_modified is not null and it's the same with the one in local db then don't download again
			if(prev_last_modified != null) {
				if(last_mod != 0 && prev_last_modified.equals(last_mod.toString())) {
					return articles;
				}
			}	
			
			// Stored under the final URL, which after a redirect is the Location target rather
			// than the URL passed in.
			mSettings.updateStreamLastUpdate(url, last_mod.toString());

			// get the input stream
			InputStream feed_inputStream = urlConnection.getInputStream();
			if(feed_inputStream == null) return articles;

			// parse the feed and get all the articles
			articles = parseFeed(feed_inputStream, favicon, encoding, url);
	
			// force garbage collection
			System.gc();

		} catch(Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			return articles;
		}
		
		return articles;
	}
	
	
	// get favicon from image_url and save it to storage
	public String getFavicon(String url_hash, String image_url) {
        // Stores the icon in app-private files as the hash of image_url plus ".png" and reuses
        // that file on later calls without downloading. Returns Config.RSS_ICON when the download
        // or decode fails, null when offline, and otherwise Config.APP_DIR plus "/" and the file
        // name.
        FileOutputStream fav_out_file;
        String new_icon, favicon_filename = null;
	    new_icon = null;
		
		// make sure we have an internet connection
		if(!Utils.isConnected(mContext)) return null;
		
		try {
			String favicon_hash = Utils.getFaviconUrlHash(image_url);
			String favicon_url = image_url;
			// set favicon's filename
			favicon_filename = favicon_hash + ".png";
			
			if(!mContext.getFileStreamPath(favicon_filename).exists()){
				InputStream is = fetch(favicon_url, false);
				if(is == null) return Config.RSS_ICON;
				Bitmap bmp = BitmapFactory.decodeStream( new BufferedInputStream(is) );
				if(bmp == null) return Config.RSS_ICON;
				
				// Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
				fav_out_file = mContext.openFileOutput(favicon_filename, 0);
			    Bitmap favicon_bmp = scaleIcon(bmp);
			    favicon_bmp.compress(Bitmap.CompressFormat.PNG, 90, fav_out_file);								
			}
        } catch (FileNotFoundException exception) {
	    } catch (Exception e) {
        }
			    
	    new_icon = Config.APP_DIR+"/"+favicon_filename;
	    return new_icon;
	}

	
	// fetch the content at the given address
	public InputStream fetch(String address_url, Boolean use_mobile_header) {
		// Issues a GET with a fixed mobile or desktop user agent and returns the response body
		// stream only for status 200; a null address, no connection, other statuses or any
		// exception give null.
		URI uri;
		InputStream stream = null;
		
		if(address_url != null) {
			HttpClient client = new DefaultHttpClient();
			// check for a valid internet connection
			if(Utils.isConnected(mContext)) {
		        try {
		            uri = new URI(address_url);
		            HttpGet method = new HttpGet(uri);
		            // send a mobile or a desktop user agent
		            if(use_mobile_header)
		                method.setHeader(
		                        "User-Agent",
		                        "Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
		            else
		                method.setHeader(
		                        "User-Agent",
		                        "Mozilla/5.0 (Linux; U; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
		
		            HttpResponse res = client.execute(method);
		            HttpEntity e = res.getEntity();
		            StatusLine status = res.getStatusLine();
		            
		            if(status.getStatusCode() == HttpStatus.SC_OK) {
		                stream = e.getContent();
		            }
		
		        } catch (Exception e) {
		        	// do nothing
		        }	        
			}	
		}
		
		return stream;
	}
	
	
	// function for scaling the favicons
	static Bitmap scaleIcon(Bitmap bitmap) {		
		// Icons under 94 pixels tall are resized to 48x48 and drawn at offset 8 on a 64x64 canvas
		// over a white 48x48 square, leaving an 8-pixel transparent border; a 32x32 icon, for
		// example, is upscaled to 48x48. Taller icons are resized straight to 64x64, ignoring
		// aspect ratio.
		Bitmap scaled = null;		
		int ImageWidth = 64;
		int ImageHeight = 64;
		Paint sStrokePaint;

		if(bitmap == null) return null;
		
		if(bitmap.getHeight() < (ImageHeight + 30) ) {
			scaled = Bitmap.createBitmap(ImageWidth, ImageHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(scaled);
			sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			sStrokePaint.setAntiAlias(false); 
			sStrokePaint.setColor(0xFFFFFFFF);			
			canvas.drawRect(8, 8, ImageHeight-8, ImageWidth-8, sStrokePaint);
			Bitmap scaled2 = Bitmap.createScaledBitmap(bitmap, ImageHeight-16, ImageWidth-16, true);
			canvas.drawBitmap(scaled2, 8, 8, sStrokePaint);
			sStrokePaint.setAntiAlias(true); 
		} else if(bitmap.getHeight() > ImageHeight)
			scaled = Bitmap.createScaledBitmap(bitmap, ImageHeight, ImageWidth, true);
		else
			scaled = bitmap;
			
		return scaled;
	}
	
	
    /**
     * Fallback encoding detection over HttpURLConnection with 10-second timeouts. Returns null for
     * a non-200 status, otherwise Utils.detectStreamEncoding on the body; an IOException gives
     * "UTF-8", and a timeout also sets status 800.
     */
    private String detectStreamEncoding(URL urlObj, MutableInt status) {
    	HttpURLConnection connection = null;
    	try {
			connection = (HttpURLConnection) urlObj.openConnection();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    	connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		
		try {
			connection.setRequestMethod("GET");
		} catch (ProtocolException e1) {
			e1.printStackTrace();
		}		
		connection.setDoInput(true);
		
		int rnd = Utils.randInt(0, Config.WEB_AGENTS_LIST.size()-1); 
		mUser_agent = Config.WEB_AGENTS_LIST.get(rnd);
		connection.setRequestProperty("User-Agent", mUser_agent );
    	
    	try {
    		status.value = connection.getResponseCode();
    	} catch (MalformedURLException e) {
    		return "UTF-8";
    	} catch (SocketTimeoutException e) {
    		status.value = 800;
    		return "UTF-8";
    	} catch (IOException e) {
    		return "UTF-8";
    	}
    	try {
    		return status.value != HttpURLConnection.HTTP_OK ? null : Utils.detectStreamEncoding(connection.getInputStream());
    	} catch (IOException e) {
    		// do nothing
    	}
    	return "UTF-8";
    }
	
    
    /**
     * Tries the charset in Content-Type first, then the encoding attribute of the body's first
     * line, with a 15-second timeout, or 10 seconds on GSM networks. For a 200 response it returns
     * what it found, possibly null; on other statuses or non-timeout errors it falls back to
     * detectStreamEncoding.
     */
    private String detectEncoding(URL urlObj, MutableInt status) {
    	String encoding = null;
    	try {
    		boolean found = false;
    		int timeout = 15000;
    		if(Utils.isNetworkTypeGSM(mContext))
    			timeout -= 5000;
    		HttpParams httpParams = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
    		HttpConnectionParams.setSoTimeout(httpParams, timeout);
    		HttpClient client = new DefaultHttpClient(httpParams);
    		HttpGet httpget = new HttpGet(urlObj.toString());
    		httpget.setHeader(
                    "User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
            final HttpResponse response = client.execute(httpget);
            status.value = response.getStatusLine().getStatusCode();

            // on any other status fall back to reading the stream
            if(status.value == HttpStatus.SC_OK) {
            
	            // look for the charset in the Content-Type header
	            for (Header header : response.getAllHeaders()) {
	            	if (header.getName().equalsIgnoreCase("Content-Type")) {
	            		final String contentTypeVal = header.getValue();
	            		// The lookbehind captures everything after charset= up to a semicolon:
	            		// "text/xml; charset=ISO-8859-1" yields "ISO-8859-1".
	            		final Pattern pattern = Pattern.compile("(?<=charset=)[^;]*");
	            		final Matcher matcher = pattern.matcher(contentTypeVal);
	
	            		if (matcher.find()) {
	            			try {
		                		encoding = matcher.group(0);
		                		found = true;
	            			} catch(Exception e) {
	            				// do nothing
	            			}
	            			// An empty charset= value makes the method return "utf-8" at once.
	            			if (encoding.equals(""))
	            				return "utf-8";
	            		}
	                    // Only the first Content-Type header is examined.
	                    break;
	            	}
	            }
	
	            // if not found get encoding from xml
	            if(!found) {
	                try {
	            		InputStream content = response.getEntity().getContent();
	            		// Example: a first line of <?xml version="1.0" encoding="windows-1252"?>
	            		// is lowercased and yields "windows-1252".
	            		String line = getFirstLine(content).toLowerCase();
	            		Pattern pattern = Pattern.compile(
	            		        "encoding=[\"']([\\w\\-_]+)[\"']");
	            		Matcher matcher = pattern.matcher(line);
	            		if (matcher.find())
	            			encoding = matcher.group(1);
	            		// reset buffer
	            		content.reset();
	                } catch(Exception e) {
	                	// do nothing
	                }
	            }
	            return encoding;
            }
    	} catch (MalformedURLException e) {
    		// do nothing
    	} catch (SocketTimeoutException e) {
    		status.value = 800;
    		return "UTF-8";
    	} catch (IOException e) {
    		// do nothing
    	}
    	
    	// if we don't have encoding try diferent methods
        if(encoding == null)
        	encoding = detectStreamEncoding(urlObj, status);
        return encoding;
    }
    
    
    /**
     * Returns the first line of the stream, null if reading fails, or an empty string for a null
     * stream. The 8192-character buffer may consume more of the stream than that one line.
     */
    private static String getFirstLine(InputStream is) {
    	String line;
    	if (is != null) {
    		line = null;
    		try {
    			BufferedReader reader = new BufferedReader(
    	                new InputStreamReader(is), 8192);
    			line = reader.readLine();
    		} catch (IOException e) {
    			// do nothing
    		}
    	} else
    		line = "";
    	return line;
    }
}
