package com.sellenor.afriquelive.models;

/**
 * A media file the user chose to hide (Storm entity for BannedmediaTable).
 */
public class Bannedmedia {

    private long id;
    private String name;
    private String url;

    /**
     * The entity is created empty and filled through the setters.
     */
    public Bannedmedia() {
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
