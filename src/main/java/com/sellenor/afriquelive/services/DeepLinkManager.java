package com.sellenor.afriquelive.services;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the deep link of a pending app invitation, carried as the data of the activity's launch
 * intent. A link that cannot be opened is reported through the listener.
 */
public class DeepLinkManager {

    public interface DeepLinkListener {
        void onConnectionError(String errorMessage);
    }

    private Activity mActivity;
    private DeepLinkListener mListener;

    public DeepLinkManager(Activity activity, DeepLinkListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * The link is taken from the launch intent once, so a later check does not open it again. It
     * is opened in this app only when autoLaunchDeepLink is set and a screen other than the
     * calling one handles it.
     */
    public void checkForInvites(boolean autoLaunchDeepLink) {
        Intent launch = mActivity.getIntent();
        Uri deepLink = (launch != null) ? launch.getData() : null;
        if (deepLink == null) {
            return;
        }
        // Cleared before anything is launched, so a later call in this activity finds no link and
        // does nothing.
        launch.setData(null);

        if (autoLaunchDeepLink) {
            Intent view = new Intent(Intent.ACTION_VIEW, deepLink);
            // Restricted to this app's package, so the link never opens in another app.
            view.setPackage(mActivity.getPackageName());
            ComponentName target = view.resolveActivity(mActivity.getPackageManager());
            // Skipped when the link resolves to the calling screen itself, which would only start
            // that screen again.
            if (target != null && !target.getClassName().equals(mActivity.getClass().getName())) {
                try {
                    mActivity.startActivity(view);
                } catch (ActivityNotFoundException e) {
                    if (mListener != null) {
                        mListener.onConnectionError(e.getMessage());
                    }
                }
            }
        }
    }
}
