/*
 * Static helpers shared across the app. They shape strings and URLs (capitalising, favicon
 * addresses, file names, extensions, host names, hex digests) and query the network, accounts,
 * memory and screen. They also find storage paths, schedule the feed-refresh and purge alarms,
 * post a status-bar notification for a feed item, share links, format dates and durations, and
 * load fonts. Methods take a Context only when they need a system service or resources. Three
 * static fields hold shared state: the single progress dialog that the show and hide methods
 * replace and dismiss, the image blacklist index filled by inImageBlackList, and the font cache
 * filled by findFont.
 */
package com.sellenor.afriquelive.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.sellenor.afriquelive.FeedAlarmReceiver;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.receivers.PurgeAlarmReceiver;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.camnews.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;
import org.ocpsoft.prettytime.PrettyTime;

public class Utils {

	private static final String LOG_TAG = Utils.class.getName();
	private static final String TAG = Utils.class.getName();
	/**
	 * Only the most recently shown dialog is kept here, so a second show call drops the reference
	 * to the first and hideProgessDialog can dismiss only the newer one.
	 */
	static ProgressDialog ringProgressDialog;
	/**
	 * Grows for the life of the process; inImageBlackList adds to it and nothing here removes
	 * entries.
	 */
	static ArrayList<String> BlackListIndex = new ArrayList<String>();

	/**
	 * Unlike capitalizeFirst, null input gives an empty string rather than null; empty input is
	 * returned as is, and "abc" becomes "Abc".
	 */
	public static String capitalizeFirstLetter(String original) {
		if (original == null) {
			original = "";
		} else {
			if (original.length() == 0) {
				return original;
			}
			original = original.substring(0, 1).toUpperCase() + original.substring(1);
		}
		return original;
	}

	/**
	 * Queries the content resolver and reads the first row. When no cursor comes back, the URI's
	 * own path is used. Otherwise it tries the image, video and audio data columns in turn and
	 * returns an empty string if all three fail.
	 */
	public static String getRealPathFromURI(Context context, Uri contentURI) {
		String result;
		Cursor cursor = context.getContentResolver().query(contentURI, null, null, null, null);
		if (cursor == null) {
			result = contentURI.getPath();
		} else {
			cursor.moveToFirst();
			// getColumnIndex gives -1 for an absent column and reading index -1 throws, which is
			// what moves control to the next fallback.
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			try {
				result = cursor.getString(idx);
			} catch (Exception ex) {
				try {
					idx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
					result = cursor.getString(idx);
				} catch (Exception ex2) {
					try {
						idx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
						result = cursor.getString(idx);
					} catch (Exception ex3) {
						idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						String name = cursor.getString(idx);
						String path = contentURI.getPath();
						return "";
					}
				}
			}

			cursor.close();
		}
		return result;
	}

	/**
	 * The target folder is created on external storage if needed. The returned path is built even
	 * when the bitmap is null, in which case nothing is written to it.
	 */
	public static String saveBitmap(Bitmap bitmap, String filename){
		File tmpDir = new File (Environment.getExternalStorageDirectory() + "/data/africalive/instar/tmp");
        if(!tmpDir.exists()){
            tmpDir.mkdirs();
        }
        File file = new File(tmpDir+"/"+filename);
		if (bitmap!=null)
			new AndroidBmpUtil().save(bitmap, file.getAbsolutePath());
		return file == null ? null : file.getAbsolutePath();
	}
	
	/**
	 * Returns its input unchanged, or null for null or empty input; it computes no digest.
	 * getRealSHA1 is the variant that hashes.
	 */
	public static String getSHA1(String str){
		if (str==null || str.equals(""))
			return null;
		else
			return str;
	}

    /**
     * Hashes the string's bytes in the platform default charset with SHA-1 and returns 40
     * lowercase hex characters via bytesToHex. It returns null for null or empty input or when the
     * algorithm is unavailable.
     */
    public static String getRealSHA1(String str){
        byte[] defaultBytes;
        String hexToShow = null;
        if (str!=null && !str.equals("")){
            defaultBytes = str.getBytes();
            try{
                MessageDigest algorithm = MessageDigest.getInstance("SHA-1");
                algorithm.reset();
                algorithm.update(defaultBytes);
                byte messageDigest[] = algorithm.digest();
                hexToShow = bytesToHex(messageDigest);
            }catch(NoSuchAlgorithmException nsae){
            }
        }
        return hexToShow;
    }
	
