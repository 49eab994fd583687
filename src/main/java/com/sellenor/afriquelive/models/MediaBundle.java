/*
 * Stores one named text payload per country code in plain bean fields whose accessors store and
 * return values unchanged.
 */
package com.sellenor.afriquelive.models;

/**
 * Media data stored per country (Storm entity for MediaBundleTable).
 */
public class MediaBundle {

    private long id;
    private String code;
    private String name;
    /**
     * Held as one opaque string; this class neither parses nor checks it, and it stays null until
     * set.
     */
    private String data;

    public MediaBundle() {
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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
