package com.sellenor.afriquelive;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.sellenor.camnews.R;

import java.util.HashMap;

/**
 * The application: keeps one analytics tracker per tracker name, built from R.xml.global_tracker
 * on first use.
 */
public class GoogleAnalyticsApp extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized because screens ask for the tracker from worker threads.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        // The tracker is built on the first request for a name; later calls return that same
        // object.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Every name gets a tracker from the same R.xml.global_tracker.
            mTrackers.put(trackerId, analytics.newTracker(R.xml.global_tracker));
        }
        return mTrackers.get(trackerId);
    }
}
