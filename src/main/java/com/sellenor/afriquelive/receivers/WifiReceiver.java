/*
 * Reacts to wifi network-state broadcasts. On connect it queues the last selected country code
 * with FeedUpdateService, and on disconnect it suspends that service's image seeker. Both steps
 * are skipped while FeedUpdateService has no running instance.
 */
package com.sellenor.afriquelive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.services.FeedUpdateService;

public class WifiReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Broadcasts that carry no network info are ignored.
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

		if (networkInfo != null)
		{
			if (networkInfo.isConnected())
			{
				String lastCountry = Settings.getInstance(context).getLastSelectedCode();
				if (FeedUpdateService.getInstance() != null)
				{
					FeedUpdateService.getInstance().queueStationCode(lastCountry);
				}
			}
			else
			{
				if (FeedUpdateService.getInstance() != null)
				{
					FeedUpdateService.getInstance().suspendImageSeeker();
				}
			}
		}
	}
}
