package com.sellenor.camnews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.services.RegistrationIntentService;
import com.sellenor.afriquelive.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

@SuppressLint("NewApi")
public class CountryActivity extends AppCompatActivity {

	private static final String LOG_TAG = CountryActivity.class.getName();
	private static boolean OnAlarm = false;
	private static boolean OnChatMessage = false;
	private static boolean OnFeedNotification = false;
	private static String mFeedNotificationCode = null;
	private static String mFeedNotificationCountryName = null;
	private static String mFeedNotificationCategory = null;

	GoogleCloudMessaging gcm;
	public static String reg_id;
	
	String alarmStationName = null;
	String alarmStationUrl = null;
	String alarmStationCountry = null;
	String alarmStationLogoUrl = null;
	String alarmStationBr = null;

	private Context mContext;
	boolean isBound = false;

	// Global instance
	public static CountryActivity instance = null;


	public static FeedManager fm;
	public static Settings mSettings;

	// Lifecycle flags
	public boolean isPaused = false;
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Paired with reportActivityStop in onStop so analytics sessions open and close with
		// visibility.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy()
	{
		instance = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Intro screen; a delayed message then loads the last selected
		// country code
		setContentView(R.layout.activity_intro);

		mContext = this;
		instance = this;

		mSettings = Settings.getInstance(this);
		fm = new FeedManager(this);

		// Reset feed notification, chat and alarm flags
		OnFeedNotification = false;
		OnChatMessage = false;
		OnAlarm = false;

		// Not paused
		isPaused = false;

		// Read extras, e.g. station data from the radio alarm clock
		Bundle b = getIntent().getExtras();

		if(b!=null)
		{
			// getBoolean yields false when the key is absent, so these flags are only ever set to
			// true here; otherwise they keep the false set above.
			if(b.getBoolean("onChatMessage"))
			{
				OnChatMessage = b.getBoolean("onChatMessage");
			}

			if(b.getBoolean("onFeedNotification"))
			{
				OnFeedNotification = b.getBoolean("onFeedNotification");
			}

			// Load country code, which will be targeted
			if(OnFeedNotification)
			{            	
				mFeedNotificationCode = b.getString("code");
				if(b.containsKey("country_name"))
				{
					mFeedNotificationCountryName = b.getString("country_name");
				}
				mFeedNotificationCategory = b.getString("category");

				// A null or empty code leaves the previously saved code in place.
				if(mFeedNotificationCode !=null && !mFeedNotificationCode.equals(""))
				{
					mSettings.saveLastSelectedCode(mFeedNotificationCode);
				}

				// Strips the notification keys from the stored launch intent so a later
				// getIntent() read does not act on the same notification again.
				clearIntentExtra();
			}            

			// Radio alarm intent
			if(b.getBoolean("onAlarm"))
			{
				OnAlarm = b.getBoolean("onAlarm");
			}            

			if(b.containsKey("stationCountry"))
			{
				alarmStationCountry = b.getString("stationCountry");
			}

			if(b.containsKey("stationLogo"))
			{
				alarmStationLogoUrl = b.getString("stationLogo");
			}

			if(b.containsKey("stationName"))
			{
				alarmStationName = b.getString("stationName");
			}

			if(b.containsKey("stationUrl"))
			{
				alarmStationUrl = b.getString("stationUrl");
			}

			if(b.containsKey("stationBr"))
			{
				alarmStationBr = b.getString("stationBr");
			}
		}

		// Set title
		setTitle(R.string.app_name);

		// After 0.1s, load last selected country
		msgHandler.sendEmptyMessageDelayed(600, 100);

		// Runs after the delayed message is queued, so registration does not hold back the switch
		// to FragmentsController.
		loadGCM();
	}
	
