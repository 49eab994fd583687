/*
 * Holds one row as a name with its badge and colour strings, kept in plain bean fields whose
 * setters store any value unchecked, nulls included.
 */
package com.sellenor.afriquelive.models;

/**
 * Badge and colour of a category (Storm entity for BadgeTable).
 */
public class Badge {

    /**
     * Zero until set; the no-argument constructor leaves every field at its Java default.
     */
    private long id;
    private String name;
    private String badge;
    private String color;

    public Badge() {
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

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
