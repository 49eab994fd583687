/*
 * Records an image URL found for a hash, optionally with the feed it belongs to, plus a status
 * int. The two constructors differ only in feed, and every setter stores its value as given.
 */
package com.sellenor.afriquelive.models;

/**
 * Image found for an article (Storm entity for FeedImagesTable); status 1 or 2 as set by Settings.
 */
public class FeedImages {

    private long id;
    private String hash;
    private String url;
    private String feed;
    /**
     * Stored as passed to a constructor or setStatus; no range is enforced here.
     */
    private int status;

    public FeedImages() {
    }

    /**
     * For when the owning feed is not known: feed stays null, so getFeed returns null until
     * setFeed is called.
     */
    public FeedImages(String hash, String url, int status) {
        this.hash = hash;
        this.url = url;
        this.status = status;
    }

    public FeedImages(String hash, String url, String feed, int status) {
        this.hash = hash;
        this.url = url;
        this.feed = feed;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFeed() {
        return feed;
    }

    public void setFeed(String feed) {
        this.feed = feed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
