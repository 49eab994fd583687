/*
 * Reads and updates Feed rows in a local SQLite table through the storm SQLiteDao base, adding
 * hand-built queries that filter by code, category and name and sort newest first. Each query's ?
 * placeholders are bound from a parameter array rebuilt to list code, category and name in exactly
 * the order the matching clauses appear. getChannelListFromLastDESC and getChannelListFromReadDESC
 * group results into maps of "feeds" plus "category" (and "name"). They get those feeds from
 * getListFromUnreadLastWithRelated and getListFromReadedLastWithRelated, which flatten rows into
 * string maps with getMapFromFeed. The Settings singleton supplies page sizes and whether read
 * articles are hidden, and several methods change fields on the Feed passed in.
 */
package com.sellenor.afriquelive.models;

import android.content.Context;
import android.database.Cursor;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.dao.FeedTable;
import com.sellenor.afriquelive.utils.FeedArrayList;
import com.google.gson.Gson;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFeedDao extends SQLiteDao<Feed> {
    private static final String TAG = MyFeedDao.class.getName();
    /**
     * Kept because the list methods need a Context for Settings and for the database helper after
     * construction.
     */
    Context mContext = null;
    /**
     * One Gson instance, reused to turn a paired right-hand article into the JSON string stored
     * under "right_feed".
     */
    Gson mGson = new Gson();

    public MyFeedDao(Context ctx) {
        super(ctx);
        mContext = ctx;
    }

    @Override
    public DatabaseHelper getDbHelper(Context ctx) {
        return AfriqueliveDbFactory.getDatabaseHelper(ctx);
    }

    @Override
    public TableHelper getTableHelper() {
        return new FeedTable();
    }

    /**
     * Sets the image on the Feed whose link equals url, found by example. A null or empty url does
     * nothing, a missing row changes nothing, and any exception from the lookup or update is
     * swallowed.
     */
    public void updateArticleImageFromUrl(String url,String image){
        if(url == null || url.equals(""))
            return;

        // An empty image is stored as "NONE", so the row no longer matches
        // getArticlesWithNoImage's image = '' filter, while getListFromUnreadLastWithRelated still
        // treats it as imageless.
        if(image == null || image.equals("")) {
            image = "NONE";
        }

        Feed f = new Feed();
        f.setLink(url);
        try{
            f = getByExample(f);
            if(f != null) {
                f.setImage(image);
                update(f);
            }
        }catch(Exception e){
        }

    }

    /**
     * Returns -1 when no row has this id, when the row is already read, or when the lookup throws
     * TooManyResultsException; otherwise it returns update's result.
     */
    public long markAsRead(long id){

        long l =-1;

        Feed fromfeed = new Feed();
        fromfeed.setId(id);

        try {
            fromfeed = getByExample(fromfeed);
            if(fromfeed != null) {
                if(fromfeed.isReaded() == true){
                    return  l;
                }


                //Mark this as read
                fromfeed.setReaded(true);
                // created is overwritten with the read time, the column
                // getListFromReadedLastWithRelated sorts by, so the most recently read articles
                // come first there.
                fromfeed.setCreated(new Date());

                l = update(fromfeed);
            }
        }
        catch (TooManyResultsException e) {
        }

        return  l;
    }

    /**
     * Returns Feeds with fromfeed's code, plus its category and name where those are non-null,
     * newest timestamp first. A limit of 0 or less adds no LIMIT clause; limit 5 yields at most
     * five rows.
     */
    public List<Feed> getListDESC(Feed fromfeed,int limit){

        Settings mSettings = Settings.getInstance(mContext);


        // For example, a null category and name "X" give {code, "X"} for "CODE = ? AND NAME = ?";
        // the array must always match the placeholders in the query built below.
        String[] paramList = new String[] { fromfeed.getCode() };
        if(fromfeed.getCategory()!= null)
            paramList = new String[] { fromfeed.getCode() , fromfeed.getCategory()};

        if(fromfeed.getName() != null) {
            if(fromfeed.getCategory()!= null)
                paramList = new String[]{fromfeed.getCode(), fromfeed.getCategory() ,fromfeed.getName()};
            else
                paramList = new String[]{fromfeed.getCode(),fromfeed.getName()};

        }

        TableHelper  fpt = getTableHelper();
        String query =  "SELECT * FROM " + fpt.getTableName() +
                " WHERE " + FeedTable.Columns.CODE +" = ? " +
                (fromfeed.getCategory() != null ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "")+
                (fromfeed.getName() != null ? " AND " + FeedTable.Columns.NAME+ " = ? ": "")+
                " ORDER BY "+ FeedTable.Columns.TIMESTAMP +" DESC" +
                (limit > 0 ? " LIMIT " + limit : "");

        List<Feed> FeedList = new FeedArrayList<Feed>();
        Cursor cursor = getDbHelper(mContext).getReadableDatabase()
                .rawQuery(query, paramList);

        boolean hideReadFeed = mSettings.shouldHideReadFeed();
        if (cursor.moveToFirst()) {
            do {
                Feed entry;
                // A failure while reading one row is swallowed, and only that row is left out.
                try {
                    entry = th.newInstance(cursor);

                    // With hide-read on, read rows are dropped after the LIMIT has applied, so
                    // fewer than limit rows can come back. continue jumps to the while condition,
                    // so the cursor still advances.
                    if(entry.isReaded() == true && hideReadFeed == true)
                        continue;

                    FeedList.add(entry);
                }catch (Exception e){
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return FeedList;
    }



    /**
     * Returns unread articles whose image column is exactly empty, newest first, with no limit.
     * Rows marked "NONE" are not included, and errors during iteration are swallowed, which can
     * leave a partial list.
     */
    public List<Feed> getArticlesWithNoImage(){

        List<Feed> list = new ArrayList<Feed>();
        TableHelper  fpt = getTableHelper();
        String query =  "SELECT * FROM " + fpt.getTableName() +
                " WHERE " + FeedTable.Columns.IMAGE +" =  ''  AND " +
                FeedTable.Columns.READED + " = 0 " +
                " ORDER BY "+ FeedTable.Columns.TIMESTAMP +" DESC" ;
        Cursor cursor = getDbHelper(mContext).getReadableDatabase()
                .rawQuery(query,null);
        Feed entry;
        try{
            if (cursor.moveToFirst()) {
                do {

                    try {
                        entry = th.newInstance(cursor);
                        list.add(entry);

                    } catch (Exception e) {
                    }

                } while (cursor.moveToNext());
            }
        }catch(Exception e){
        }

        cursor.close();

        return list;

    }

    /**
     * For each active category that Settings lists for fromfeed's code, adds a map holding "feeds"
     * (read articles) and "category". Returns an empty list when Settings gives no categories.
     */
    public ArrayList<HashMap<String, Object>> getChannelListFromReadDESC(Feed fromfeed,int offset){

        ArrayList<HashMap<String, Object>> FeedList = new ArrayList<HashMap<String, Object>>();
        // search is the caller's Feed, not a copy, so after the loop its category is the last
        // active category.
        Feed search =  fromfeed;

        Settings mSettings = Settings.getInstance(mContext);
        ArrayList<String> active_categorry = mSettings.getCountryActiveCategories(search.getCode());
        if(active_categorry == null)
            return FeedList;


        for (String cat : active_categorry){
            //push all read articles of this category
            search.setCategory(cat);

            // The same offset is passed for every category, so each category is paged on its own.
            FeedArrayList<HashMap<String, String>> feed_for_name = getListFromReadedLastWithRelated(search, offset);

            if(feed_for_name != null){
                HashMap<String, Object> stream = new HashMap<String, Object>();

                stream.put("feeds", feed_for_name);
                stream.put("category", cat);

                FeedList.add(stream);
            }
        }

        return FeedList;
    }

    /**
     * Builds stream maps of unread articles for fromfeed's code and category, each with "feeds",
     * "name" and "category", and passes search through as a title and description filter. The else
     * branch walks the stream names MyCountryFeedDao gives for the code and category, and returns
     * null when it gives none.
     */
    public ArrayList<HashMap<String, Object>> getChannelListFromLastDESC(Feed fromfeed, int offset ,String search){

        // category is read before the first call because getListFromUnreadLastWithRelated clears
        // category and code on fromfeed when search is non-empty. The saved value is what goes
        // into each map.
        String category = fromfeed.getCategory();
        String code = fromfeed.getCode();
        String name = fromfeed.getName();

        ArrayList<HashMap<String, Object>> FeedList = new ArrayList<HashMap<String, Object>>();

            //get it for this category
            FeedArrayList<HashMap<String, String>> feed_for_cat = getListFromUnreadLastWithRelated(fromfeed, offset,search);
            if (feed_for_cat != null) {
                HashMap<String, Object> stream = new HashMap<String, Object>();

                stream.put("feeds", feed_for_cat);
                // "name" is null for the whole-category stream; per-stream entries carry their
                // stream name instead.
                stream.put("name", null);
                stream.put("category", category);

                FeedList.add(stream);

            } else {

                MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
                ArrayList<String> stream_name = dao.getStreamNameSorted(new CountryFeed(fromfeed.getCode(), fromfeed.getCategory()));
                if (stream_name == null) {
                    FeedList = null;
                } else {
                    for (String name_str : stream_name) {
                        // When fromfeed already has a name, only the stream with that exact name
                        // is kept; with name "A" and streams {"A","B"}, one entry results.
                        if (name != null && !name_str.equals(name)) {
                            continue;
                        }

                        // search2 is the same object as fromfeed, so setName changes the caller's
                        // Feed and the filter used by each later call.
                        Feed search2 = fromfeed;

                        if (name_str != null) {
                            search2.setName(name_str);
                        } else {
                            search2.setName(null);
                        }

                        //push all articles of this stream
                        FeedArrayList<HashMap<String, String>> feed_for_name = getListFromUnreadLastWithRelated(search2, offset,search);
                        if (feed_for_name != null) {
                            HashMap<String, Object> stream = new HashMap<String, Object>();

                            stream.put("feeds", feed_for_name);
                            stream.put("name", name_str);
                            stream.put("category", category);

                            FeedList.add(stream);
                        }
                    }
                }
            }

        return FeedList;

    }

    /**
     * Filters by code, category and name where set, and can also match title or description with
     * LIKE. Results are paged by offset and Settings' getFeedMAX, newest timestamp first. An
     * imaged row may absorb the row after it as a JSON "right_feed" value, so the list can hold
     * fewer maps than rows fetched.
     */
    public FeedArrayList<HashMap<String, String>> getListFromUnreadLastWithRelated(Feed fromfeed, int offset,String search){

        Settings mSettings = Settings.getInstance(mContext);
        int feed_limit = mSettings.getFeedMAX();
        MyRelatedfeedDao rfDao = new MyRelatedfeedDao(mContext);

        String[] paramList;

        paramList = new String[] { fromfeed.getCode() };
        // A non-empty search widens the query by clearing code and category on the caller's Feed.
        // Only the name filter remains, and the code clause becomes CODE != ''.
        if(search != null && !search.equals("")){
            paramList = null;
            fromfeed.setCategory(null);
            fromfeed.setCode(null);
        }


        // With search set, code and category are now null, so only the name branch can rebuild the
        // array, and then as {name}.
        if(fromfeed.getCategory()!= null)
            paramList = new String[] { fromfeed.getCode() , fromfeed.getCategory()};
        if(fromfeed.getName() != null) {
            if(fromfeed.getCategory()!= null)
                paramList = new String[]{fromfeed.getCode(), fromfeed.getCategory() ,fromfeed.getName()};
            else
                paramList = fromfeed.getCode() != null ? new String[]{fromfeed.getCode(),fromfeed.getName()}
                        : new String[]{fromfeed.getName()};
        }

        String s = " AND (" + FeedTable.Columns.TITLE +" LIKE ? OR "+
                FeedTable.Columns.DESCRIPTION + " LIKE ? )";

        //Search terms are bound as parameters after the other ones
        if(search != null && !search.equals("")){
            // The text is wrapped as %text% and bound twice after the other parameters, matching
            // the two LIKE placeholders at the end of the WHERE clause; name "X" with search
            // "foot" gives {"X", "%foot%", "%foot%"}.
            String pattern = "%" + search + "%";
            if(paramList == null) {
                paramList = new String[]{pattern, pattern};
            } else {
                int count = paramList.length;
                paramList = Arrays.copyOf(paramList, count + 2);
                paramList[count] = pattern;
                paramList[count + 1] = pattern;
            }
        }

        TableHelper  fpt = getTableHelper();
        // Offset 20 with getFeedMAX 10 gives LIMIT 20, 10, which is rows 21 to 30; offset 0 gives
        // LIMIT 10.
        String query =  " SELECT * FROM " + fpt.getTableName() +
                        " WHERE " + (fromfeed.getCode() != null  ? FeedTable.Columns.CODE +" = ? ": FeedTable.Columns.CODE +" != '' ") +
                        (fromfeed.getCategory() != null ?
                        " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") +
                        (fromfeed.getName() != null ?
                        " AND " + FeedTable.Columns.NAME + " = ? " : "")+
                            (search == null || search.equals("") ? "" : s)+
                        " ORDER BY "+ FeedTable.Columns.TIMESTAMP +" DESC"+
                        (offset > 0 ? " LIMIT " + offset+", "+feed_limit : " LIMIT " + feed_limit);

        FeedArrayList<HashMap<String, String>> FeedList = new FeedArrayList<HashMap<String, String>>();
        Cursor cursor = getDbHelper(mContext).getReadableDatabase()
                .rawQuery(query, paramList);

        boolean hideReadFeed = mSettings.shouldHideReadFeed();

        if (cursor.moveToFirst()) {
            do {
                Feed entry;
                entry = th.newInstance(cursor);


                // Sponsored rows (non-zero getSponsorised) stay even when they are read and
                // hide-read is on.
                if(entry.getSponsorised() == 0 && entry.isReaded() == true && hideReadFeed == true)
                    continue;

                // Each map carries the filter's code, name and category, not the row's own; during
                // a search, code and category are therefore null.
                entry.setCode(fromfeed.getCode());
                entry.setName(fromfeed.getName());
                entry.setCategory(fromfeed.getCategory());
                // A row with a null, empty or "NONE" image, or a non-zero alert, is added alone
                // and never paired.
                Map<String, String> left_entry = getMapFromFeed(entry);

                //Push to list if no Image

                if(entry.getImage() == null || entry.getImage().equals("")
                        || entry.getImage().equals("NONE") || entry.getAlert() != 0 ) {
                    FeedList.addIfLonger(left_entry);
                    continue;
                }

                // An imaged row peeks at the next row. This advances the cursor, and the loop's
                // moveToNext advances it again, so the peeked row is never handled as a left entry
                // itself.
                if(cursor.moveToNext()){
                    Feed rf;
                    rf = th.newInstance(cursor);
                    rf.setCode(fromfeed.getCode());
                    rf.setName(fromfeed.getName());
                    rf.setCategory(fromfeed.getCategory());
                    //Check if text is the same

                    if(rf.getTitle().equals(entry.getTitle())){
                        //Add Left
                        FeedList.addIfLonger(left_entry);
                        continue;
                    }

                    // As with a matching title just above, a peeked row that is hidden as read is
                    // not added; only the current row is.
                    if(rf.getSponsorised() == 0 && rf.isReaded() == true && hideReadFeed == true){
                        //Add Left
                        FeedList.addIfLonger(left_entry);
                        continue;
                    }

                    Map<String, String> right_entry = getMapFromFeed(rf);
                    // An imageless peeked row is added as its own entry right after the current
                    // one instead of being paired.
                    if(rf.getImage() == null || rf.getImage().equals("") || rf.getImage().equals("NONE")) {
                        FeedList.addIfLonger(left_entry);
                        FeedList.addIfLonger(right_entry);
                        continue;
                    }

                    String json_right = "";
                    try {
                        // One list item then carries two articles. If serialization throws, both
                        // are added as separate entries instead.
                        json_right = mGson.toJson(right_entry);
                        left_entry.put("right_feed", json_right);
                    }catch (Exception e){
                        FeedList.addIfLonger(left_entry);
                        FeedList.addIfLonger(right_entry);
                        continue;
                    }

                    //Left entry carrying the right one
                    FeedList.addIfLonger(left_entry);

                }else{
                    //Last result, no right-hand entry
                    FeedList.addIfLonger(left_entry);;
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return FeedList;
    }

    /**
     * Returns read articles (READED = 1) for the code and, if set, the category, most recently
     * read first by the created time markAsRead sets. Pages use getReadFeedMAX, so offset 5 with
     * limit 5 gives LIMIT 5, 5. Name is not filtered on but is copied into every map.
     */
    public FeedArrayList<HashMap<String, String>> getListFromReadedLastWithRelated(Feed fromfeed, int offset){

        Settings mSettings = Settings.getInstance(mContext);
        int feed_limit = mSettings.getReadFeedMAX();

        String[] paramList = new String[] { fromfeed.getCode() };

        if(fromfeed.getCategory()!= null)
            paramList = new String[] { fromfeed.getCode() , fromfeed.getCategory()};

        TableHelper  fpt = getTableHelper();
        String query =  " SELECT * FROM " + fpt.getTableName() +
                        " WHERE " + FeedTable.Columns.CODE +" = ? " +
                            (fromfeed.getCategory() != null ? " AND " + FeedTable.Columns.CATEGORY + " = ? " : "")+
                        " AND " + FeedTable.Columns.READED+ " = 1 "+
                        " ORDER BY "+ FeedTable.Columns.CREATED +" DESC " +
                        (offset > 0 ?  " LIMIT " + offset +", "+feed_limit     : " LIMIT " + feed_limit  );

        FeedArrayList<HashMap<String, String>> FeedList = new FeedArrayList<HashMap<String, String>>();
        Cursor cursor = getDbHelper(mContext).getReadableDatabase()
                .rawQuery(query, paramList);

        if (cursor.moveToFirst()) {
            do {
                Feed entry;
                entry = th.newInstance(cursor);
                entry.setCode(fromfeed.getCode());
                entry.setName(fromfeed.getName());
                entry.setCategory(fromfeed.getCategory());
                Map<String, String> left_entry = getMapFromFeed(entry);
                FeedList.addIfLonger(left_entry);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return FeedList;
    }

    /**
     * Returns articles whether read or not, filtered by code, category and name, newest created
     * first. Unlike the other list methods, an offset of 0 or less adds no LIMIT, so every
     * matching row is returned.
     */
    public FeedArrayList<HashMap<String, String>> getListFromAllLast(Feed fromfeed, int offset){

        Settings mSettings = Settings.getInstance(mContext);
        int feed_limit = mSettings.getFeedMAX();

        String[]  paramList = new String[] { fromfeed.getCode() };

        if(fromfeed.getCategory()!= null)
            paramList = new String[] { fromfeed.getCode() , fromfeed.getCategory()};
        if(fromfeed.getName() != null) {
            if(fromfeed.getCategory()!= null)
                paramList = new String[]{fromfeed.getCode(), fromfeed.getCategory() ,fromfeed.getName()};
            else
                paramList = new String[]{fromfeed.getCode(),fromfeed.getName()};
        }

        TableHelper  fpt = getTableHelper();
        String query =  " SELECT * FROM " + fpt.getTableName() +
                " WHERE " + FeedTable.Columns.CODE +" = ? " +

                (fromfeed.getCategory() != null ?
                        " AND " + FeedTable.Columns.CATEGORY + " = ? " : "") +
                (fromfeed.getName() != null ?
                        " AND " + FeedTable.Columns.NAME + " = ? " : "")+
                " ORDER BY "+ FeedTable.Columns.CREATED +" DESC"+
                (offset > 0 ? " LIMIT " + offset+", "+feed_limit : "");;

        FeedArrayList<HashMap<String, String>> FeedList = new FeedArrayList<HashMap<String, String>>();
        Cursor cursor = getDbHelper(mContext).getReadableDatabase()
                .rawQuery(query, paramList);

        boolean hideReadFeed = mSettings.shouldHideReadFeed();

        if (cursor.moveToFirst()) {
            do {
                Feed entry;
                entry = th.newInstance(cursor);

                entry.setCode(fromfeed.getCode());
                entry.setName(fromfeed.getName());
                entry.setCategory(fromfeed.getCategory());
                Map<String, String> left_entry = getMapFromFeed(entry);

                FeedList.addIfLonger(left_entry);;

            } while (cursor.moveToNext());
        }
        cursor.close();
        return FeedList;
    }

    /**
     * Flattens a Feed into string values. Numbers become text through "" + value, booleans become
     * "yes" or "no", and a null created date is replaced by the current time's toString. Returns
     * null for a null Feed.
     */
    private HashMap<String, String> getMapFromFeed(Feed f) {


        if(f == null)
            return null;

        HashMap<String,String> entry = new HashMap<String ,String>();
        entry.put("id" ,  "" + f.getId());
        entry.put("code" ,  f.getCode());
        entry.put("category" , f.getCategory());
        entry.put("name" ,  f.getName());

        entry.put("title" ,  f.getTitle());
        entry.put("encoding" ,  f.getEncoding());
        entry.put("maintitle" ,  f.getMaintitle());
        entry.put("subtitle" ,  f.getSubtitle());
        entry.put("link" ,  f.getLink());
        entry.put("favicon" ,  f.getFavicon());
        entry.put("description" ,  f.getDescription());
        entry.put("description_short" ,  f.getDescription_short());
        entry.put("pubdate" ,  f.getPubdate());
        entry.put("timestamp" ,  "" + f.getTimestamp());

        entry.put("image", f.getImage());
        entry.put("media", f.getMedia());
        entry.put("seek", "" + f.getSeek());
        entry.put("sponsorised", "" + f.getSponsorised());
        entry.put("alert", "" + f.getAlert());
        entry.put("readed", f.isReaded() ? "yes" : "no");
        entry.put("saved", f.isSaved() ? "yes" : "no");
        if (f.getCreated() != null)
            entry.put("created", f.getCreated().toString());
        else
            entry.put("created", "" + new Date().toString());

        return entry;

    }


}
