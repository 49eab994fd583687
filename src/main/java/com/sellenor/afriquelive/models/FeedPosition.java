/*
 * Keys an int position by country code, feed name and category, set together by the four-argument
 * constructor or one at a time through the setters.
 */
package com.sellenor.afriquelive.models;

/**
 * Position of a feed in its category (Storm entity for FeedPositionTable).
 */
public class FeedPosition {

    private long id;
    private String code;
    private String name;
    private String category;
    /**
     * Plain int with no bounds; nothing in this class keeps positions within one category unique.
     */
    private int pos;

    public FeedPosition() {
    }

    /**
     * Name and category are both Strings, so passing them in swapped order still compiles and
     * stores each in the wrong field.
     */
    public FeedPosition(String code, String name, String category, int pos) {
        this.code = code;
        this.name = name;
        this.category = category;
        this.pos = pos;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}
