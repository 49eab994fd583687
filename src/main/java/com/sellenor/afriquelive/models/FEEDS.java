/*
 * Holds one feed entry's fields: id, category, URL, name, hash, category id and country. No
 * accessors are shown, and toString prints every field.
 */
package com.sellenor.afriquelive.models;

public class FEEDS {
    private String id;

    private String category;

    private String feedUrl;

    private String name;

    private String feedhash;

    private String feedscategory_id;

    private String country;


    @Override
    public String toString() {
        return "ClassPojo [id = " + id + ", category = " + category + ", feedUrl = " + feedUrl + ", name = " + name + ", feedhash = " + feedhash + ", feedscategory_id = " + feedscategory_id + ", country = " + country + "]";
    }
}
