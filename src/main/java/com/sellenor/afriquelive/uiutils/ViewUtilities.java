package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.sellenor.camnews.R;

/**
 * Small view helpers shared by the activities and fragments.
 */
public class ViewUtilities {

	/**
	 * Colours the status bar with the app's dark colour (API 21 and later).
	 */
	public static void updateStatusBarColor(Activity activity) {
		// Window.setStatusBarColor exists only from API 21.
		if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		Window window = activity.getWindow();
		// The colour is drawn only when the window draws the system bar backgrounds and the status
		// bar is not translucent.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ContextCompat.getColor(activity, R.color.priorityColorDark));
	}

	/**
	 * Shows the menu menuRes as a pop-up under anchor; item clicks go to listener.
	 */
	public static void showSectionMenu(Context context, View anchor, int menuRes,
			PopupMenu.OnMenuItemClickListener listener) {
		PopupMenu popup = new PopupMenu(context, anchor);
		popup.getMenuInflater().inflate(menuRes, popup.getMenu());
		popup.setOnMenuItemClickListener(listener);
		popup.show();
	}

	/**
	 * Opens the share chooser for a plain-text message made of text and link.
	 */
	public static void shareGeneric(Activity activity, String link, String subject, String text) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The link goes on its own line after the text; a null text or link shows as the word
		// "null".
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
		activity.startActivity(Intent.createChooser(sharingIntent,
				activity.getString(R.string.shared_using)));
	}
}
