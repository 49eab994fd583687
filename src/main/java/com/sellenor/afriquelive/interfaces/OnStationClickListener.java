/*
 * Callback that receives the Station that was clicked.
 */
package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.Station;

public interface OnStationClickListener {
    void onClick(Station station);
}
