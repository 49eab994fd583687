/*
 * Starts the country screen in a new task when a scheduled alarm fires on the weekday stored in
 * its extras. It passes along the alarm station's stored name, URL, country, "stationBr" and logo
 * from Settings. When the wifi-only setting is on, the launch also needs a connected wifi network.
 */
package com.sellenor.afriquelive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.sellenor.afriquelive.CountryActivity;
import com.sellenor.afriquelive.config.Settings;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = AlarmReceiver.class.getName();

	private Settings mSettings;

	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		mSettings = Settings.getInstance(ctx);

		Bundle bundle = intent.getExtras();

		if (bundle != null)
		{
			// A missing "alarmDay" reads as 0. That never equals a Calendar DAY_OF_WEEK value (1
			// to 7), so such an alarm does nothing.
			int alarmDay = bundle.getInt("alarmDay");
			Log.e(LOG_TAG, "Alarm bundle= " + bundle.toString());
			Log.e(LOG_TAG, "Alarm Received for day = " + alarmDay);

			if (alarmDay == Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
			{

				ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				boolean isWifiOnly = mSettings.isAlarmWifiOnly();

				// With wifi-only off, the network state is not consulted at all.
				if (!isWifiOnly || mWifi.isConnected())
				{
					Log.e(LOG_TAG, "Lauch alarm for day = " + alarmDay);

					Intent i = new Intent(ctx, CountryActivity.class);
					// Needed because the activity is started from a receiver context rather than
					// from an activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					i.putExtra("onAlarm", true);

					i.putExtra("stationName", mSettings.getAlarmStationName());
					i.putExtra("stationUrl", mSettings.getAlarmStationUrl());
					i.putExtra("stationCountry", mSettings.getAlarmStationCountry());
					i.putExtra("stationBr", mSettings.getAlarmStationBr());
					i.putExtra("stationLogo", mSettings.getAlarmStationLogoUrl());

					try
					{
						// Any failure to start the activity is caught and ignored, so the alarm
						// then has no visible effect.
						ctx.startActivity(i);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}
}
