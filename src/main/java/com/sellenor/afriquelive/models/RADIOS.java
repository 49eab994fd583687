/*
 * Holds a radio station's descriptive text fields, exposed through getters only. Station.fromRadio
 * copies most of them into a mutable Station, with getShoucastID feeding setShoutcast, while
 * format and reliability are not carried over.
 */
package com.sellenor.afriquelive.models;

public class RADIOS{
    private String genre;

    private String hits;

    private String shoucastID;

    private String mt;

    private String description;

    private String name;

    private String reliability;

    private String image;

    private String format;

    private String br;

    private String url;

    private String country;

    public String getGenre ()
    {
        return genre;
    }

    public String getHits(){
        return hits;
    }

    public String getShoucastID(){
        return shoucastID;
    }

    public String getMt(){
        return mt;
    }

    public String getDescription ()
    {
        return description;
    }

    public String getName ()
    {
        return name;
    }

    public String getImage ()
    {
        return image;
    }

    public String getBr ()
    {
        return br;
    }

    public String getUrl()
    {
        return url;
    }

    public String getCountry()
    {
        return country;
    }

    /**
     * The output is labelled "ClassPojo" rather than with the class name.
     */
    @Override
    public String toString()
    {
        // Includes every field, including format and reliability, which have no getters.
        return "ClassPojo [genre = "+genre+", hits = "+hits+", shoucastID = "+shoucastID+", mt = "+mt+", description = "+description+", name = "+name+", reliability = "+reliability+", image = "+image+", format = "+format+", br = "+br+", url = "+url+", country = "+country+"]";
    }
}
