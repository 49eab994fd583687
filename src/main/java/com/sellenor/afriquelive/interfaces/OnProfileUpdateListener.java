/*
 * Callbacks reporting whether a profile update succeeded and a boolean token result.
 */
package com.sellenor.afriquelive.interfaces;

public interface OnProfileUpdateListener {
    void onProfileUpdate(boolean updated);
    void onGetToken(boolean key);
}