	/**
	 * Returns true only for strings starting with "http" that java.net.URL also parses. A string
	 * such as "httpx:foo" passes the prefix test but fails parsing with an unknown protocol, so it
	 * yields false.
	 */
	public static boolean isURL(String something) {
		if (something == null || something.equals("")) {
			return false;
		}
		boolean isurl = false;
		// The "https" test adds nothing beyond the "http" prefix check, which already covers it.
		if (something.startsWith("http") || something.startsWith("https") ) {
			try {
				URL url = new URL(something);
				isurl = true;
			} catch (MalformedURLException e) {
				isurl = false;
			}
		}
		return isurl;
	}

	/**
	 * Uses the platform's indeterminate ProgressDialog.show, which displays immediately; calling
	 * hideProgessDialog later dismisses it.
	 */
	public static void showProgessDialog(final Context ctxt, String title,
			String message, boolean cancelable) {
		ringProgressDialog = ProgressDialog.show(ctxt, title, message, true);
		ringProgressDialog.setCancelable(cancelable);
		
	}
	
	/**
	 * Builds the dialog with the app's transparent style. Touching outside always closes it,
	 * whatever the cancelable flag says about the back key.
	 */
	public static void showProgessDialog(final Context ctxt,
			String message, boolean cancelable) {
		
		ringProgressDialog = new ProgressDialog(ctxt, R.style.TransparentProgressDialog);
		
		ringProgressDialog.setCancelable(cancelable);
		ringProgressDialog.setCanceledOnTouchOutside(true);
		
		ringProgressDialog.setMessage(message);		
		ringProgressDialog.show();
		
	}

	public static void hideProgessDialog() {
		if (ringProgressDialog != null)
			ringProgressDialog.dismiss();

	}
	
