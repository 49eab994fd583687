// Stand-in for Google Play services analytics (not served here): hands out trackers that drop every hit.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleAnalytics();
        return sInstance;
    }

    /**
     * Empty here; Play services tracks activity starts.
     */
    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    // The configuration resource (tracking id etc.) is not read: nothing is sent anywhere.
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
