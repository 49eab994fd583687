/*
 * Callback reporting whether an image view was updated.
 */
package com.sellenor.afriquelive.interfaces;

public interface OnImageViewUpdatedListener {
    void onUpdate(boolean updated);
}
