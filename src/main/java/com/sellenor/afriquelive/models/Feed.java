/*
 * Holds one stored article as plain bean fields: its source (code, category, name), its text
 * (titles, descriptions, dates, link), its pictures and media, and per-article flags such as
 * readed, saved and seen. Every accessor stores or returns the value unchanged, so each format,
 * such as the timestamp text, is kept only by the callers. The three-argument constructor sets the
 * source fields alone; every other string stays null rather than empty.
 */
package com.sellenor.afriquelive.models;

import java.util.Date;

/**
 * One stored article (Storm entity for FeedTable). IMAGE is "" while no image was looked up and
 * "NONE" when none was found; TIMESTAMP holds milliseconds as text.
 */
public class Feed {

    private long id;
    private String code;
    private String category;
    private String name;
    private String articles;
    private String encoding;
    private String maintitle;
    private String title;
    private String subtitle;
    private String description;
    private String description_short;
    private String pubdate;
    /**
     * Kept as text, so ordering by it needs a numeric parse first: compared as strings, "9000"
     * sorts after "10000" because '9' comes after '1'.
     */
    private String timestamp;
    private String link;
    private String favicon;
    private String image;
    private String media;
    private int sponsorised;
    private int alert;
    private int seek;
    /**
     * Only references are held in created and seen, so changing a Date object after setting it
     * changes this record too.
     */
    private Date created;
    private Date seen;
    /**
     * Both false on a new instance, so a fresh article starts unread and unsaved.
     */
    private boolean readed;
    private boolean saved;

    public Feed() {
    }

    /**
     * Leaves id at 0, the int counters at 0 and both flags false.
     */
    public Feed(String code, String category, String name) {
        this.code = code;
        this.category = category;
        this.name = name;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArticles() {
        return articles;
    }

    public void setArticles(String articles) {
        this.articles = articles;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getMaintitle() {
        return maintitle;
    }

    public void setMaintitle(String maintitle) {
        this.maintitle = maintitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription_short() {
        return description_short;
    }

    public void setDescription_short(String description_short) {
        this.description_short = description_short;
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getFavicon() {
        return favicon;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public String getImage() {
        return image;
    }

    /**
     * Accepts null as well as the "" and "NONE" markers; nothing here tells them apart or checks
     * the value.
     */
    public void setImage(String image) {
        this.image = image;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public int getSponsorised() {
        return sponsorised;
    }

    public void setSponsorised(int sponsorised) {
        this.sponsorised = sponsorised;
    }

    public int getAlert() {
        return alert;
    }

    public void setAlert(int alert) {
        this.alert = alert;
    }

    public int getSeek() {
        return seek;
    }

    public void setSeek(int seek) {
        this.seek = seek;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getSeen() {
        return seen;
    }

    /**
     * Stores the passed Date reference itself, not a copy.
     */
    public void setSeen(Date seen) {
        this.seen = seen;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
