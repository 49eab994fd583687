package com.sellenor.afriquelive;

import android.content.Context;

import com.sellenor.afriquelive.models.Bannedmedia;
import com.sellenor.afriquelive.models.dao.BannedmediaDao;
import com.turbomanage.storm.exception.TooManyResultsException;

/**
 * Bannedmedia DAO on top of the generated BannedmediaDao: media files the user chose to hide in
 * the comment lists, stored by name and url.
 */
public class MyBannedMediaDao extends BannedmediaDao {

    Context mContext = null;

    public MyBannedMediaDao(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Stores the media once. Returns the new row id, or -1 when the url is missing or the media is
     * already banned.
     */
    public long addSong(String name, String url) {
        long ret = -1;
        // A name alone is never stored; a url is required.
        if (url == null || url.equals("") || isBanned(name, url))
            return ret;
        // Both fields are stored so either check in isBanned can match later.
        Bannedmedia b = new Bannedmedia();
        b.setName(name);
        b.setUrl(url);
        ret = insert(b);
        return ret;
    }

    /**
     * True when a stored row has the same url, or the same name. The name is checked too because a
     * media banned from a comment is stored under the comment's media url, which differs from the
     * file url shown in the list.
     */
    public boolean isBanned(String name, String url) {
        Bannedmedia b;
        // Empty fields are skipped, so a call with an empty url and an empty name is never banned.
        if (url != null && !url.equals("")) {
            b = new Bannedmedia();
            b.setUrl(url);
            if (exists(b))
                return true;
        }
        if (name != null && !name.equals("")) {
            b = new Bannedmedia();
            b.setName(name);
            if (exists(b))
                return true;
        }
        return false;
    }

    /**
     * Several matching rows still mean the media is banned; getByExample throws then rather than
     * picking one.
     */
    private boolean exists(Bannedmedia example) {
        try {
            return getByExample(example) != null;
        } catch (TooManyResultsException tmre) {
            return true;
        }
    }
}
