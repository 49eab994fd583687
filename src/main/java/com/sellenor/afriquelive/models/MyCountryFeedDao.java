/*
 * Reads the country feed table through the Storm SQLiteDao base, which gets its database and table
 * helpers from getDbHelper and getTableHelper. Three raw queries always filter on a country code
 * and on DISABLED = 0. Two of them also filter on the category and name of a template CountryFeed
 * when those are set. They return the distinct categories, the full feed rows ordered by position,
 * or the stream names ordered by position and then newest creation first. The context given to the
 * constructor is reused to open a readable database on each query.
 */
package com.sellenor.afriquelive.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyCountryFeedDao extends SQLiteDao<CountryFeed> {
    private static final String TAG = MyCountryFeedDao.class.getName();
/**
 * Kept from construction so each query method can fetch the database helper again before reading.
 */
Context mContext = null;
    public MyCountryFeedDao(Context ctx) {
        super(ctx);
        mContext = ctx;
    }

    /**
     * The query methods call this once per query instead of keeping a database reference.
     */
    @Override
    public DatabaseHelper getDbHelper(Context ctx) {
        return AfriqueliveDbFactory.getDatabaseHelper(ctx);
    }

    /**
     * Returns a new table helper on every call; the queries below use it only for the table name.
     */
    @Override
    public TableHelper getTableHelper() {
        return new CountryFeedTable();
    }


    /**
     * get the distinct categories of the non-disabled rows for a country code
     */
    public ArrayList<String> getActiveCategories(final String code) {
        // The country code is bound to the single placeholder rather than being concatenated into
        // the SQL text.
        String[] paramList = new String[] { code };
        ArrayList<String> cat_list = new ArrayList<String>();
        TableHelper tableHelper = getTableHelper();
        // Example: code "XY" returns each distinct category among rows with CODE = 'XY' and
        // DISABLED = 0. A category that appears only on disabled rows is left out.
        String query = "SELECT DISTINCT " + CountryFeedTable.Columns.CATEGORY + " FROM " + tableHelper.getTableName() +
                " WHERE " + CountryFeedTable.Columns.CODE + " = ? " +
                " AND " + CountryFeedTable.Columns.DISABLED + " = 0 ";
        Cursor cursor = null;
        // If opening or querying the database fails, the method returns the empty list, which
        // looks the same as a country with no active categories.
        try {
             cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);

        } catch (SQLiteException e) {
            return cat_list;
        }
        // moveToFirst returns false on an empty result, so the do-while body runs only when at
        // least one row exists.
        if (cursor.moveToFirst()) {
            do {
                String cat = cursor.getString(cursor.getColumnIndex("CATEGORY"));
                cat_list.add(cat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return cat_list;
    }

    /**
     * non-disabled feeds matching the given feed's code, and its category and name when set,
     * sorted by item position
     */
    public List<CountryFeed> getCountryFeed(CountryFeed fromfeed, int limit) {
        // The parameters must follow the placeholder order in the query below: code, then category
        // if non-null, then name if non-null. Example: a null category and the name "N" give
        // {code, "N"}, which matches CODE = ? AND NAME = ?.
        String[] paramList = new String[]{ fromfeed.getCode()} ;
        if (fromfeed.getCategory() != null) {
            paramList = new String[]{fromfeed.getCode(), fromfeed.getCategory()};
        }
        if (fromfeed.getName() != null) {
            if (fromfeed.getCategory() != null) {
                paramList = new String[]{fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName()};
            } else {
                paramList = new String[]{fromfeed.getCode(), fromfeed.getName()};
            }
        }
        TableHelper tableHelper = getTableHelper();

        // The category and name clauses use the same null checks as the parameter array, which
        // keeps placeholders and values aligned. LIMIT is appended only when limit is positive, so
        // 0 or a negative value returns every matching row.
        String query = "SELECT * FROM " + tableHelper.getTableName() + " WHERE " + CountryFeedTable.Columns.CODE + " = ? " +
                (fromfeed.getCategory() != null ? " AND " + CountryFeedTable.Columns.CATEGORY + " = ? " : "") +
                (fromfeed.getName() != null ? " AND " + CountryFeedTable.Columns.NAME + " = ? " : "") +
                " AND " + CountryFeedTable.Columns.DISABLED + " = 0  " +
                " ORDER BY " +
                CountryFeedTable.Columns.POSITION + " ASC" +
                (limit > 0 ? " LIMIT " + limit : "");

        // Unlike getActiveCategories, an SQLiteException from this call reaches the caller.
        Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
        // The finally block closes the cursor both on a normal return and when reading a row
        // throws.
        try {
            List<CountryFeed> resultList = new ArrayList<>();
            // Rows are added in cursor order, so the list keeps the ascending position order from
            // the query.
            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                CountryFeed obj = th.newInstance(cursor);
                resultList.add(obj);
            }
            return resultList;
        } finally {
            cursor.close();
        }
    }

    /**
     * get distinct stream names of the non-disabled rows, sorted by position and then newest created first
     */
    public ArrayList<String> getStreamNameSorted(CountryFeed fromfeed) {
        // Builds the parameters the same way as getCountryFeed; their order must match the
        // optional clauses added to the query.
        String[] paramList = new String[]{ fromfeed.getCode()};
        if (fromfeed.getCategory() != null) {
            paramList = new String[]{fromfeed.getCode(), fromfeed.getCategory()};
        }
        if (fromfeed.getName() != null) {
            if (fromfeed.getCategory() != null) {
                paramList = new String[]{fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName()};
            } else {
                paramList = new String[]{fromfeed.getCode(), fromfeed.getName()};
            }
        }
        TableHelper tableHelper = getTableHelper();
        // DISTINCT covers name, disabled, position and created together, so a name can appear once
        // for each different position and creation time among its active rows. Ties in position
        // are broken by the newest creation time first.
        String query = "SELECT DISTINCT " + CountryFeedTable.Columns.NAME + " ," + CountryFeedTable.Columns.DISABLED + " ," + CountryFeedTable.Columns.POSITION + " ," + CountryFeedTable.Columns.CREATED + " FROM " + tableHelper.getTableName() + " WHERE " + CountryFeedTable.Columns.CODE + " = ? " +
                (fromfeed.getCategory() != null ? " AND " + CountryFeedTable.Columns.CATEGORY + " = ? " : "") +
                (fromfeed.getName() != null ? " AND " + CountryFeedTable.Columns.NAME + " = ? " : "") +
                " AND " + CountryFeedTable.Columns.DISABLED + " = 0  " +
                " ORDER BY " +
                CountryFeedTable.Columns.POSITION + " ASC, " + CountryFeedTable.Columns.CREATED +" DESC ";

        ArrayList<String> streamList = new ArrayList<>();

        // There is no limit here, and exceptions from the query reach the caller.
        Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex("NAME"));
                int item_position = cursor.getInt(cursor.getColumnIndex("POSITION"));
                long date = cursor.getInt(cursor.getColumnIndex("CREATED"));
                Date created = new Date(date);
                int disabled = cursor.getInt(cursor.getColumnIndex("DISABLED"));
                // Only the name is added, so the returned list follows the query's ordering.
                streamList.add(name);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return streamList;
    }

}
