/*
 * Serializable comment record built from a string-keyed map by fromComment. Only name, commentID,
 * comment, avatar, feeduser and media are read from the map. channel, code and article stay null,
 * though toString prints all nine fields.
 */
package com.sellenor.afriquelive.models;

import java.io.Serializable;
import java.util.Map;

public class UserComment implements Serializable{

    String comment;
    String name;
    String channel;
    String code;
    String article;
    String media;
    String feeduser;
    String avatar;
    String commentID;

    /**
     * Returns null for a null or empty map, and a missing key leaves its field null. A value that
     * is not a String throws ClassCastException at its cast.
     */
    public static UserComment fromComment(Map <String,?> entry){

        UserComment comment = null;

        if(entry == null || entry.isEmpty())
            return  comment;

        comment  = new UserComment();

        comment.name =  (String) entry.get("name");
        comment.commentID =  (String) entry.get("commentID");
        comment.comment = (String) entry.get("comment");
        comment.avatar =  (String) entry.get("avatar");
        comment.feeduser =  (String) entry.get("feeduser");
        comment.media =  (String) entry.get("media");

        return  comment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFeeduser() {
        return feeduser;
    }

    public void setFeeduser(String feeduser) {
        this.feeduser = feeduser;
    }


    @Override
    public String toString() {
        return "UserComment{" +
                "comment='" + comment + '\'' +
                ", name='" + name + '\'' +
                ", channel='" + channel + '\'' +
                ", code='" + code + '\'' +
                ", article='" + article + '\'' +
                ", media='" + media + '\'' +
                ", feeduser='" + feeduser + '\'' +
                ", avatar='" + avatar + '\'' +
                ", commentID='" + commentID + '\'' +
                '}';
    }
}
