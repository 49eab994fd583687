/*
 * Maps Channels objects to a SQLite table named Channels with nine columns: an autoincrement _id,
 * five TEXT columns, the NOT NULL integers POSITION and SEEK, and CREATED, a date kept as an
 * integer. Each column has a converter matched to its type: LongConverter for _id, StringConverter
 * for text, IntegerConverter for POSITION and SEEK, DateConverter for CREATED. The same converter
 * appears for that column in getRowValues, bindRowValues, getDefaultValues and buildFilter. The
 * Columns declaration order is the index scheme every positional method uses.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Channels;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class ChannelsTable extends TableHelper<Channels> {

    /**
     * Array slots and cursor positions 0 to 8 follow this order, so adding or moving a constant
     * means updating createSql, getRowValues, bindRowValues, getDefaultValues and newInstance
     * together. asc and desc give ORDER BY fragments such as "POSITION ASC".
     */
    public static enum Columns implements Column {
        _id,
		NAME,
		COUNTRY,
		URL,
		HASH,
		CATEGORY,
		POSITION,
		CREATED,
		SEEK
        ;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

	@Override
    public String getTableName() {
        return "Channels";
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(Channels obj) {
        return obj.getId();
    }

    @Override
    public void setId(Channels obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String createSql() {
        // Builds CREATE TABLE IF NOT EXISTS Channels(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT
        // NULL,NAME TEXT,COUNTRY TEXT,URL TEXT,HASH TEXT,CATEGORY TEXT,POSITION INTEGER NOT
        // NULL,CREATED INTEGER,SEEK INTEGER NOT NULL). POSITION and SEEK reject NULL on insert,
        // while CREATED may be NULL.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sb.append(getTableName());
        sb.append("(");
        sb.append(Columns._id);
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        sb.append(",").append(Columns.NAME).append(" TEXT");
		sb.append(",").append(Columns.COUNTRY).append(" TEXT");
		sb.append(",").append(Columns.URL).append(" TEXT");
		sb.append(",").append(Columns.HASH).append(" TEXT");
		sb.append(",").append(Columns.CATEGORY).append(" TEXT");
		sb.append(",").append(Columns.POSITION).append(" INTEGER NOT NULL");
		sb.append(",").append(Columns.CREATED).append(" INTEGER");
		sb.append(",").append(Columns.SEEK).append(" INTEGER NOT NULL");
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
        // Each column is looked up by name, so a projection missing some columns still yields a
        // full nine-slot array, with absent columns filled from a fresh Channels' fields.
        String[] values = new String[getColumns().length];
        String[] defaultValues = getDefaultValues();
        // columns missing from the cursor fall back to the default values
        int idx = c.getColumnIndex(Columns._id.toString());
        values[0] = (idx < 0) ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, idx));
        idx = c.getColumnIndex(Columns.NAME.toString());
        values[1] = (idx < 0) ? defaultValues[1] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.COUNTRY.toString());
        values[2] = (idx < 0) ? defaultValues[2] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.URL.toString());
        values[3] = (idx < 0) ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.HASH.toString());
        values[4] = (idx < 0) ? defaultValues[4] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.CATEGORY.toString());
        values[5] = (idx < 0) ? defaultValues[5] : StringConverter.GET.toString(getStringOrNull(c, idx));
        idx = c.getColumnIndex(Columns.POSITION.toString());
        // POSITION and SEEK are read with getIntOrNull and CREATED with getLongOrNull, so a NULL
        // in the row becomes a null passed to the converter instead of a number.
        values[6] = (idx < 0) ? defaultValues[6] : IntegerConverter.GET.toString(getIntOrNull(c, idx));
        idx = c.getColumnIndex(Columns.CREATED.toString());
        values[7] = (idx < 0) ? defaultValues[7] : DateConverter.GET.toString(getLongOrNull(c, idx));
        idx = c.getColumnIndex(Columns.SEEK.toString());
        values[8] = (idx < 0) ? defaultValues[8] : IntegerConverter.GET.toString(getIntOrNull(c, idx));
        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        // Slot i binds to 1-based parameter i+1, so slot 6 (POSITION) is parameter 7 and slot 8
        // (SEEK) is parameter 9. A null slot binds SQL NULL; for POSITION or SEEK that violates
        // their NOT NULL columns.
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
		if (rowValues[3] == null) {
            insHelper.bindNull(4);
        } else {
            insHelper.bind(4, StringConverter.GET.fromString(rowValues[3]));
        }
		if (rowValues[4] == null) {
            insHelper.bindNull(5);
        } else {
            insHelper.bind(5, StringConverter.GET.fromString(rowValues[4]));
        }
		if (rowValues[5] == null) {
            insHelper.bindNull(6);
        } else {
            insHelper.bind(6, StringConverter.GET.fromString(rowValues[5]));
        }
        if (rowValues[6] == null) {
            insHelper.bindNull(7);
        } else {
            insHelper.bind(7, IntegerConverter.GET.fromString(rowValues[6]));
        }
        if (rowValues[7] == null) {
            insHelper.bindNull(8);
        } else {
            // DateConverter parses the stored string form back into the value it binds for
            // CREATED, the reverse of DateConverter.toString in getRowValues.
            insHelper.bind(8, DateConverter.GET.fromString(rowValues[7]));
        }
        if (rowValues[8] == null) {
            insHelper.bindNull(9);
        } else {
            insHelper.bind(9, IntegerConverter.GET.fromString(rowValues[8]));
        }
    }

    @Override
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        // Fields of a newly constructed Channels go through toSql then toString, the same string
        // form getRowValues builds. getRowValues uses these strings for columns the cursor lacks.
        Channels defaultObj = new Channels();
        values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCountry()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getUrl()));
		values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getHash()));
		values[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCategory()));
        values[6] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getPosition()));
        values[7] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultObj.getCreated()));
        values[8] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getSeek()));
        return values;
    }

    @Override
    public Channels newInstance(Cursor c) {
        Channels obj = new Channels();
        // Positions are fixed, so the cursor must carry all nine columns in Columns order.
        obj.setId(c.getLong(0));
        obj.setName(c.getString(1));
		obj.setCountry(c.getString(2));
		obj.setUrl(c.getString(3));
		obj.setHash(c.getString(4));
		obj.setCategory(c.getString(5));
        obj.setPosition(c.getInt(6));
        // CREATED alone is read with getLongOrNull and converted by DateConverter.fromSql, so a
        // NULL column passes null to the converter rather than a number.
        obj.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 7)));
        obj.setSeek(c.getInt(8));
        return obj;
    }

    @Override
    public ContentValues getEditableValues(Channels obj) {
        ContentValues cv = new ContentValues();
        cv.put(Columns._id.toString(), obj.getId());
        cv.put(Columns.NAME.toString(), obj.getName());
		cv.put(Columns.COUNTRY.toString(), obj.getCountry());
		cv.put(Columns.URL.toString(), obj.getUrl());
		cv.put(Columns.HASH.toString(), obj.getHash());
		cv.put(Columns.CATEGORY.toString(), obj.getCategory());
        cv.put(Columns.POSITION.toString(), obj.getPosition());
        // CREATED goes into ContentValues through DateConverter.toSql, so the stored value has the
        // same form the cursor readers expect, while POSITION and SEEK are put as-is.
        cv.put(Columns.CREATED.toString(), DateConverter.GET.toSql(obj.getCreated()));
        cv.put(Columns.SEEK.toString(), obj.getSeek());
        return cv;
    }

    @Override
    public Query buildFilter(Query q, Channels by) {
        Query filter = q;
        Channels defaultObj = new Channels();
        // Each field adds an eq condition only when it is != to a new Channels' value, which
        // compares references for the String and Date fields. A Channels that differs from a new
        // one only in POSITION (say 3) yields a single POSITION condition, converted by
        // IntegerConverter.toSql.
        if (by.getId() != defaultObj.getId()) {
            filter = filter.eq(Columns._id, LongConverter.GET.toSql(by.getId()));
        }
        if (by.getName() != defaultObj.getName()) {
            filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(by.getName()));
        }
		if (by.getCountry() != defaultObj.getCountry()) {
            filter = filter.eq(Columns.COUNTRY, StringConverter.GET.toSql(by.getCountry()));
        }
		if (by.getUrl() != defaultObj.getUrl()) {
            filter = filter.eq(Columns.URL, StringConverter.GET.toSql(by.getUrl()));
        }
		if (by.getHash() != defaultObj.getHash()) {
            filter = filter.eq(Columns.HASH, StringConverter.GET.toSql(by.getHash()));
        }
		if (by.getCategory() != defaultObj.getCategory()) {
            filter = filter.eq(Columns.CATEGORY, StringConverter.GET.toSql(by.getCategory()));
        }
        if (by.getPosition() != defaultObj.getPosition()) {
            filter = filter.eq(Columns.POSITION, IntegerConverter.GET.toSql(by.getPosition()));
        }
        if (by.getCreated() != defaultObj.getCreated()) {
            filter = filter.eq(Columns.CREATED, DateConverter.GET.toSql(by.getCreated()));
        }
        if (by.getSeek() != defaultObj.getSeek()) {
            filter = filter.eq(Columns.SEEK, IntegerConverter.GET.toSql(by.getSeek()));
        }
        return filter;
    }
}
