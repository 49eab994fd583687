/*
 * Holds one news source of a country as plain bean fields with unchecked getters and setters. The
 * two-argument constructor fills only code and category and leaves the rest null, zero or false.
 * DSLVFragment builds one as a query filter, adds a name, then writes the row index into position
 * on each matching record before updating it.
 */
package com.sellenor.afriquelive.models;

import java.util.Date;

/**
 * A feed channel of a country (Storm entity for CountryFeedTable). lastUpdate is public because
 * Settings reads it directly.
 */
public class CountryFeed {

    private long id;
    private String code;
    private String name;
    private String description;
    private String category;
    private String feeds;
    private String url;
    private String website;
    private String logo;
    private String hash;
    /**
     * Written by DSLVFragment as the 0-based row index after a drop: moving the third of rows a,
     * b, c to the top gives c position 0, a 1 and b 2.
     */
    private int position;
    private int metakey;
    private int seek;
    /**
     * False after either constructor, so a new record starts not disabled.
     */
    private boolean disabled;
    /**
     * The getter and setter read and write this same field, so direct access and accessor calls
     * always agree.
     */
    public Date lastUpdate;
    private Date created;

    public CountryFeed() {
    }

    /**
     * Does not change case; DSLVFragment passes the category already lower-cased, matching the
     * lower-case keys in Config.
     */
    public CountryFeed(String code, String category) {
        this.code = code;
        this.category = category;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFeeds() {
        return feeds;
    }

    public void setFeeds(String feeds) {
        this.feeds = feeds;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getMetakey() {
        return metakey;
    }

    public void setMetakey(int metakey) {
        this.metakey = metakey;
    }

    public int getSeek() {
        return seek;
    }

    public void setSeek(int seek) {
        this.seek = seek;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        // Only a reference is stored, so later changes to the passed Date also show up here and to
        // direct readers of the field.
        this.lastUpdate = lastUpdate;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
