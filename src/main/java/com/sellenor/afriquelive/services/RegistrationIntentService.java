package com.sellenor.afriquelive.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.camnews.R;

import java.io.IOException;

/**
 * Gets the push registration id for R.string.gcm_sender_id and stores it in Settings; started
 * when the direct registration of the country screen failed.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, so the blocking register call does not hold up
        // the UI.
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String reg_id = gcm.register(getString(R.string.gcm_sender_id));
            // Empty results are not stored, so an earlier id is kept.
            if (reg_id != null && !reg_id.equals("")) {
                Settings.getInstance(this).setRegID(reg_id);
            }
        } catch (IOException e) {
            // A failure is only logged, and the stored id stays unchanged.
            Log.d(TAG, "Registration failed: " + e.getMessage());
        }
    }
}
