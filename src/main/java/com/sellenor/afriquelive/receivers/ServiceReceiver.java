/*
 * On each broadcast, registers a new call-state listener. The listener stops the playback service
 * held in FragmentsController.mPlayer when a call rings or is answered. When the phone returns to
 * idle it only logs, so playback is not restarted here.
 */
package com.sellenor.afriquelive.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.services.PlaybackService;

public class ServiceReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = PlaybackService.class.getName();

	/**
	 * Static, and re-read from FragmentsController.mPlayer on every call-state change instead of
	 * being kept from earlier events.
	 */
	private static PlaybackService player;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		MyPhoneStateListener phoneListener = new MyPhoneStateListener();
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public class MyPhoneStateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d("DEBUG", "IDLE");

				player = FragmentsController.mPlayer;
				if (player != null)
				{
					Log.w(LOG_TAG, "Playback played on CALL_STATE_IDLE");
				}

				break;
			// There is no break here, so off-hook falls into the ringing case and both stop
			// playback the same way.
			case TelephonyManager.CALL_STATE_OFFHOOK:

			case TelephonyManager.CALL_STATE_RINGING:

				player = FragmentsController.mPlayer;

				if (player != null && player.isPlaying())
				{
					player.sendStopSignal();
					Log.w(LOG_TAG, "Playback paused on CALL_STATE_OFFHOOK or CALL_STATE_RINGING");
				}
			default:
				break;
			}
		}
	}

}
