/*
 * Holds arrays of feeds and radios; only the radio array has a getter.
 */
package com.sellenor.afriquelive.models;

public class Media {
    private FEEDS[] FEEDS;

    private RADIOS[] RADIOS;

    public RADIOS[] getRADIOS ()
    {
        return RADIOS;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [FEEDS = "+FEEDS+", RADIOS = "+RADIOS+"]";
    }
}
