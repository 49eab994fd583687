/*
 * Plain data holder: a no-argument constructor and one getter and setter per field, so an instance
 * is created empty and then filled one field at a time.
 */
package com.sellenor.afriquelive.models;

/**
 * Link from one article to a similar one with its similarity indexes (Storm entity for
 * RelatedfeedsTable).
 */
public class Relatedfeeds {

    /**
     * Zero until setId is called, so an object that was never assigned an id reports 0.
     */
    private long id;
    private long feed_id;
    private long related_id;
    /**
     * The four index values take any double as given: no setter checks the range, and NaN is
     * stored too.
     */
    private double index1;
    private double index2;
    private double index3;
    private double index4;

    /**
     * Leaves every field at its default, so unset ids read 0 and unset indexes read 0.0.
     */
    public Relatedfeeds() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(long feed_id) {
        this.feed_id = feed_id;
    }

    public long getRelated_id() {
        return related_id;
    }

    public void setRelated_id(long related_id) {
        this.related_id = related_id;
    }

    public double getIndex1() {
        return index1;
    }

    public void setIndex1(double index1) {
        this.index1 = index1;
    }

    public double getIndex2() {
        return index2;
    }

    public void setIndex2(double index2) {
        this.index2 = index2;
    }

    public double getIndex3() {
        return index3;
    }

    public void setIndex3(double index3) {
        this.index3 = index3;
    }

    public double getIndex4() {
        return index4;
    }

    public void setIndex4(double index4) {
        this.index4 = index4;
    }
}
