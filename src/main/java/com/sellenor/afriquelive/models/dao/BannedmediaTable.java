/*
 * Maps Bannedmedia objects to a SQLite table named Bannedmedia, with an autoincrement _id plus
 * NAME and URL as TEXT, for BannedmediaDao through storm's TableHelper. Columns declaration order
 * is the shared index scheme. createSql, the string arrays of getRowValues and getDefaultValues,
 * bindRowValues parameters (slot i binds to parameter i+1) and newInstance cursor positions all
 * follow it. buildFilter turns the fields of a sample object that differ from a new one into
 * equality conditions.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Bannedmedia;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class BannedmediaTable extends TableHelper<Bannedmedia> {

    /**
     * Reordering these constants shifts the indices that every row method hard-codes. asc and desc
     * yield ORDER BY fragments such as "URL DESC".
     */
    public static enum Columns implements Column {
        _id,
		NAME,
		URL
        ;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

	@Override
    public String getTableName() {
        return "Bannedmedia";
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(Bannedmedia obj) {
        return obj.getId();
    }

    @Override
    public void setId(Bannedmedia obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String createSql() {
        // Yields CREATE TABLE IF NOT EXISTS Bannedmedia(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT
        // NULL,NAME TEXT,URL TEXT).
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sb.append(getTableName());
        sb.append("(");
        sb.append(Columns._id);
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        sb.append(",").append(Columns.NAME).append(" TEXT");
		sb.append(",").append(Columns.URL).append(" TEXT");
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String dropSql() {
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
        return null;
    }

    @Override
    public String[] getRowValues(Cursor c) {
        // Columns are located by name, and any column absent from the cursor gets the string form
        // of a fresh Bannedmedia's field from getDefaultValues.
        String[] values = new String[getColumns().length];
        String[] defaultValues = getDefaultValues();
        // columns missing from the cursor fall back to the default values
        int idx = c.getColumnIndex(Columns._id.toString());
        values[0] = (idx < 0) ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, idx));
        idx = c.getColumnIndex(Columns.NAME.toString());
        values[1] = (idx < 0) ? defaultValues[1] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.URL.toString());
        values[2] = (idx < 0) ? defaultValues[2] : StringConverter.GET.toString(getStringOrNull(c, idx));
        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        // Parameter numbers start at 1, one past the array slot. Null slots bind SQL NULL rather
        // than going through a converter.
        if (rowValues[0] == null) {
            insHelper.bindNull(1);
        } else {
            insHelper.bind(1, LongConverter.GET.fromString(rowValues[0]));
        }
        if (rowValues[1] == null) {
            insHelper.bindNull(2);
        } else {
            insHelper.bind(2, StringConverter.GET.fromString(rowValues[1]));
        }
		if (rowValues[2] == null) {
            insHelper.bindNull(3);
        } else {
            insHelper.bind(3, StringConverter.GET.fromString(rowValues[2]));
        }
    }

    @Override
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        Bannedmedia defaultObj = new Bannedmedia();
        // Converts each default field with toSql then toString, matching the form getRowValues
        // produces.
        values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getUrl()));
        return values;
    }

    @Override
    public Bannedmedia newInstance(Cursor c) {
        Bannedmedia obj = new Bannedmedia();
        // Reads positions 0 to 2 directly, so the cursor must list _id, NAME, URL in that order.
        obj.setId(c.getLong(0));
        obj.setName(c.getString(1));
		obj.setUrl(c.getString(2));
        return obj;
    }

    @Override
    public ContentValues getEditableValues(Bannedmedia obj) {
        ContentValues cv = new ContentValues();
        cv.put(Columns._id.toString(), obj.getId());
        cv.put(Columns.NAME.toString(), obj.getName());
		cv.put(Columns.URL.toString(), obj.getUrl());
        return cv;
    }

    @Override
    public Query buildFilter(Query q, Bannedmedia by) {
        Query filter = q;
        Bannedmedia defaultObj = new Bannedmedia();
        // Only fields that are != to a new Bannedmedia's value add an eq condition. If none
        // differ, the query is returned unchanged.
        if (by.getId() != defaultObj.getId()) {
            filter = filter.eq(Columns._id, LongConverter.GET.toSql(by.getId()));
        }
        if (by.getName() != defaultObj.getName()) {
            filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(by.getName()));
        }
		if (by.getUrl() != defaultObj.getUrl()) {
            filter = filter.eq(Columns.URL, StringConverter.GET.toSql(by.getUrl()));
        }
        return filter;
    }
}
