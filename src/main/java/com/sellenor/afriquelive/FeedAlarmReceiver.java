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
        context.startService(new Intent(context, FeedUpdateService.class));

        // A service just started exists only later; its own start command then sets it up.
        String code = intent.getStringExtra("code");
        if (FeedUpdateService.getInstance() != null && code != null) {
            FeedUpdateService.getInstance().doUpdate(code);
        }
    }
}
