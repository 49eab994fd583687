/*
 * Maps FeedImages objects to and from a five-column SQLite table through the Storm TableHelper
 * base. The Columns enum fixes the column order. createSql, getRowValues, bindRowValues,
 * getDefaultValues and newInstance all address columns by that order: positions 0–4, or 1–5 when
 * binding inserts. Adding or reordering a constant therefore means changing every one of them
 * together. Rows travel as string arrays through the type converters, while newInstance and
 * getEditableValues copy fields directly between cursor, object and ContentValues.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.FeedImages;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class FeedImagesTable extends TableHelper<FeedImages> {

    /**
     * Constant order is the column position used throughout the class; asc and desc build ORDER BY
     * fragments such as "URL ASC".
     */
    public enum Columns implements Column {
        _id,
        HASH,
        URL,
        FEED,
        STATUS,
        ;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

    @Override
    public String getTableName() {
        return "FeedImages";
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(FeedImages obj){
        return obj.getId();
    }

    @Override
    public void setId(FeedImages obj, long id){
        obj.setId(id);
    }

    @Override
    public Column getIdCol(){
        return Columns._id;
    }

    /**
     * Appending a constant writes its name, so the SQL column names match what getRowValues looks
     * up by name. STATUS is NOT NULL, so every stored row needs a status.
     */
    @Override
    public String createSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("FeedImages");
        sb.append("(").append(Columns._id).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        sb.append(",").append(Columns.HASH).append(" TEXT");
        sb.append(",").append(Columns.URL).append(" TEXT");
        sb.append(",").append(Columns.FEED).append(" TEXT");
        sb.append(",").append(Columns.STATUS).append(" INTEGER NOT NULL");
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String dropSql() {
        return "DROP TABLE IF EXISTS FeedImages";
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
        return null;
    }

    /**
     * Each column is found by name, so a cursor with only some columns still fills all five slots.
     * A missing column (index -1) takes its slot from getDefaultValues, which builds a new
     * FeedImages on each call. Slot i matches enum ordinal i.
     */
    @Override
    public String[] getRowValues(Cursor c) {
        String[] values = new String[getColumns().length];
        String[] defaultValues = getDefaultValues();
        int colIdx;

        colIdx = c.getColumnIndex(Columns._id.name());
        values[0] = colIdx < 0 ? defaultValues[0] :
                LongConverter.GET.toString(
                        getLongOrNull(c, colIdx));

        colIdx = c.getColumnIndex(Columns.HASH.name());
        values[1] = colIdx < 0 ? defaultValues[1] :
                StringConverter.GET.toString(
                        getStringOrNull(c, colIdx));

        colIdx = c.getColumnIndex(Columns.URL.name());
        values[2] = colIdx < 0 ? defaultValues[2] :
                StringConverter.GET.toString(
                        getStringOrNull(c, colIdx));

        colIdx = c.getColumnIndex(Columns.FEED.name());
        values[3] = colIdx < 0 ? defaultValues[3] :
                StringConverter.GET.toString(
                        getStringOrNull(c, colIdx));

        colIdx = c.getColumnIndex(Columns.STATUS.name());
        values[4] = colIdx < 0 ? defaultValues[4] :
                IntegerConverter.GET.toString(
                        getIntOrNull(c, colIdx));

        return values;
    }

    /**
     * Insert-helper indexes start at 1, so rowValues slot i binds to index i+1. A null slot is
     * bound as SQL NULL instead of going through a converter.
     */
    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        if (rowValues[0] == null) {
            insHelper.bindNull(1);
        }
        else {
            insHelper.bind(1, LongConverter.GET.fromString(rowValues[0]));
        }
        if (rowValues[1] == null) {
            insHelper.bindNull(2);
        }
        else {
            insHelper.bind(2, StringConverter.GET.fromString(rowValues[1]));
        }
        if (rowValues[2] == null) {
            insHelper.bindNull(3);
        }
        else {
            insHelper.bind(3, StringConverter.GET.fromString(rowValues[2]));
        }
        if (rowValues[3] == null) {
            insHelper.bindNull(4);
        }
        else {
            insHelper.bind(4, StringConverter.GET.fromString(rowValues[3]));
        }
        if (rowValues[4] == null) {
            insHelper.bindNull(5);
        }
        else {
            insHelper.bind(5, IntegerConverter.GET.fromString(rowValues[4]));
        }
    }

    /**
     * Defaults come from whatever a new FeedImages holds. Each field is converted to its SQL form
     * and then to a string, the same form getRowValues produces.
     */
    @Override
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        FeedImages defaultObj = new FeedImages();
        values[0] = LongConverter.GET.toString(
                LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = StringConverter.GET.toString(
                StringConverter.GET.toSql(defaultObj.getHash()));
        values[2] = StringConverter.GET.toString(
                StringConverter.GET.toSql(defaultObj.getUrl()));
        values[3] = StringConverter.GET.toString(
                StringConverter.GET.toSql(defaultObj.getFeed()));
        values[4] = IntegerConverter.GET.toString(
                IntegerConverter.GET.toSql(defaultObj.getStatus()));

        return values;
    }

    /**
     * Reads by position, not by name, so the cursor must carry all five columns in enum order, as
     * a full-table query on the createSql layout does.
     */
    @Override
    public FeedImages newInstance(Cursor c) {
        FeedImages obj = new FeedImages();
        obj.setId(c.getLong(0));
        obj.setHash(c.getString(1));
        obj.setUrl(c.getString(2));
        obj.setFeed(c.getString(3));
        obj.setStatus(c.getInt(4));
        return obj;
    }

    /**
     * _id is included alongside the other fields, so it is written with every insert or update
     * built from these values.
     */
    @Override
    public ContentValues getEditableValues(FeedImages obj){
        ContentValues cv = new ContentValues();
        cv.put("_id", obj.getId());
        cv.put("HASH", obj.getHash());
        cv.put("URL", obj.getUrl());
        cv.put("FEED", obj.getFeed());
        cv.put("STATUS", obj.getStatus());
        return cv;
    }

    /**
     * Adds an eq clause only for fields that differ (by !=) from a new FeedImages; fields left at
     * their new-instance value add no condition. For example, an object whose only changed field
     * is URL gives one URL clause.
     */
    @Override
    public Query buildFilter(Query filter, FeedImages obj){
        FeedImages defaultObj = new FeedImages();
        if(obj.getId() != defaultObj.getId()){
            filter = filter.eq(Columns._id,
            LongConverter.GET.toSql(obj.getId()));
        }
        if(obj.getHash() != defaultObj.getHash()){
            filter = filter.eq(Columns.HASH,
            StringConverter.GET.toSql(obj.getHash()));
        }
        if(obj.getUrl() != defaultObj.getUrl()){
            filter = filter.eq(Columns.URL,
            StringConverter.GET.toSql(obj.getUrl()));
        }
        if(obj.getFeed() != defaultObj.getFeed()){
            filter = filter.eq(Columns.FEED,
            StringConverter.GET.toSql(obj.getFeed()));
        }
        if(obj.getStatus() != defaultObj.getStatus()){
            filter = filter.eq(Columns.STATUS,
            IntegerConverter.GET.toSql(obj.getStatus()));
        }
        return filter;
    }
}
