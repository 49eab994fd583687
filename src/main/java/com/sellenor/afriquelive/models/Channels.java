/*
 * Holds one channel record as plain bean fields whose getters and setters store and return values
 * unchanged. A new instance has null strings, a null created date, and zero id, position and seek
 * until each is set.
 */
package com.sellenor.afriquelive.models;

import java.util.Date;

/**
 * A feed channel received with the country media (Storm entity for ChannelsTable).
 */
public class Channels {

    private long id;
    private String name;
    /**
     * Stored exactly as given; no case or format is enforced here.
     */
    private String country;
    private String url;
    private String hash;
    private String category;
    /**
     * Any int is accepted; nothing in this class keeps positions unique or in order.
     */
    private int position;
    /**
     * Only a reference to the Date is stored, so changing that object after setCreated also
     * changes this record.
     */
    private Date created;
    private int seek;

    public Channels() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getSeek() {
        return seek;
    }

    public void setSeek(int seek) {
        this.seek = seek;
    }
}
