// Stand-in for Google Play services ads (not served here): never loads an ad; each load ends in onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    private AdListener mListener;
    private String mAdUnitId;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    // A layout may give the unit id as app:adUnitId (text or string resource).
    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (!"adUnitId".equals(attrs.getAttributeName(i)))
                continue;
            int resId = attrs.getAttributeResourceValue(i, 0);
            mAdUnitId = resId != 0 ? context.getString(resId) : attrs.getAttributeValue(i);
        }
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * No ad size or unit-id check here; Play services throws when either is missing.
     */
    public void loadAd(AdRequest request) {
        final AdListener listener = mListener;
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
