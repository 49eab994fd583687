// Stand-in for Google Play services ads (not served here): a request that carries nothing, as no ad is ever loaded.
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    // Code given to onAdFailedToLoad: the request went through but no ad was returned.
    static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static class Builder {

        /**
         * Ignored here, whereas Play services records test devices.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
