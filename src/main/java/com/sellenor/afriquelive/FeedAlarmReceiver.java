package com.sellenor.afriquelive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellenor.afriquelive.services.FeedUpdateService;

/**
 * Target of the periodic feed alarm (Utils.startFeedUpdateService, extras "code" and
 * "alarm_event" = 3000): makes sure FeedUpdateService runs and reads the feeds of the code.
 */
public class FeedAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A running service reads at once. A start command would set the service up again and drop
        // the round in progress, so the service is only started when it is not running; it is
        // then up for the next alarm.
        String code = intent.getStringExtra("code");
        // An alarm without a code always takes the start path, even when the service is already
        // running.
        if (FeedUpdateService.getInstance() != null && code != null) {
            FeedUpdateService.getInstance().doUpdate(code);
        } else {
            // On a running service this delivers another start command, not a second instance.
            context.startService(new Intent(context, FeedUpdateService.class));
        }
    }
}
