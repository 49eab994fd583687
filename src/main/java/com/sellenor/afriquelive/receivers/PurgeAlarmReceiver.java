/*
 * Starts PurgeService each time its broadcast arrives and ignores the intent's contents. The purge
 * work itself is done by that service.
 */
package com.sellenor.afriquelive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellenor.afriquelive.services.PurgeService;

public class PurgeAlarmReceiver extends BroadcastReceiver
{
	private static final String TAG = PurgeAlarmReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent service = new Intent(context, PurgeService.class);
		context.startService(service);
	}
}
