// Stand-in for Google Play services analytics (not served here): accepts hits and drops them.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String mScreenName;
    private String mPage;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void setPage(String page) {
        mPage = page;
    }

    /**
     * Drops every hit, unlike Play services.
     */
    public void send(Map<String, String> params) {
    }
}