	/**
	 * Each byte becomes two lowercase hex digits, high nibble first. Masking with 0x0f undoes sign
	 * extension: byte 0xAF (-81) shifted right by 4 is 0xFFFFFFFA, masked to 0xA, so the output is
	 * "af".
	 */
	public static String bytesToHex(byte[] b) {
	    char hexDigit[] = {
	        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	        'a', 'b', 'c', 'd', 'e', 'f'
	    };
	    StringBuffer buf = new StringBuffer();
	    for(int j = 0; j < b.length; j++) {
	        buf.append(hexDigit[(b[j] >> 4) & 0x0f]);
	        buf.append(hexDigit[b[j] & 0x0f]);
	    }

	    return buf.toString();
	}

	
	public static void showInfo(Context activity, String msg) {
		if (activity != null)
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showInfo(Context activity, int msg) {
		if (activity != null)
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}
	
    /**
     * Returns true only when an active network exists and its type is Wi-Fi; having no active
     * network yields false.
     */
    public static boolean isNetworkTypeWifi(Context mContext) {        
        ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if (netInfo != null) 
        {
            int netType = netInfo.getType();
            if ((netType == ConnectivityManager.TYPE_WIFI) )
                return true;
        }
        return false;
    }
    
    /**
     * Builds the site's root favicon address from the page URL and passes it through getSHA1. A
     * malformed URL leaves the result null.
     */
    public static String getFaviconUrlHash(String url_str){
        String SHA1Hash = null;
        URL url;
        try {
            url = new URL(url_str);
            SHA1Hash = getSHA1(url.getProtocol() + "://" + url.getAuthority() + "/favicon.ico");
        } catch (MalformedURLException e) {
        } 
        return SHA1Hash;          
    }
    
    public static String getFaviconUrl(String url_str){
        String favicon_url = null;;
        URL url;
        try {
            url = new URL(url_str);
            favicon_url = url.getProtocol() + "://" + url.getAuthority() + "/favicon.ico";
        } catch (MalformedURLException e) {
        } 
        return favicon_url;          
    }

    public static String getCachedFaviconUrl(String url_str){
        String icon_url = null;
        URL url;
        try {
            url = new URL(url_str);
            String favicon_url = url.getProtocol() + "://" + url.getAuthority() + "/favicon.ico";
            // The ImageLoader cache lookup yields null when the icon is absent, and in that case
            // the remote favicon address is returned instead.
            icon_url  = ImageLoader.getFavIconUrlFromCache(favicon_url);
            if(icon_url==null) //Not cached, use the remote url
                icon_url = favicon_url;
        } catch (MalformedURLException e) {
        }
        return icon_url;
    }

	/**
	 * Deletes the folder's direct children last modified before the cutoff; a failed delete is
	 * ignored. A null or missing folder returns at once.
	 */
	public static void deleteOldImages(long days, File folder) {
		
		if (folder == null || !folder.exists())
			return;
		File[] listFiles = folder.listFiles();
		// days is a long, so the product is computed in long and does not overflow. For days = 7
		// the cutoff is now minus 604,800,000 ms.
		long eligibleForDeletion = System.currentTimeMillis() - ((24 * days) * 60 * 60 * 1000);
		for (File listFile : listFiles) {			
			if (listFile.lastModified() < eligibleForDeletion) {
				if (!listFile.delete()) {
				}				
			}
		}
	}
	
	/**
	 * Styles everything from the first " - " to the end in a muted colour at 80% size. For "Title
	 * - Site", sep_pos is 5 and spans cover 5 to 12. It returns null when text is null, has at
	 * most 3 characters, or lacks the separator after index 0.
	 */
	public static Spannable formatTitle(CharSequence text) {
		Spannable WordtoSpan = null;
		if (text != null) {
			int len = text.length();
			if (len > 3) {
				int sep_pos = text.toString().indexOf(" - ");
				if (sep_pos > 0) {
					// The cast requires the caller to pass a Spannable; the spans are set on that
					// same object, which is then returned.
					WordtoSpan = (Spannable) text;
					StyleSpan bss = new StyleSpan(Typeface.NORMAL);
					ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(108, 92, 90));
					WordtoSpan.setSpan(fcs, sep_pos, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					WordtoSpan.setSpan(new RelativeSizeSpan(0.8f), sep_pos, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					WordtoSpan.setSpan(bss, sep_pos, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
		}
		return WordtoSpan;
	}

	/**
	 * Returns true only for a non-null context whose active network reports CONNECTED. A
	 * connecting or suspended network, or none at all, yields false.
	 */
	public static boolean isConnected(Context context){
		boolean status = false;

		if(context != null) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				if (info.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
					status = true;
				} else {
					status = false;
				}
			}
		}
		return status;
	}

    public static String removeBMIShit(String url){
        String res = null;
        if(url==null)
            return res;
        String shit = "/bmi/";
        int pos = url.lastIndexOf(shit);
        if(pos!=-1 && (url.contains("1.1.") || url.contains("1.2."))) {
            res = "http://" + url.substring(pos + shit.length());
        }
        else
            res = url;
        return res;
    }


    /**
     * Splits seconds into zero-padded fields and drops the hour field when it is zero. 3725 gives
     * "01 : 02 : 05"; 125 gives "02 : 05".
     */
    public static String getTotalDuration(int totalDurationInSeconds){
        final int hours = totalDurationInSeconds / 3600;
        final int minutes = (totalDurationInSeconds % 3600) / 60;
        final int seconds = totalDurationInSeconds % 60;

        if( hours > 0 ) {
            return twoDigitString( hours ) + " : " + twoDigitString( minutes ) + " : " + twoDigitString( seconds );
        }
        else {
            return twoDigitString( minutes ) + " : " + twoDigitString( seconds );
        }
    }

    /**
     * Pads values 0 to 9 with a leading zero; values of 10 or more are returned as plain digits.
     */
    private static String twoDigitString(int x ) {
        if (x ==0 ) {
            return "00";
        }

        if(x/10 ==0 ) {
            return "0" + x;
        }

        return String.valueOf(x);
    }

    /**
     * Returns true for a null date. Otherwise it returns false when the elapsed time, in the unit
     * picked below, is at most 60. For example, a refresh 45 minutes ago on API 9 or later gives
     * 45 and so false.
     */
    @SuppressLint("NewApi")
	public static boolean shouldUpdateChannel(Date lastUpdate ){
        boolean shouldUpdate = true;
        if(lastUpdate!=null){
            long diff_ms;
            Date curr = new Date();
            long diff = curr.getTime() - lastUpdate.getTime();
            // On API levels below 9 the difference is measured in seconds rather than minutes, so
            // the same 60 threshold there means one minute.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)  //api_v>=9
                diff_ms = TimeUnit.MILLISECONDS.toMinutes(diff);
            else
                diff_ms = TimeUnit.MILLISECONDS.toSeconds(diff);
            if(diff_ms <= 60 ){//updated within the last hour
            shouldUpdate = false;
            }
        }
        return shouldUpdate;
    }

    /**
     * Returns true when the image string is already in BlackListIndex, or when it contains any
     * entry of bList. On such a match, the image's file name (or the whole string if none can be
     * derived) is added to the index. Null or empty images always give false.
     */
    public static boolean inImageBlackList(Set<String> bList,String image){
        if(image==null || image.equals(""))
            return false;
        // The index is checked against the full image string, while the entries added below are
        // file names from getFileFromImgUrl.
        if(BlackListIndex.contains(image)){
            return true;
        }
        if(bList==null || bList.equals(""))
            return false;
        for (String entry : bList) {
            if(image.contains(entry)){
                String imgFile = getFileFromImgUrl(image);
                if(imgFile==null)
                    imgFile=image;
                BlackListIndex.add(imgFile);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the text after the last dot: "photo.jpg" gives "jpg" and "a.tar.gz" gives "gz". With
     * no dot, substring(-1) throws, the exception is caught and the result is an empty string.
     * Null or empty input gives null.
     */
    public static String getExtension(String file){
        if(file==null || file.equals(""))
            return null;
        String ext = "";
        try {
            ext = file.substring(file.lastIndexOf(".")).replace(".", "");
        }catch (Exception e){}
        return ext;
    }



    public static String getFileFromImgUrl(String imgUrl){
        String path = null;
        try {
            URL aURL = new URL(imgUrl);
            path = aURL.getFile();
            path = URLDecoder.decode(path, "UTF-8");
            String ref = aURL.getRef();
            if(ref !=null)
                path += ref;
        } catch (UnsupportedEncodingException | MalformedURLException e) {
        }

        if(path==null)
            return null;
        // split drops trailing empty strings, so "/dir/" yields "dir". A bare "/" splits to an
        // empty array and stays "/".
        String[] string_list = path.split("/");
        if(string_list.length>0)
            path = string_list[string_list.length-1];
        return path;
    }

    /**
     * Schedules a repeating, inexact wake-up broadcast to FeedAlarmReceiver carrying the last
     * selected code. alarm_time is the interval in minutes.
     */
    public static void startFeedUpdateService(Context context,long alarm_time){
        final  int FEED_UPDTE_ID = 10001;
        AlarmManager service = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, FeedAlarmReceiver.class);
        i.putExtra("code",Settings.getInstance(context).getLastSelectedCode());
        i.putExtra("alarm_event",3000);
        // The fixed request code with FLAG_CANCEL_CURRENT means each call replaces the alarm set
        // by the previous call instead of adding another.
        PendingIntent pending = PendingIntent.getBroadcast(context, FEED_UPDTE_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();

        // The first run lands on a full hour at least 30 minutes away: at 14:10 it is 15:00, at
        // 14:40 it is 16:00.
        int hour_delay = 1;
        if(cal.get(Calendar.MINUTE)>=30)
            hour_delay +=1;


        // Calendar is lenient by default, so at 23:40 hour 25 rolls over to 01:00 the next day.
        cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY)+hour_delay);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarm_time * 60 * 1000, pending);
    }

    /**
     * Schedules PurgeAlarmReceiver to fire every 720 minutes (43,200,000 ms) with request code 0;
     * calling it again replaces the existing pending intent.
     */
    public static void startPurgeService(Context context){
        long alarmTime = 12 * 60; //run every 12 hours
        //Setup periodic alarm every 12 hours
        AlarmManager service = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, PurgeAlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cur_cal = Calendar.getInstance();
        // Setting MINUTE to 720 on the lenient calendar pushes the start 12 hours past the current
        // hour's start: at 14:25 the first run is 02:00 the next day.
        Calendar cal = (Calendar)cur_cal.clone();
        //Start 12 hours past the current hour
        cal.set(Calendar.MINUTE, (int) alarmTime);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmTime * 60 * 1000, pending);
    }

    /**
     * Rebuilds a PendingIntent with the same receiver and request code as startPurgeService so
     * that AlarmManager.cancel matches and removes that alarm.
     */
    public static void stopPurgeService(Context context){
        Intent intent = new Intent(context, PurgeAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Parses the country JSON stored in Settings and returns the "country" value of the first
     * entry whose "code" matches ignoring case. If the data is absent, lacks "COUNTRIES" or has no
     * match, the code is returned.
     */
    public static String getCountryNameFromCode(Context context,String code){
        //Retrieves the name of a country from its code using the stored json data
        Gson gson = new Gson();
        TreeMap<String, Object> countries_data;
        try{
            // Gson turns nested JSON objects into maps and arrays into ArrayLists, which the cast
            // to a list of string maps below relies on.
            countries_data = gson.fromJson(Settings.getInstance(context).getCountries(), TreeMap.class);
        }catch (JsonSyntaxException e){
            // Unparsable JSON falls back to the platform's display name for the region code in the
            // default locale.
            Locale l = new Locale("", code.toUpperCase());
            return  l.getDisplayCountry();
        }
        //No data set yet
        if(countries_data==null) {
            return code;
        }
        if(countries_data.containsKey("COUNTRIES")){
            ArrayList<Map<String,String>> countries = (ArrayList<Map<String,String>>)countries_data.get("COUNTRIES");
            //search the country name in the dataset
            for (Map<String,String> entry : countries){
                if(entry.get("code").toLowerCase().equalsIgnoreCase(code))
                    return entry.get("country");
            }
        }
        else { //Invalid data
            return code; //return the code itself
        }
        return code;
    }

	/**
	 * Scans device accounts for names shaped like email addresses of the literal account type. A
	 * match at any index after the first returns at once. A match at index 0 is kept but can be
	 * replaced by a later match, and null means no match or a failure while reading accounts.
	 */
	@SuppressLint("NewApi")
	public static String getEmailAdress(Context ctx){
		String possibleEmail = null;
		final ArrayList<String> list = new ArrayList<String>();
		int count = 0;
		try{
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(ctx).getAccounts();
			for (Account account : accounts) {
				if(emailPattern.matcher(account.name).matches()){
					list.add(account.name);
				}
				if(emailPattern.matcher(account.name).matches() && account.type != null && account.type.equals("com.google")){
					possibleEmail = account.name;
					if(count>0)
						return possibleEmail;
				}
				count++;
			}
		} catch (Exception e){
		}
		return possibleEmail;
	}

    /**
     * Both bounds are inclusive: randInt(1, 6) draws nextInt(6), which is 0 to 5, then adds 1. max
     * must be at least min or nextInt throws.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * Returns the installed versionName, or the literal placeholder if the package lookup fails.
     */
    public static String getReleaseVersion(Context context){
        String app_ver = "9999999";
        try {
            app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }

        return app_ver;
    }

    /**
     * Unlike getReleaseVersion, a failed lookup throws a RuntimeException instead of returning a
     * placeholder.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns true only when the active network's type is mobile data; with no active network it
     * returns false.
     */
    public static boolean isNetworkTypeGSM(Context mContext) {
        ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if (netInfo != null)
        {
            int netType = netInfo.getType();
            // Is mobile data?
            if (netType == ConnectivityManager.TYPE_MOBILE)
                return true;
        }

        return false;
    }

    /**
     * Feeds the stream to the charset detector in 2048-byte chunks and returns the detected name,
     * or "UTF-8" when none is found. The finally block resets the stream, so the caller must have
     * marked a stream that supports reset, or reset throws IOException.
     */
    public static String detectStreamEncoding(InputStream stream) throws IOException {
        try {
            UniversalDetector detector = new UniversalDetector(null);

            byte[] buf = new byte[2048];
            int nread;
            // read runs before isDone is checked, so one chunk may be read and not handed to the
            // detector; the reset below rewinds it anyway.
            while ((nread = stream.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
            String encoding = detector.getDetectedCharset();
            if (encoding == null) {
                encoding = "UTF-8";
            }
            return encoding;
        } finally {
            if (stream != null)
                stream.reset();
        }
    }

    /**
     * Null or empty input is returned as is, so null stays null here, unlike
     * capitalizeFirstLetter.
     */
    public static String capitalizeFirst(String line){
        if (line==null || line.equals(""))
            return line;
        return Character.toUpperCase(line.charAt(0)) + line.substring(1);
    }

    /**
     * Builds an intent to FeedViewActivity from the arguments and the feed map, wraps it in a
     * PendingIntent and posts a notification. Notification id 0 means each call replaces the
     * previous one, and a null context returns at once.
     */
    @SuppressLint("NewApi")
	public static void sendStatusBarNotification(Context ctxt,String code,String country_name,String category,String name,int position,HashMap<String,String> feed,Bitmap b){
        if(ctxt==null) return;
        HashMap<String,String> map = new HashMap<String,String>();
        Intent intent = new Intent();
        intent.setClass(ctxt, FeedViewActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("country", country_name);
        intent.putExtra("onFeedNotification", true);
        intent.putExtra("category",category);
        intent.putExtra("name", name);
        intent.putExtra("position",position);
        intent.putExtra("feed", feed);
        // SINGLE_TOP with CLEAR_TOP lets an existing FeedViewActivity on top of the task receive
        // the intent instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromNotification", true);
        String beep = "0";
        // The caller's map is modified: code, country, category, name and position are written
        // into it. Those keys are then always present, so their extras come from the map and
        // overwrite the plain values set above.
        if(feed!=null ){
            feed.put("code", code);
            feed.put("country", country_name);
            feed.put("category",category);
            feed.put("name", name);
            feed.put("position",""+position);
            if(feed.containsKey("title"))
                intent.putExtra("title",feed.get("title"));
            if(feed.containsKey("category"))
                intent.putExtra("category",feed.get("category"));
            if(feed.containsKey("maintitle"))
                intent.putExtra("maintitle",feed.get("maintitle"));
            if(feed.containsKey("pubdate"))
                intent.putExtra("pubdate",feed.get("pubdate"));
            if(feed.containsKey("code"))
                intent.putExtra("code",feed.get("code"));
            if(feed.containsKey("media"))
                intent.putExtra("media",feed.get("media"));
            if(feed.containsKey("image"))
                intent.putExtra("image",feed.get("image"));
            if(feed.containsKey("name"))
                intent.putExtra("name",feed.get("name"));
            if(feed.containsKey("link"))
                intent.putExtra("link",feed.get("link"));
            if(feed.containsKey("logo"))
                intent.putExtra("logo",feed.get("logo"));
            if(feed.containsKey("description"))
                intent.putExtra("description",feed.get("description"));
            if(feed.containsKey("subtitle"))
                intent.putExtra("subtitle",feed.get("subtitle"));
            if(feed.containsKey("encoding"))
                intent.putExtra("encoding",feed.get("encoding"));

            if(feed.containsKey("beep"))
                beep = feed.get("beep");

            ArrayList<HashMap<String,String>> feedList = new ArrayList<HashMap<String, String>>();
            feedList.add(feed);
            intent.putExtra("feed_list",feedList);
        }
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the pending intent from the previous
        // notification, so only the newest one carries live extras.
        PendingIntent pIntent = PendingIntent.getActivity(ctxt, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);

        Notification n;
        NotificationManager notificationManager = (NotificationManager) ctxt.getSystemService(ctxt.NOTIFICATION_SERVICE);
        // A missing title or description becomes an empty string, so the Html rendering below
        // never receives null.
        String mTitle = (feed != null && feed.get("title") != null) ? feed.get("title") : "";
        String desc = "";
        if(feed != null && feed.containsKey("description"))
    	    desc = feed.get("description");
        // A description of 150 characters is cut to its first 99.
        if(desc.length()>100)
    	    desc = desc.substring(0, 99);
        mTitle = mTitle.replace("&;", "&").replace("amp;;", "");

        //Default vibration, if beep disabled, the vibration is also disabled
        long[] vibrate =  new long[] { 0, 100, 200, 300 };

        // With no "beep" key the value stays "0" and vibration is turned off; any other value
        // keeps the vibration pattern.
        if(beep!=null && beep.equals("0"))
            vibrate = null;

        // On API 16 and below the notification is built with the old constructor and its content
        // view is borrowed from a compat builder.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN) {
        	n = new Notification(R.drawable.ic_notification_af,mTitle, System.currentTimeMillis());
        	n.contentIntent = pIntent;
        	n.contentView = new NotificationCompat.Builder(ctxt)
        	        .setSmallIcon(R.drawable.ic_notification_af)
        	        .setContentTitle(Html.fromHtml(mTitle))
        	        .setContentText(Html.fromHtml(desc))
        	        .build().contentView;
        	n.flags |= Notification.FLAG_AUTO_CANCEL;
        	n.defaults |= Notification.DEFAULT_ALL;
        	n.defaults |= ~Notification.DEFAULT_VIBRATE;
        	n.defaults = 0;

        }
        else{
        	 // With a bitmap, the newer path uses a big-picture style whose summary is the
        	 // description, while the collapsed text repeats the title. Without one it uses the
        	 // platform builder with title and description.
        	 if(b!=null){
	        	 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctxt).setAutoCancel(true)
	        	    	        .setContentTitle(Html.fromHtml(mTitle))
	        	    	        .setSmallIcon(R.drawable.ic_notification_af)
	        	    	        .setContentText(Html.fromHtml(mTitle));

	        	NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
	        	bigPicStyle.bigPicture(b);
	        	bigPicStyle.setBigContentTitle(Html.fromHtml(mTitle));
	        	bigPicStyle.setSummaryText(Html.fromHtml(desc));
	        	mBuilder.setStyle(bigPicStyle);
	        	mBuilder.setVibrate(vibrate);
	        	mBuilder.setSound(null);
	        	mBuilder.setContentIntent(pIntent);
	        	mBuilder.setAutoCancel(true).build();
	        	n = mBuilder.build();
        	 }else{//We have no picture
        		
        		 n = new Notification.Builder(ctxt)
                 .setContentTitle(Html.fromHtml(mTitle))
                 .setContentText(Html.fromHtml(desc))
                 .setSmallIcon(R.drawable.ic_notification_af)
                 .setVibrate(vibrate)
                 .setSound(null)
                 .setContentIntent(pIntent)
                 .setAutoCancel(true)
                 .build();
        	 }
        }
        
        
        // An IllegalArgumentException from the notification manager is swallowed, so a failed post
        // is silent.
        try{
        	notificationManager.notify(0, n);
        }catch(IllegalArgumentException e){}
    }

    /**
     * On API 13 the height comes from Display.getSize; on every other level it comes from
     * Display.getHeight.
     */
    @SuppressLint("NewApi")
	public static int getScreenHeight(Context contex){
        int Measuredheight = 0;
        Point size = new Point();
        WindowManager w = (WindowManager) contex.getSystemService(Context.WINDOW_SERVICE);

        if(android.os.Build.VERSION.SDK_INT == 13) {
            w.getDefaultDisplay().getSize(size);

            int measuredWidth = size.x;
            Measuredheight = size.y;
        }else{
            Display d = w.getDefaultDisplay();
            int measuredWidth = d.getWidth() ;
            Measuredheight = d.getHeight() ;
        }
        return  Measuredheight;
    }

    /**
     * Divides MemoryInfo.totalMem by 1048576 to give megabytes. The catch covers platforms where
     * that field does not exist, and then the preset value is returned.
     */
    @SuppressLint("NewApi")
    public static long getAvailableMemory(Context ctx) {
    	 ActivityManager actManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    	    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    	    actManager.getMemoryInfo(memInfo);
    	    long totalMemory = 780*1024*1024;
    	    try {
    	        totalMemory = memInfo.totalMem / 1048576L;
    	    } catch (NoSuchFieldError nsfe) {
    	    }
    	    return totalMemory;
    }

    public static String getNameFromUrl(String url_str){
        String name = null;
        if(url_str==null){
            name = "";
        }else{
            if(!url_str.startsWith("http://") && !url_str.startsWith("https://"))
                url_str = "http://" + url_str;

            URL url;
            try {
                url = new URL(url_str);
                name = url.getAuthority();
            } catch (MalformedURLException e) {
            }
        }
        return name;
    }

    /**
     * Sends the link as plain text with the title as subject through the system chooser, using
     * message as the chooser title.
     */
    public static void share(Context ctx,String title, String link, String message) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
        ctx.startActivity(Intent.createChooser(sharingIntent, message));
    }

    /**
     * Parses the date and renders it as relative time, such as "5 minutes ago", then shortens unit
     * words. If DateParser returns null, the original string goes through the replacements
     * unchanged. Null or empty input is returned as is.
     */
    public static String formatDate(String pubDate){
        PrettyTime ptime = new PrettyTime();
        if(pubDate!=null && !pubDate.equals("")){
            Date odate = DateParser.parseDate(pubDate);
            SimpleDateFormat sdfDateTime = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
            String newtime = pubDate;
            if(odate!=null)
                newtime = sdfDateTime.format(odate);
            // The relative PrettyTime text replaces the SimpleDateFormat text whenever the date
            // parsed, so the absolute format is never the final result.
            if(odate!=null)
                newtime = ptime.format(odate);

            // "minute" is replaced first, so "5 minutes ago" becomes "5 mins ago" and the
            // following "minutes" replacement finds nothing.
            newtime = newtime.replace("minute","min");
            newtime = newtime.replace("minutes","min");
			newtime = newtime.replace("Minuten","min");
            newtime = newtime.replace("second","sec");
            newtime = newtime.replace("seconds","sec");
			newtime = newtime.replace("Sekunde","s");
			newtime = newtime.replace("Sekunden","s");
            pubDate = newtime;
        }
        return pubDate;
    }

    /**
     * Same as the other share overload, but the chooser title comes from the shared_using string
     * resource.
     */
    public static void share(Context ctx,String title, String link) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
        ctx.startActivity(Intent.createChooser(sharingIntent, ctx.getString(R.string.shared_using)));
    }

    /**
     * Returns all available SD-Cards in the system (include emulated)
     *
     * @return paths to all available SD-Cards in the system (include emulated)
     */
    public static List<String> getStorageDirectories() {
        // Final set of paths
        ArrayList<String> finalPaths = new ArrayList<String>();
        // The root "/" is always the first entry; getStorageDir skips it.
        finalPaths.add("/");
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        // Without an emulated storage target, the EXTERNAL_STORAGE variable is added, or a fixed
        // fallback path when it is unset.
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths
            if (TextUtils.isEmpty(rawExternalStorage)) {
                // EXTERNAL_STORAGE undefined; falling back to default.
                finalPaths.add("/storage/sdcard0");
            } else {
                finalPaths.add(rawExternalStorage);
            }
        } else {
            final String rawUserId;
            // Below API 17 there is no per-user subfolder, so the emulated target is added as is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rawUserId = "";
            } else {
                // The user id is taken from the last segment of the external storage path when it
                // is numeric. For "/storage/emulated/0" with target "/storage/emulated", the entry
                // added is "/storage/emulated/0".
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] folders = path.split("/");
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }

            if (TextUtils.isEmpty(rawUserId)) {
                finalPaths.add(rawEmulatedStorageTarget);
            } else {
                finalPaths.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs splited into array
            String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            // SECONDARY_STORAGE is split on File.pathSeparator (":" on Android), and each part is
            // appended without duplicate checks.
            Collections.addAll(finalPaths, rawSecondaryStorages);
        }

        // Of all entries, only the USB path is checked against the list before being added.
        final File usb = Utils.getUsbDrive();
        if(usb!=null && !finalPaths.contains(usb.getPath())){
            finalPaths.add(usb.getPath());
        }

        return finalPaths;
    }

    /**
     * Returns USB drive or null
     */
    public static File getUsbDrive() {
        // Returns the first child of /storage whose name contains "usb" and which can be executed
        // (entered). If none is found, it tries two fixed paths under /mnt/sdcard in order.
        File parent = new File("/storage");
        try {
            // listFiles returns null when /storage cannot be listed; the resulting exception is
            // caught and the fixed paths are tried.
            for (File f : parent.listFiles()) {
                if (f.exists() && f.getName().toLowerCase().contains("usb") && f.canExecute()) {
                    return f;
                }
            }
        } catch (Exception e ) {}
        parent = new File("/mnt/sdcard/usbStorage");
        if (parent.exists() && parent.canExecute()){
            return parent;
        }

        parent = new File("/mnt/sdcard/usb_storage");
        if (parent.exists() && parent.canExecute()){
            return parent;
        }
        return null;
    }


    /**
     * Returns the "/data/africalive" dir on the first storage path other than the root, or null if there is none.
     */
    public static File getStorageDir(){
        // The folder is not created here, and the File is returned whether or not it exists.
        List<String> dir_list = getStorageDirectories();
        for(String d : dir_list){
            // The first non-root entry is the one getStorageDirectories adds right after "/",
            // unless that entry is itself "/".
            if(!d.equals("/")){
                File f = new File(d + "/data/africalive");
                return  f;
            }
        }

        return null;
    }



    /**
     * Resolves a dimension resource to whole pixels; a null context yields 0.
     */
    public static int dim2Px(Context ctx,int res){
        if(ctx==null)
            return 0;
        return ctx.getResources().getDimensionPixelSize(res);

    }

    /**
     * Divides by scaledDensity and rounds: with scaledDensity 2.0, 30 px gives 15 sp. spToPx below
     * multiplies instead.
     */
    public static int pxToSp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().scaledDensity);
    }

    public static int spToPx(Context context, float sp) {
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }


    /**
     * Keyed by font file name, not full path. A failed lookup stores Typeface.DEFAULT so later
     * calls skip the asset listing.
     */
    private static Map<String, Typeface> cachedFontMap = new HashMap<String, Typeface>();

    /**
     * Looks up the font by file name in the cache. Otherwise it searches assets in order: the
     * asset root by full path, then fonts/, then iconfonts/, then the default font in the root. A
     * null path returns Typeface.DEFAULT.
     */
    public static Typeface findFont(Context context, String fontPath,String defaultFontPath){
        if(fontPath==null)
            return Typeface.DEFAULT;
        Typeface font;
        String fontName = new File(fontPath).getName();
        String defaultFontName = "";
        if(!TextUtils.isEmpty(defaultFontPath))
            defaultFontName = new File(defaultFontPath).getName();
        if ( cachedFontMap.containsKey(fontName) ) {
            font = cachedFontMap.get(fontName);
        } else {
            try {
                AssetManager assets = context.getResources().getAssets();

                if (Arrays.asList(assets.list("")).contains(fontPath)) {
                    font = Typeface.createFromAsset(context.getAssets(), fontName);
                    cachedFontMap.put(fontName, font);
                } else if (Arrays.asList(assets.list("fonts")).contains(fontName)) {
                    font = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", fontName));
                    cachedFontMap.put(fontName, font);

                } else if (Arrays.asList(assets.list("iconfonts")).contains(fontName)) {
                    font = Typeface.createFromAsset(context.getAssets(), String.format("iconfonts/%s", fontName));
                    cachedFontMap.put(fontName, font);
                }else if(!TextUtils.isEmpty(defaultFontPath) && Arrays.asList(assets.list("")).contains(defaultFontPath)){
                    // The default font is cached under its own file name, not the requested one,
                    // so a later call with the same fontPath does not hit the cache.
                    font = Typeface.createFromAsset(context.getAssets(), defaultFontPath);
                    cachedFontMap.put(defaultFontName, font);
                }
                else {
                    throw new Exception("Font not Found");
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("Unable to find %s font. Using Typeface.DEFAULT instead.", fontName));
                // Any failure, including a missing font, logs once and caches DEFAULT under the
                // requested name.
                cachedFontMap.put(fontName, Typeface.DEFAULT);

                font = Typeface.DEFAULT;
            }
        }

        return font;
    }
}
