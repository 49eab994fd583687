package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

import com.sellenor.camnews.R;

/**
 * Opens links in a Chrome Custom Tab; without a Custom Tabs browser the intent opens the
 * default browser.
 */
public class CustomTabs {

	public static void openTab(Context context, String url) {
		CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
				.setToolbarColor(ContextCompat.getColor(context, R.color.priorityColor))
				.setShowTitle(true)
				.build();
		// Starting an activity from a context that is not an activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Uri.parse does not validate url; a malformed string is passed on as is.
		customTabsIntent.launchUrl(context, Uri.parse(url));
	}
}