	/**
	 * Clears intent extras so as not to interfere with next intent calls
	 */
	public void clearIntentExtra()
	{
		getIntent().removeExtra("code");
		getIntent().removeExtra("category");
		getIntent().removeExtra("name");
		getIntent().removeExtra("position");
		getIntent().removeExtra("feed");
		getIntent().setData(null);
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Starts FragmentsController for the country
	 * @param aMedia Hashmap of the country data
	 */
	private void loadCountryMedia(HashMap<String, String> aMedia, Bundle bundle)
	{        	
		Intent intent = new Intent(this,FragmentsController.class);
		String code = "CM";
		String topic = getString(R.string.app_name);
		if(aMedia.containsKey("onFeedNotification"))
		{
			intent.putExtra("onFeedNotification", aMedia.get("onFeedNotification"));
		}

		// Add values to intent
		intent.putExtra("code", code);
		intent.putExtra("country_name", topic);

		// Single country
		intent.putExtra("single_country", true);

		// Save last selected country for next session
		Settings.getInstance(mContext).saveLastSelectedCode(code);
		Settings.getInstance(mContext).saveLastSelectedCountryName(topic);

		if (OnAlarm)
		{
			intent.putExtra("code",alarmStationCountry);
			intent.putExtra("station_name",alarmStationName);
			intent.putExtra("station_url",alarmStationUrl);
			intent.putExtra("station_logo",alarmStationLogoUrl);
			intent.putExtra("station_br",alarmStationBr);
			intent.putExtra("onAlarm", true);
		}

		if(OnFeedNotification)
		{
			intent.putExtra("onFeedNotification", true);
			intent.putExtra("FeedNotificationCode", mFeedNotificationCode);
			intent.putExtra("FeedNotificationCategory", mFeedNotificationCategory);

			if(mFeedNotificationCountryName !=null && !mFeedNotificationCountryName.equals(""))
			{
				intent.putExtra("country_name", mFeedNotificationCountryName);
			}

			// Overrides the code set above
			intent.putExtra("code", mFeedNotificationCode);	
		}

		intent.putExtra("on_chat_message",String.valueOf(OnChatMessage));
		intent.putExtra("station_name",alarmStationName);

		if(bundle != null)
			intent.putExtra("FeedBundle", bundle);

		// Save topic
		if(topic !=null && !topic.equals(""))
		{
			mSettings.saveLastSelectedCountryName(topic);
		}

		// The saved code is always the local "CM", never the alarm or notification code put into
		// the intent.
		if(code!=null && !code.equals(""))
		{
			mSettings.saveLastSelectedCode(code);
		}

		// Add flags and start activity
		intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// This activity finishes right after, so FragmentsController replaces it in the back
		// stack.
		startActivity(intent);

		// Finish this activity
		finish();
	}

	////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Builds the default country data and loads it
	 */
	private void loadLastSelectedCountry()
	{		
		HashMap<String, String> aMedia = new HashMap<String, String>();

		aMedia.put("code", "GH");
		aMedia.put("country", getString(R.string.app_name));
		aMedia.put("OnChatMessage", "false");
		aMedia.put("SingleCountry", "true");

		loadCountryMedia(aMedia, null);
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// GCM

	/**
	 * Load GCM registration id
	 */
	private void loadGCM()
	{        	
		String reg_id = mSettings.getRegID();

		// Register to GCM
		// Only if device is connected to the network
		if(Utils.isConnected(this) && (reg_id==null || reg_id.equals(""))) 
		{            	
			// Register in a separate thread
			Thread myThread = new Thread() 
			{
				@Override
				public void run() 
				{           
					registerToGCM();
				}
			};
			myThread.start();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Register this device to Google service
	 */
	private void registerToGCM()
	{
		String msg = "";

		try {
			if(gcm == null) 
			{
				gcm = GoogleCloudMessaging.getInstance(this);
			}

			if(gcm !=null) 
			{
				// This assigns the static field, not the local in loadGCM. It runs on the worker
				// thread started there and blocks until registration returns or throws.
				reg_id = gcm.register(mContext.getString(R.string.gcm_sender_id));
			}            

		} catch (IOException ex) {
			msg = "Error :" + ex.getMessage();
			Log.d("RegisterActivity", "Error: " + msg);
		}
		catch (NullPointerException ex)
		{
			msg = "Error :" + ex.getMessage();
			Log.d("RegisterActivity", "Error: " + msg);

			// Start Intent service
			startRegistrationService();
		}

		// Save reg id for later reference
		// Avoid null or empty results
		if(reg_id !=null && !reg_id.equals(""))
		{
			mSettings.setRegID(reg_id);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	/**
	 * Intent service for device registration
	 */
	private void startRegistrationService()
	{
		// Called from the registration thread; the check below may show a dialog and start a
		// service, so it is posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Make sure that the device supports Google play services
				if(checkPlayServices())
				{
					// If it does, start GCM Intent service
					// Start Intent service
					Intent intent = new Intent(CountryActivity.this, RegistrationIntentService.class);
					startService(intent);
				}
			}
		});
	}

	////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Check if the device supports Google play services
	 * @return boolean
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				// The dialog's outcome comes back to this activity under request code 9000.
				apiAvailability.getErrorDialog(this, resultCode, 9000).show();
			} else {
				Log.i(LOG_TAG, "This device is not supported.");
				// The device cannot use Play Services, so the activity closes without starting
				// FragmentsController.
				finish();
			}
			return false;
		}
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////

	// Handler for UI updates
	public final Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 600 is the only message handled; any other what value is ignored.
			switch (msg.what)
			{				
				// Load last selected country
				case 600:
				{					
					loadLastSelectedCountry();
					break;
				}
			} // End switch
		}
	};	
}
