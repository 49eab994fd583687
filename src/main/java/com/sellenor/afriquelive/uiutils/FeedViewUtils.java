package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.sellenor.camnews.R;

/**
 * View helpers bound to one screen's context: the section pop-up menu and sharing the app.
 */
public class FeedViewUtils {

	private Context mContext;

	public FeedViewUtils(Context context) {
		mContext = context;
	}

	/**
	 * Shares the store link of the app, with the same texts as the channels screen.
	 */
	public void shareApp(Activity activity) {
		// The message reads "store text -app name- platform text", matching the channels screen.
		ViewUtilities.shareGeneric(activity, activity.getString(R.string.market_link),
				activity.getString(R.string.share_app_store_text) + " -" +
						activity.getString(R.string.app_name) + "- " + activity.getString(R.string.for_android),
				activity.getString(R.string.share_app_text));
	}

	public void showSectionMenu(View anchor, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
		// Uses the context given at construction, not the anchor's.
		ViewUtilities.showSectionMenu(mContext, anchor, menuRes, listener);
	}
}
