package com.sellenor.afriquelive;

import android.content.Context;

import com.sellenor.afriquelive.models.Channels;
import com.sellenor.afriquelive.models.dao.ChannelsDao;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Channels DAO on top of the generated ChannelsDao. Channels are matched by name plus country.
 */
public class MyChannelsDao extends ChannelsDao {

    Context mContext = null;

    public MyChannelsDao(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Stores the remote channels of a country and returns the ids of the channels that are new or
     * whose url or hash changed, so the caller can read them again. The maps come either from the
     * country media "feeds" (feedUrl, feedhash) or from the country feed "channels" (url, hash).
     * Categories are stored lower-cased, like the articles. Returns an empty list for null input.
     */
    public List<Long> updateFromServer(String code, ArrayList<HashMap<String, String>> remoteFeeds) {
        List<Long> changed = new ArrayList<Long>();
        if (remoteFeeds == null || remoteFeeds.isEmpty())
            return changed;

        String name, country, url, hash, category, seek, position;
        Channels c_new, c_db;
        for (HashMap<String, String> entry : remoteFeeds) {
            if (entry == null)
                continue;
            name = entry.get("name");
            country = entry.get("country");
            // The key is tested, not the value: a map holding feedUrl as null does not fall back
            // to url, and the entry is skipped.
            url = entry.containsKey("feedUrl") ? entry.get("feedUrl") : entry.get("url");
            hash = entry.containsKey("feedhash") ? entry.get("feedhash") : entry.get("hash");
            category = entry.get("category");
            seek = entry.get("seek");
            position = entry.get("position");

            if (name == null || name.equals("") || url == null || url.equals(""))
                continue;
            // Channels without a country are filed under the requested code, so the name plus
            // country lookup finds them next time.
            if (country == null || country.equals(""))
                country = code;
            if (category != null)
                category = category.toLowerCase();

            c_new = new Channels();
            c_new.setName(name);
            c_new.setCountry(country);
            c_db = null;
            try {
                c_db = getByExample(c_new);
            } catch (TooManyResultsException tmre) {
                // With duplicate rows for one name and country, only the first listed is updated.
                c_db = listByExample(c_new).get(0);
            }

            long id = -1;
            try {
                if (c_db == null) {
                    c_new.setUrl(url);
                    c_new.setHash(hash);
                    c_new.setCategory(category);
                    c_new.setSeek(toInt(seek));
                    c_new.setPosition(toInt(position));
                    c_new.setCreated(new Date());
                    id = insert(c_new);
                } else if (!url.equals(c_db.getUrl())
                        || (hash != null && !hash.equals(c_db.getHash()))) {
                    c_db.setUrl(url);
                    c_db.setHash(hash);
                    c_db.setCategory(category);
                    c_db.setSeek(toInt(seek));
                    c_db.setPosition(toInt(position));
                    update(c_db);
                    id = c_db.getId();
                }
            } catch (Exception e) {
                id = -1;
            }
            // Unchanged channels keep -1 and are not reported; each id is listed once.
            if (id > 0 && !changed.contains(id))
                changed.add(id);
        }
        return changed;
    }

    /**
     * A missing or non-numeric value counts as 0.
     */
    private int toInt(String value) {
        // parseInt throws NumberFormatException for null too, so a missing key also gives 0.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
