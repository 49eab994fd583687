/*
 * Receives broadcast intents whose extras carry a TYPE and other string fields, and sends each one
 * to a single handler: settings changes (update cycle, rewards, new app version), station and
 * media refreshes, category feed reloads, news or user notifications, or a plain chat-room
 * notification. processChatMessage is the one dispatcher. notifyNewsEvent and
 * notifyUserNotification check their fields, load an image on a new thread and then call
 * generateNewsNotification or generateUserNotification, while updateStation runs an AsyncTask that
 * refreshes stored stations before it calls generateNotification. Shared state lives in the
 * Settings singleton and in the FeedUpdateService instance, which is only touched when
 * getInstance() returns non-null. Every notification is posted with id 0, so a newer one replaces
 * the one shown before it.
 */
package com.sellenor.afriquelive;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.Html;
import android.util.Log;

import com.sellenor.StarterActivity;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.DeepImageLoader;
import com.sellenor.afriquelive.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as a broadcast receiver; all real work is done by static helpers that take the
 * context as a parameter.
 */
public class GCMIntentService extends WakefulBroadcastReceiver {

/**
 * Holds the context of the most recent broadcast; it is overwritten on every receive.
 */
private Context mContext;
private Settings mSetting = null;

	/**
	 * Processing starts synchronously here, and slow network or image work is moved to threads
	 * inside the helpers.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		
		processChatMessage(context, intent, true);
	}
	
	/**
	 * Refreshes the country's stations and feeds from the server, then searches the refreshed
	 * local data for a station whose name equals station and, if that entry has a url, posts a
	 * chat-style notification that opens the player. Network and image loading run in
	 * doInBackground, while the database writes and the search run in onPostExecute on the main
	 * thread.
	 */
	@SuppressLint({ "NewApi" })
	private static void updateStation(final Context context, final String code, final String station, final String message, final String issuer, final String img_url) {
		
		// Created on the caller's thread and used in both the background and the main-thread
		// phase.
		final FeedManager fm  = new FeedManager(context);
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			  
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// writes visible to onPostExecute.
			HashMap<String, Object> media = null;
			Bitmap mBitmap = null;
			
    		@Override
			protected Void doInBackground(Void... params) {
    			
    			// A null or empty result makes onPostExecute do nothing at all.
    			media = fm.getCountryMedia(code);
    			
    			// get the icon
    			DeepImageLoader mImageLoader = new DeepImageLoader(context);
        		
        		String logo = img_url;
    			if ((img_url != null && !img_url.contains("http://"))
    					&& !img_url.contains("https://")) {
    				logo = "http://media-host.example/img/radio_icon/" + img_url;
    			}
    			
    			// May be null when loading fails; generateNotification accepts a null bitmap.
    			mBitmap = mImageLoader.getBitmap(logo);
    			
    			return null;
			}
    		@Override
		    protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if (media != null && !media.isEmpty()) {
					MyStationDao stationDao = new MyStationDao(context);
					MyChannelsDao channelDao = new MyChannelsDao(context);
					// Unchecked casts: a value of another type stored under "radios" or "feeds"
					// throws ClassCastException here, on the main thread.
					ArrayList<HashMap<String, String>> remStations = (ArrayList<HashMap<String, String>>) media.get("radios");
					
					ArrayList<HashMap<String, String>> remChannel = (ArrayList<HashMap<String, String>>) media.get("feeds");
					
					// Feeds are written only when the response has them, but the station list is
					// passed on even when it is null.
					if (remChannel != null) {
						channelDao.updateFromServer(code, remChannel);
					}
					
					stationDao.updateFromServer(code, remStations, 50);
					
					// Re-reads from the local store, so the search below sees the rows just
					// written rather than the raw server response.
					media = fm.getProviderMediaLocal(code);
					
					if (media != null) {
						ArrayList<HashMap<String, String>> mRadios = (ArrayList<HashMap<String, String>>) media.get("radios");
						if (mRadios != null) {
							// The return below stops at the first entry whose name matches; later
							// entries with the same name are never looked at.
							for (HashMap<String, String> aradio: mRadios) {
								
								if (aradio.containsKey("name")) {
									String name = aradio.get("name");
									if (name.equals(station)) {
										if (aradio.containsKey("url")) {
											if (message != null && station != null) {
												// Passes the matched station map as media, so the
												// notification opens PlayerActivity with it, and
												// passes no sender name.
												GCMIntentService.generateNotification(context, message, code, station, null, aradio, mBitmap);
											}
										}
										return;
									}
								}
							}
						}
					}
				}
    		}
			
		};
		
		// From Honeycomb on, execute() runs tasks one after another; the thread-pool executor lets
		// several station updates run at once. The three null params are never read by
		// doInBackground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{ null, null, null});
		} else {
			task.execute(new Void[]{ null, null, null});
		}
	}
	
	/**
	 * Stores the article as a feed row under the last selected country, then builds a notification
	 * that opens FeedViewActivity with the article's fields. It picks one of three builder paths
	 * by API level and by whether an image is present, and posts the result only when news
	 * notifications are active.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private static void generateNewsNotification(Context context, String code, String category, String source, String news_title, String desc, String pubdate, String url, String encoding, Bitmap bmp, String image_url, String beep, String alert, boolean withIntAds) {
		
		String message = news_title;
        String title = context.getString(com.sellenor.camnews.R.string.app_name);
        int icon = com.sellenor.camnews.R.drawable.ic_p_notification_af;
        String favIcon = Utils.getCachedFaviconUrl(source);
        Date odate = new Date();
        // Millisecond clock time as a decimal string, stored with the row.
        String timestamp = "" + odate.getTime();
        String lastSelectedCode = Settings.getInstance(context).getLastSelectedCode();
        String country_name = Utils.getCountryNameFromCode(context, lastSelectedCode);
        // alert becomes 0 when it is missing or not an integer, so "2" gives 2 and "x" gives 0.
        int alert_code = 0;
        if (alert != null) {
        	try {
        		alert_code = Integer.parseInt(alert);
        	} catch (Exception ee) {
        		
        	}
        }
        
        if (country_name == null) {
        	country_name = Utils.getCountryNameFromCode(context, lastSelectedCode);
        }
        
        long ret = 0;
        // If storing throws any exception, the method returns before any notification, reload or
        // service start.
        try {
        	ret = Settings.getInstance(context).pushSingleFeedData(lastSelectedCode, category, source, url, news_title, desc, image_url, pubdate, timestamp, encoding, 1, alert_code);
        	Log.d("GCMIntentService", "generateNewsNotification ret: " + ret);
        } catch (Exception e) {
        	return;
        }
        
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With source "Daily" and title "Rain" this gives "Daily: Rain".
        if (source != null && !source.equals("")) {
        	message = source + ": " + message;
        }
        
        Intent notificationIntent = new Intent(context, FeedViewActivity.class);
        
        notificationIntent.putExtra("title", news_title);
		notificationIntent.putExtra("category", category);
		notificationIntent.putExtra("maintitle", source);
		notificationIntent.putExtra("code", lastSelectedCode);
		notificationIntent.putExtra("country_name", country_name);
		notificationIntent.putExtra("pubdate", pubdate);
		notificationIntent.putExtra("link", url);
		
		notificationIntent.putExtra("logo", image_url);
		notificationIntent.putExtra("image", image_url);
		notificationIntent.putExtra("favicon", favIcon);
		notificationIntent.putExtra("description", desc);
		notificationIntent.putExtra("subtitle", "");
		notificationIntent.putExtra("encoding", encoding);
		// Carries the value returned by pushSingleFeedData, as a string.
		notificationIntent.putExtra("id", "" + ret);
		notificationIntent.putExtra("DieOnDestroy", true);
		notificationIntent.putExtra("fromNotification", true);
		notificationIntent.putExtra("withIntAds", withIntAds);
		
        
		if (bmp != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
		}
		
        
        // With CLEAR_TOP and SINGLE_TOP, an existing FeedViewActivity at the top of the task is
        // reused rather than stacked again.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means every news notification reuses one pending
		// intent and overwrites its extras; FLAG_ONE_SHOT lets it be sent only once.
		PendingIntent contentIntent = 
                    PendingIntent.getActivity(context, 0, notificationIntent, 
                                              PendingIntent.FLAG_ONE_SHOT | 
                                                  PendingIntent.FLAG_UPDATE_CURRENT);

		// A description longer than 100 characters is cut to its first 99, so a 150-character text
		// keeps 99. Callers pass a non-empty desc, so it is never null here.
		if (desc.length() > 100) {
			desc = desc.substring(0, 99);
		}
		
		String mTitle = title.replace("&;", "&").replace("amp;;", "");
		
		Notification n;
		// On Jelly Bean and older, the compat builder is used without a style. With bmp present
		// on newer versions, the compat builder adds a big-picture style.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			// On these versions flags and defaults are set directly on the built Notification
			// rather than through the builder.
			n  = new NotificationCompat.Builder(context).setSmallIcon(icon).setTicker(title).setContentTitle(Html.fromHtml(news_title)).setContentText(Html.fromHtml(desc)).setContentIntent(contentIntent).build();
	        n.flags |= Notification.FLAG_AUTO_CANCEL;
	        n.flags |= Notification.FLAG_SHOW_LIGHTS;
	        // Green LED, 300 ms on and 1000 ms off. defaults is reset to 0 so that only the bits
	        // added below apply.
	        n.ledARGB = 0xff00ff00;
	        n.ledOnMS = 300;
	        n.ledOffMS = 1000;
	        n.defaults = 0;

			// A BEEP value of "1" forces sound even when the beep setting is off.
			if ("1".equals(beep) || Settings.getInstance(context).isNewsNotificationBeep()) {
				n.defaults |= Notification.DEFAULT_SOUND;
			}
			
			if (Settings.getInstance(context).isNewsNotificationVibrate()) {
	        	n.defaults |= Notification.DEFAULT_VIBRATE;
	        }
				
	        if (Settings.getInstance(context).isNewsNotificationLight()) {
	        	n.defaults |= Notification.DEFAULT_LIGHTS;
	        } else {
	        	// This clears only the DEFAULT_LIGHTS bit.
	        	n.defaults &= ~Notification.DEFAULT_LIGHTS;
	        }
			
	        n.flags |= Notification.FLAG_SHOW_LIGHTS;
		} else {
			if (bmp != null) {
				// The image path uses the compat builder so that BigPictureStyle can show the
				// bitmap when the notification is expanded.
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
							.setAutoCancel(true)
						    .setContentTitle(Html.fromHtml(news_title))
						    .setSmallIcon(icon)
						    .setContentText(Html.fromHtml(desc));

				 NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
				 bigPicStyle.bigPicture(bmp);
				 
				 bigPicStyle.setBigContentTitle(Html.fromHtml(news_title));
				 bigPicStyle.setSummaryText(Html.fromHtml(desc));
				 mBuilder.setStyle(bigPicStyle);
				 
				 mBuilder.setContentIntent(contentIntent);
				 mBuilder.setAutoCancel(true).build();
				 
				 if ("1".equals(beep) || Settings.getInstance(context).isNewsNotificationBeep()) {
					 Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					 mBuilder.setSound(uri);
				 }
				 
				 if (Settings.getInstance(context).isNewsNotificationVibrate()) {
					 // Vibration pattern: wait 500 ms, then vibrate for 1000 ms.
					 mBuilder.setVibrate(new long[] { 500, 1000 });
		        }
			        
		        if (Settings.getInstance(context).isNewsNotificationLight()) {
		        	// Blue light, 500 ms on and 500 ms off.
		        	mBuilder.setLights(Color.BLUE, 500, 500);
		        }

		        n = mBuilder.build();
			} else {

				// No image: the platform builder is used, with the same sound, vibrate and light
				// rules as the image path.
				Notification.Builder mBuilder = new Notification.Builder(context)
							    .setContentTitle(Html.fromHtml(news_title))
							    .setContentText(Html.fromHtml(desc))
							    .setSmallIcon(icon)
							    .setContentIntent(contentIntent)
							    .setAutoCancel(true);
				
				if ("1".equals(beep) || Settings.getInstance(context).isNewsNotificationBeep()) {
					 Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					 mBuilder.setSound(uri);
				}
				 
				if (Settings.getInstance(context).isNewsNotificationVibrate()) {
					 mBuilder.setVibrate(new long[] { 500, 1000 });
		        }
				
		        if (Settings.getInstance(context).isNewsNotificationLight()) {
		        	mBuilder.setLights(Color.BLUE, 500, 500);
		        }

		        n = mBuilder.build();
			}
		}
		
		// Runs before posting: the running service is told to skip its own notification, and the
		// update schedule is restarted.
		skipLocalPendingNotification(context);
		// Asks the UI, if a handler is registered, to reload this category.
		reloadArticles(category);
		
		// Only posting depends on the active setting; storing, reloading and the service start
		// below still happen when it is off. An IllegalArgumentException from notify is swallowed.
		try {
			if (Settings.getInstance(context).isNewsNotificationActive()) {
				notificationManager.notify(0, n);
			}
		} catch (IllegalArgumentException ie) {
		}
		// Starts FeedUpdateService now and schedules later runs at the stored rate.
		startUpdateService(context);
	}
	
	/**
	 * Builds a notification that opens the launcher activity with the title, link, image and
	 * description. Unlike the news path it stores no feed row, always plays sound and posts
	 * regardless of the news-active setting, and then posts event 1002 to the service.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private static void generateUserNotification(Context context, String news_title, String desc, String url, Bitmap bmp, String image_url, Bundle msg) {
		
		String title = context.getString(com.sellenor.camnews.R.string.app_name);
        int icon = com.sellenor.camnews.R.drawable.ic_p_notification_af;
        
        // Title and message are saved before the notification is built, so they are kept even if
        // posting fails.
        Settings.getInstance(context).saveLastUserNotificationTitle(news_title);
        Settings.getInstance(context).saveLastUserNotificationMsg(desc);
        
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent();
        // The target activity class is resolved at run time from StarterActivity.
        notificationIntent.setClass(context, StarterActivity.getLauncherClass());
      
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        notificationIntent.putExtra("title", news_title);
		notificationIntent.putExtra("link", url);
		
		notificationIntent.putExtra("image", image_url);
		notificationIntent.putExtra("description", desc);
        
		if (bmp != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
		}
		
        // setFlags replaces the flags added above with the same two values.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = 
                    PendingIntent.getActivity(context, 0, notificationIntent, 
                                              PendingIntent.FLAG_ONE_SHOT | 
                                                  PendingIntent.FLAG_UPDATE_CURRENT);

		// Same cut as in the news path: more than 100 characters keeps the first 99.
		if (desc.length() > 100) {
			desc = desc.substring(0, 99);
		}
		
		String mTitle = title.replace("&;", "&").replace("amp;;", "");
		
		Notification n;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			n  = new NotificationCompat.Builder(context).setSmallIcon(icon).setTicker(title).setContentTitle(Html.fromHtml(news_title)).setContentText(Html.fromHtml(desc)).setContentIntent(contentIntent).build();
	        n.flags |= Notification.FLAG_AUTO_CANCEL;
	        n.flags |= Notification.FLAG_SHOW_LIGHTS;
	        n.ledARGB = 0xff00ff00;
	        n.ledOnMS = 300;
	        n.ledOffMS = 1000;

	        // Sound is always on for user notifications; vibration and lights follow the news
	        // settings.
	        n.defaults |= Notification.DEFAULT_SOUND;
			
	        if (Settings.getInstance(context).isNewsNotificationVibrate()) {
	        	n.defaults |= Notification.DEFAULT_VIBRATE;
	        }
			
	        if (Settings.getInstance(context).isNewsNotificationLight()) {
	        	n.defaults |= Notification.DEFAULT_LIGHTS;
	        } else {
	        	n.defaults &= ~Notification.DEFAULT_LIGHTS;
	        }
	        
	        n.flags |= Notification.FLAG_SHOW_LIGHTS;
		} else {
			if (bmp != null) {
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
							.setAutoCancel(true)
						    .setContentTitle(Html.fromHtml(news_title))
						    .setSmallIcon(icon)
						    .setContentText(Html.fromHtml(desc));

				 NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
				 bigPicStyle.bigPicture(bmp);
				 
				 bigPicStyle.setBigContentTitle(Html.fromHtml(news_title));
				 bigPicStyle.setSummaryText(Html.fromHtml(desc));
				 mBuilder.setStyle(bigPicStyle);
				 
				 mBuilder.setContentIntent(contentIntent);
				 mBuilder.setAutoCancel(true).build();
				 
				 // Sound is set without checking the beep setting.
				 Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				 mBuilder.setSound(uri);
				 
				 if (Settings.getInstance(context).isNewsNotificationVibrate()) {
					 mBuilder.setVibrate(new long[] { 500, 1000 });
		        }
			        
		        if (Settings.getInstance(context).isNewsNotificationLight()) {
		        	mBuilder.setLights(Color.BLUE, 500, 500);
		        }

		        n = mBuilder.build();
			} else {

				Notification.Builder mBuilder = new Notification.Builder(context)
							    .setContentTitle(Html.fromHtml(news_title))
							    .setContentText(Html.fromHtml(desc))
							    .setSmallIcon(icon)
							    .setContentIntent(contentIntent)
							    .setAutoCancel(true);
				
				 Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				 mBuilder.setSound(uri);
				 
				 if (Settings.getInstance(context).isNewsNotificationVibrate()) {
					 mBuilder.setVibrate(new long[] { 500, 1000 });
		        }
			        
		        if (Settings.getInstance(context).isNewsNotificationLight()) {
		        	mBuilder.setLights(Color.BLUE, 500, 500);
		        }

		        n = mBuilder.build();
			}
		}
        

		try {
			// Id 0 is the same id the news and chat notifications use.
			notificationManager.notify(0, n);
		} catch (IllegalArgumentException ie) {
		}
		
		// Event 1002 is posted whenever the service is running, even if notify threw.
		if (FeedUpdateService.getInstance() != null) {
			FeedUpdateService.getInstance().postEvent(1002);
		}
		
	}
	
	/**
	 * Starts the service at once, then hands the stored rate to Utils.startFeedUpdateService to
	 * schedule repeated runs.
	 */
	private static void startUpdateService(Context context) {
		
		Intent i = new Intent(context, FeedUpdateService.class);
		context.startService(i);
		
		long time = Settings.getInstance(context).getFeedUpdateRate();
		Utils.startFeedUpdateService(context, time);
	}
	
	/**
	 * Tells the running service to skip its notification, then reschedules updates only while news
	 * notifications are active.
	 */
	static void skipLocalPendingNotification(Context ctx) {
		if (FeedUpdateService.getInstance() != null) {
			FeedUpdateService.getInstance().skipNotification();
		}
		
		long time = Settings.getInstance(ctx).getFeedUpdateRate();
		if (Settings.getInstance(ctx).isNewsNotificationActive()) {
			Utils.startFeedUpdateService(ctx, time);
		}
	}
	
	/**
	 * Sends MSG_ID 503 with the category to the main handler; nothing happens when no handler is
	 * registered.
	 */
	static void reloadArticles(String cat) {
		
		Handler currentHandler = Settings.getMainHandler();
		if (currentHandler != null) {
    		Message msg = currentHandler.obtainMessage();
    		Bundle b = new Bundle();
    		b.putInt("MSG_ID", 503);
    		b.putString("category", cat);
    		msg.setData(b);
    		currentHandler.sendMessage(msg);
    	}
		
	}
	
	/**
	 * Needs non-empty TITLE and MSG. When USER is present it must equal the stored user email, so
	 * a message for another account, or one sent while no email is saved, is dropped.
	 */
	@SuppressLint({ "NewApi" })
	private static void notifyUserNotification(final Context context, final Bundle b) {
		
		final String title = b.getString("TITLE");
		final String desc = b.getString("MSG");
		final String url = b.getString("LINK");
		final String image = b.getString("IMG");
		final String user = b.getString("USER");
		
		if (title == null || title.equals("") ||
				(desc == null || desc.equals(""))) {
			return;
		}
		
		
		if (user != null) {
			if (Settings.getInstance(context).getUserEmail() == null || Settings.getInstance(context).getUserEmail().equals("")  || !Settings.getInstance(context).getUserEmail().equals(user)) {
				return;
			}
		}
		
		// A plain thread is used because the image loads over the network; the notification is
		// also built and posted on this thread.
		Thread thread = new Thread(){
	        @Override
	        public void run() {
	        	// get the icon
				DeepImageLoader mImageLoader = new DeepImageLoader(context);
				// Caps the loaded image at 500 by 500.
				mImageLoader.setMax_height(500);
				mImageLoader.setMax_width(500);
				
				String logo = image;
				// Same rule as in updateStation: a relative name gets the fixed host path, a full
				// URL is kept.
				if (image != null && !image.contains("http://")
					&& !image.contains("https://")) {
					logo = "http://media-host.example/img/radio_icon/" + image;
				}
				
				Bitmap mBitmap = mImageLoader.getBitmap(logo);
				
				// A loaded bitmap is cached twice, under the SHA-1 of the link and under the SHA-1
				// of the title.
				if (mBitmap != null) {
					mImageLoader.addCacheBitmap(mBitmap, Utils.getSHA1(url));
					mImageLoader.addCacheBitmap(mBitmap, Utils.getSHA1(title));
				}
				
				// logo, the resolved address, is passed on as image_url.
				generateUserNotification(context, title, desc, url, mBitmap, logo, b);
	        }
	    };
	    thread.start();
		
	}
	
	/**
	 * CODE, CATEGORY, SOURCE, TITLE, ARTICLE, LINK, TIME and IMG must all be non-empty or the
	 * event is dropped without a notification. ENCODING, BEEP and ALERT are optional.
	 */
	@SuppressLint({ "NewApi" })
	private static void notifyNewsEvent(final Context context, final Bundle b) {
		
		final String code = b.getString("CODE");
		final String cat = b.getString("CATEGORY");
		final String source = b.getString("SOURCE");
		final String title = b.getString("TITLE");
		final String desc = b.getString("ARTICLE");
		final String url = b.getString("LINK");
		final String pudDate = b.getString("TIME");
		final String encoding = b.getString("ENCODING");
		final String image = b.getString("IMG");
		final String beep = b.getString("BEEP");
		final String alert = b.getString("ALERT");
		
		boolean withIntAds = false;
		// Only "1" enables the flag; when the key maps to null, equals throws and the catch leaves
		// it false.
		try {
			if (b.containsKey("WITH_INT")) {
				withIntAds = b.getString("WITH_INT").equals("1");
			}
		} catch (Exception ex) {
			
		}
		
		// A final copy so the anonymous thread below can capture it.
		final boolean showIntAds = withIntAds;
		
		if (code == null || code.equals("")) {
			return;
		}
		
		if (code == null || code.equals("")) {
			return;
		}
		
		if (cat == null || cat.equals("")) {
			return;
		}
		
		if (source == null || source.equals("")) {
			return;
		}
		
		if (title == null || title.equals("")) {
			return;
		}
		
		if (desc == null || desc.equals("")) {
			return;
		}
		
		if (url == null || url.equals("")) {
			return;
		}
		
		if (pudDate == null || pudDate.equals("")) {
			return;
		}
		
		if (image == null || image.equals("")) {
			return;
		}
		
		// Image loading and everything after it run off the caller's thread.
		Thread thread = new Thread(){
	        @Override
	        public void run() {
	        	// get the icon
				DeepImageLoader mImageLoader = new DeepImageLoader(context);
				mImageLoader.setMax_height(500);
				mImageLoader.setMax_width(500);
				
				String logo = image;
				if (image != null && !image.contains("http://")
					&& !image.contains("https://")) {
					logo = "http://media-host.example/img/radio_icon/" + image;
				}
				
				Bitmap mBitmap = mImageLoader.getBitmap(logo);
				
				if (mBitmap != null) {
					mImageLoader.addCacheBitmap(mBitmap, Utils.getSHA1(url));
					mImageLoader.addCacheBitmap(mBitmap, Utils.getSHA1(title));
				}
				
				// IMG was checked non-empty above, so logo is never null here.
				generateNewsNotification(context, code, cat, source, title, desc, pudDate, url, encoding, mBitmap, logo, beep, alert, showIntAds);
	        }
	    };
	    thread.start();
		
		
	}
	
	/**
	 * Order matters. Update-cycle settings are applied first, then typed messages that carry a
	 * CODE, then the reward types, and last the chat-room handling. Types not ended by a returning
	 * branch, including UPDATE_APP and a NEW_STATION for an unselected country, go on to the chat
	 * handling at the end.
	 */
	static void processChatMessage(final Context context, Intent intent, boolean notify) {
		Bundle b = intent.getExtras();
		
		// An intent without extras is ignored.
		if (b != null) {
			String room = b.getString("ROOM");
			String message = b.getString("MSG"); 
			String code = b.getString("CODE"); 
			String cat = b.getString("CAT");
			String who = b.getString("WHO"); 
			String type = b.getString("TYPE");
			String update_cycle = b.getString("UPDATE_CYCLE");
			String reset_cycle = b.getString("RESET_UPDATE_CYCLE");
			String new_app_ver = b.getString("NEW_RELEASE");
			
			// A new cycle is kept only if above 30 and below the user's own rate; with a user rate
			// of 120, "60" is saved while "30", "200" and "abc" are ignored.
			if (update_cycle != null && !update_cycle.equals("")) {
				try {
					int int_val = Integer.parseInt(update_cycle);
					if (int_val > 30 && int_val < Settings.getInstance(context).getUserFeedUpdateRate()) {
						Settings.getInstance(context).saveFeedUpdateRate(int_val);
					}
				} catch (NumberFormatException ex) {
					
				}
			}
			
			
			// Runs after the check above, so when both fields are sent the reset wins.
			if (reset_cycle != null && reset_cycle.equals("1")) {
				Settings.getInstance(context).saveFeedUpdateRate(Settings.getInstance(context).getUserFeedUpdateRate());
			}
			
			
			// Typed handling needs a non-null CODE, so a USER_NOTIFICATION or UPDATE_APP without
			// one skips this block.
			if (type != null && !type.equals("") && code != null) {
				List<String> codeList = Settings.getInstance(context).getSelectedCountryList();
				
				Log.d("GCMIntentService", "codeList: " + codeList.toString());

				// Stations are refreshed only for countries the user has selected.
				if (type.equals("NEW_STATION") && codeList.contains(code)) {
					String img = b.getString("IMG");
					
					updateStation(context, code, room, message, who, img);
					
					return;
				} else if (type != null && !type.equals("") && code != null && type.equals("USER_NOTIFICATION")) {
					notifyUserNotification(context, b);
					
					return;
				} else if (type.equals("UPDATE_APP")) {
					if (new_app_ver != null && !new_app_ver.equals("")) {
						int app_ver = Utils.getAppVersion(context);
						try {
							int int_new_app_ver = Integer.parseInt(new_app_ver);
							if (int_new_app_ver > app_ver) {
								Settings.getInstance(context).saveNewAppVersion(int_new_app_ver);
							}
						} catch (NumberFormatException ex) {
							
						}
						if (FeedUpdateService.getInstance() != null) {
							FeedUpdateService.getInstance().postEvent(1004);
						}
					}
					
				}
				
				// The station code is queued only when it exactly equals the last selected
				// country; the match is case-sensitive, unlike NEW_EVENT.
				if (type.equals("UPDATE_MEDIA")) {
					String lastCountry = Settings.getInstance(context).getLastSelectedCode();
					if (code.equals(lastCountry)) {
						if (FeedUpdateService.getInstance() != null) {
							FeedUpdateService.getInstance().queueStationCode(code);
						}
					}
					return;
				} else if (cat != null && type.equals("UPDATE_CAT")) {
					updateCategory(code, cat, context);
					return;
				} else if (type.equals("NEW_EVENT")) {
					
					String lastCountry = Settings.getInstance(context).getLastSelectedCode();
					
					Log.d("GCMIntentService", "lastCountry: " + lastCountry);
					
					// NEW_EVENT compares the country codes ignoring case, so "cm" matches "CM".
					if (lastCountry != null) {
						if (lastCountry.equalsIgnoreCase(code)) {
							notifyNewsEvent(context, b);
						}
					}
					
					return;
				}
				
				
			}
			
			// Reward types are handled here, outside the CODE check, so they need no CODE.
			if (type != null) {
				if (type.equals("ENABLE_USER_REWARD")) {
					
					// Both flags are set before the optional values are parsed, so they stay set
					// even when those values are missing or invalid.
					Settings.getInstance(context).setUserRewardEnabled(1);
					Settings.getInstance(context).setRewardDialogFlag(1);
					
					try {
						String reward_threshold = b.getString("USER_REWARD_THRESHOLD");
						String reward = b.getString("REWARD");
						
						try {
							if (reward_threshold != null && !reward_threshold.equals("")) {
								int val = Integer.parseInt(reward_threshold);
								Settings.getInstance(context).setUserRewardThreshold(val);
							}
						} catch (Exception ex) {
							
						}
						
						try {
							if (reward != null && !reward.equals("")) {
								int val = Integer.parseInt(reward);
								Settings.getInstance(context).setUserReward(val);
							}
						} catch (Exception ex) {
							
						}
						
						// Event 1003 tells a running service that reward settings changed.
						if (FeedUpdateService.getInstance() != null) {
							FeedUpdateService.getInstance().postEvent(1003);
						}
					} catch (Exception e) {
						
					}
					
					return;
				} else if (type.equals("DISABLE_USER_REWARD")) {
					Settings.getInstance(context).setUserRewardEnabled(0);
					return;
				}
			}
			
			
			Log.d("GCMIntentService", "Received message: " + intent.getExtras().toString());
				 	
			// Every message that reaches this point marks its room and posts event 1000 with that
			// room.
			Settings.getInstance(context).addToRoomWithMessage(room);
			
			if (FeedUpdateService.getInstance() != null) {
				Bundle event = new Bundle();
				event.putString("ROOM", room);
				FeedUpdateService.getInstance().postEvent(1000, event);
			}
			
			// A notification is shown only when message and room are present and notifications are
			// enabled.
			if (message != null && room != null && Settings.getInstance(context).isNotificationEnabled()) {
				generateNotification(context, message, code, room, who, null, null);
			}
		}
	}
	
	/**
	 * Queues one feed job with MSG_ID 203 for each stored channel of the country and category.
	 * Lookup uses the lowercased category, but the bundle carries cat as it was received. Each
	 * entry must hold an Integer under "seek", since the cast unboxes it.
	 */
	private static void updateCategory(final String code, String cat, Context context) {
		
		List<HashMap<String, Object>> mFeedList = Settings.getInstance(context).getFeedChannels(code, cat.toLowerCase());
		
		if (context == null) {
			return;
		}
		
		if (mFeedList != null && !mFeedList.isEmpty()) {
			for (HashMap<String, Object> entry: mFeedList) {
				String url = (String) entry.get("url");
				String name = (String) entry.get("name");
				String hash = (String) entry.get("hash");
				int seek = (Integer) entry.get("seek");
				Bundle b = new Bundle();
				int msg_id  = 203;
				
				b.putInt("MSG_ID", msg_id);
				b.putString("feed_name", name);
				b.putString("feed_url", url);
				b.putString("feed_category", cat);
				b.putString("feed_code", code);
				b.putString("hash", hash);
				b.putInt("seek", seek);
				
				// When the service is not running, the jobs are not queued anywhere.
				if (FeedUpdateService.getInstance() != null) {
					FeedUpdateService.getInstance().queueFeed(b);
				}
			}
		}
		
	}
	
	/**
	 * Skips entirely when PlayerActivity is showing this same room and is not paused. With a media
	 * map it opens PlayerActivity with that map and uses the station icon; otherwise it opens
	 * CountryActivity with the dialog icon. A non-empty who is prefixed, so who "Ana" and message
	 * "hi" give "Ana: hi".
	 */
	@SuppressLint({ "NewApi" })
	private static void generateNotification(Context context, String message, String code, String room, String who, HashMap<String, String> media, Bitmap bmp) {
		
		if (PlayerActivity.instance != null && ! PlayerActivity.instance.isPaused() && PlayerActivity.instance.getRoom() != null && PlayerActivity.instance.getRoom().equals(room)) {
			Log.i("GCMIntentService", "Skip running: ");
			return;
		}
		
	
	        String title = context.getString(com.sellenor.camnews.R.string.app_name);
	        int icon = com.sellenor.camnews.R.drawable.ic_action_dialog;
	        if (media != null && !media.isEmpty()) {
		        icon = com.sellenor.camnews.R.drawable.ic_notification_af;
	        }
	        long when = System.currentTimeMillis();
	
	        NotificationManager notificationManager =
	                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
	        if (who != null && !who.equals("")) {
	        	message = who + ": " + message; 
	        }
	        
	        Notification notification = new Notification(icon, message, when);
	        
	        Intent notificationIntent;
	
	        if (media != null && !media.isEmpty()) {
	        	notificationIntent = new Intent(context, PlayerActivity.class);
		        notificationIntent.putExtra("media", media);
	        } else {
		        notificationIntent = new Intent(context, CountryActivity.class);
	        }
	        
	        // Both targets get the room and the country code, plus a flag marking that the launch
	        // came from a chat message.
	        notificationIntent.putExtra("stationName", room);
	        notificationIntent.putExtra("stationCountry", code);
	        notificationIntent.putExtra("onChatMessage", true);
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        
	        PendingIntent contentIntent = 
	                PendingIntent.getActivity(context, 0, notificationIntent, 
	                                          Intent.FLAG_ACTIVITY_NEW_TASK);
	        
			if (bmp != null) {
				
				notification= new Notification.Builder(context)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(icon)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
				
			} else {
				notification= new Notification.Builder(context)
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(icon)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.build();
			}
	
	        // Posted under id 0, so it replaces any news or user notification still showing.
	        notificationManager.notify(0, notification);
	}

}
