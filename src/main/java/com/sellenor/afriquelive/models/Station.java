/*
 * Mutable radio station model that holds a favourite flag, two list positions, and created and
 * last-listened dates alongside the text fields. fromRadio builds one from a RADIOS, and toMap
 * exports six text fields as strings. toString prints a subset across lines, labelling country as
 * "code".
 */
package com.sellenor.afriquelive.models;

import java.util.Date;
import java.util.HashMap;

public class Station{
    private String genre;

    private String hits;

    private long id;

    private String mt;

    private String description;

    private String name;

    private String image;

    private String br;

    private String url;

    private String country;

    private String shoutcast;

    /**
     * favorite and favPosition stay false and 0 until set.
     */
    private boolean favorite;
    /**
     * created and listenlast are package-private, so code in the same package can set them without
     * the setters.
     */
    Date created;
    Date listenlast;

    private int position;

    private int favPosition;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName () {
        return name;
    }

    public void setName(String name) {this.name = name;}

    public String getImage ()
    {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMt() {
        return mt;
    }

    public void setMt(String mt) { this.mt = mt;}

    public String getBr ()
    {
        return br;
    }

    public void setBr(String br) {
        this.br = br;
    }

    public String getDescription ()
    {
        return description;
    }

    public void setDescription(String description) {this.description = description; }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {this.country = country; }

    public String getGenre ()
    {
        return genre;
    }

    public void setGenre(String genre) {this.genre = genre; }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url) {this.url = url; }

    public String getHits(){ return hits; }

    public void setHits(String hits) {this.hits = hits; }

    public String getShoutcast() {return shoutcast;}

    public void setShoutcast(String shoutcast) {this.shoutcast = shoutcast;}

    public int getPosition(){return position;}

    /**
     * Stores the argument named order into position; favPosition is tracked separately.
     */
    public void setPosition(int order){position = order;}

    public boolean isFavorite() {
        return favorite;
    }

    public int getFavPosition() {
        return favPosition;
    }

    public void setFavPosition(int favPosition) {this.favPosition =   favPosition;}

    public void setFavorite(boolean favorite) {this.favorite =  favorite;}

    public Date getCreated() {return created;}

    public void setCreated(Date created) {this.created =created; }

    public Date getListenlast() {return listenlast;}

    public void setListenlast(Date listenlast){this.listenlast=listenlast;}


    /**
     * Returns null for null input. Only the shared text fields and mt are copied; id, favourite,
     * positions and dates keep their defaults (0, false, 0, null).
     */
    public static Station fromRadio(RADIOS rad) {

        Station s = null;
        if(rad==null)
            return s;

        s = new Station();

        s.setBr(rad.getBr());
        s.setCountry(rad.getCountry());
        s.setDescription(rad.getDescription());
        s.setName(rad.getName());
        s.setImage(rad.getImage());
        s.setUrl(rad.getUrl());
        s.setShoutcast(rad.getShoucastID());
        s.setGenre(rad.getGenre());
        s.setHits(rad.getHits());
        s.setMt(rad.getMt());

        return s;
    }

    /**
     * Only name, br, image, description, url and country go into the map. id, genre, hits, mt,
     * shoutcast, favourite, positions and dates are left out, so a full Station cannot be rebuilt
     * from it.
     */
    public HashMap<String, String>toMap(){
        HashMap<String, String> aStation = new HashMap<String, String>();

        aStation.put("name", getName());
        aStation.put("br", getBr());
        aStation.put("image", getImage());
        aStation.put("description",getDescription());
        aStation.put("url", getUrl());
        aStation.put("country",getCountry());

        return aStation;
    }

    @Override
    public String toString() {
        // Each field line ends with the platform line separator; genre, br, image, shoutcast and
        // favourite are not printed.
        String NEW_LINE = System.getProperty("line.separator");
        String station = " Station" + " {"+NEW_LINE;
        String s0 = " id: " + id + NEW_LINE;
        String s1 = " name: " + name + NEW_LINE;
        String s2 = " code: " + country + NEW_LINE;
        String s3 = " description: " + description  + NEW_LINE;
        String s4 = " hits: " + hits  + NEW_LINE;
        String s5 = " position: " + position  + NEW_LINE;
        String s6 = " url: " + url  + NEW_LINE;

        return (station + s0 + s1 + s2 + s3 + s4 + s5 +s6 + "}");

    }

}
