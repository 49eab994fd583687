/*
 * Pairs a title with a count in plain bean fields; the setters store any value as given.
 */
package com.sellenor.afriquelive.models;

/**
 * Comment count per title (Storm entity for CommentsTable).
 */
public class Comments {

    private long id;
    private String title;
    /**
     * A long, so counts beyond the int range fit.
     */
    private long count;

    public Comments() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
