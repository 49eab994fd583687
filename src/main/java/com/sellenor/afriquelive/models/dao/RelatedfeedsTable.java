/*
 * Maps Relatedfeeds objects to the seven-column Relatedfeeds table for storm's TableHelper: an
 * autoincrement _id, two integer ids (FEED_ID and RELATED_ID) and four REAL columns, INDEX1 to
 * INDEX4. The Columns enum order is the single column order. createSql, the string arrays of
 * getRowValues and getDefaultValues, the 1-based positions of bindRowValues and the cursor
 * positions of newInstance all share it. getEditableValues and buildFilter address columns by name
 * instead. A new Relatedfeeds supplies every default value.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Relatedfeeds;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.DoubleConverter;
import com.turbomanage.storm.types.LongConverter;

public class RelatedfeedsTable extends TableHelper<Relatedfeeds> {

    /**
     * Constant order is the positional layout, so adding or moving a column means changing every
     * positional method below in step. asc() and desc() give order-by fragments such as "INDEX2
     * DESC".
     */
    public enum Columns implements Column {
        _id,
        FEED_ID,
        RELATED_ID,
        INDEX1,
        INDEX2,
        INDEX3,
        INDEX4
        ;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

    public String getTableName() {
        return "Relatedfeeds";
    }

    @Override
    public Column[] getColumns() {
        return RelatedfeedsTable.Columns.values();
    }

    @Override
    public long getId(Relatedfeeds obj) {
        return obj.getId();
    }

    @Override
    public void setId(Relatedfeeds obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String createSql() {
        // FEED_ID, RELATED_ID and the four INDEX columns are NOT NULL, so binding NULL to any of
        // them makes SQLite reject the insert.
        return "CREATE TABLE IF NOT EXISTS Relatedfeeds(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,FEED_ID INTEGER NOT NULL,RELATED_ID INTEGER NOT NULL,INDEX1 REAL NOT NULL,INDEX2 REAL NOT NULL,INDEX3 REAL NOT NULL,INDEX4 REAL NOT NULL)";
    }

    @Override
    public String dropSql() {
        return "DROP TABLE IF EXISTS Relatedfeeds";
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
        return null;
    }

    @Override
    public String[] getRowValues(Cursor c) {
        String[] values = new String[getColumns().length];
        String[] defaultValues = getDefaultValues();
        int colIdx;
        
        colIdx = c.getColumnIndex(RelatedfeedsTable.Columns._id.toString());
        values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex(RelatedfeedsTable.Columns.FEED_ID.toString());
        values[1] = colIdx < 0 ? defaultValues[1] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex(RelatedfeedsTable.Columns.RELATED_ID.toString());
        values[2] = colIdx < 0 ? defaultValues[2] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex(RelatedfeedsTable.Columns.INDEX1.toString());
        values[3] = colIdx < 0 ? defaultValues[3] : DoubleConverter.GET.toString(getDoubleOrNull(c, colIdx));
        colIdx = c.getColumnIndex(RelatedfeedsTable.Columns.INDEX2.toString());
        values[4] = colIdx < 0 ? defaultValues[4] : DoubleConverter.GET.toString(getDoubleOrNull(c, colIdx));
        colIdx = c.getColumnIndex(RelatedfeedsTable.Columns.INDEX3.toString());
        values[5] = colIdx < 0 ? defaultValues[5] : DoubleConverter.GET.toString(getDoubleOrNull(c, colIdx));
        colIdx = c.getColumnIndex(RelatedfeedsTable.Columns.INDEX4.toString());
        values[6] = colIdx < 0 ? defaultValues[6] : DoubleConverter.GET.toString(getDoubleOrNull(c, colIdx));
        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        if (rowValues[0] == null) {
            insHelper.bindNull(1);
        } else {
            insHelper.bind(1, LongConverter.GET.fromString(rowValues[0]).longValue());
        }
        if (rowValues[1] == null) {
            insHelper.bindNull(2);
        } else {
            insHelper.bind(2, LongConverter.GET.fromString(rowValues[1]).longValue());
        }
        if (rowValues[2] == null) {
            insHelper.bindNull(3);
        } else {
            insHelper.bind(3, LongConverter.GET.fromString(rowValues[2]).longValue());
        }
        if (rowValues[3] == null) {
            insHelper.bindNull(4);
        } else {
            insHelper.bind(4, DoubleConverter.GET.fromString(rowValues[3]).doubleValue());
        }
        if (rowValues[4] == null) {
            insHelper.bindNull(5);
        } else {
            insHelper.bind(5, DoubleConverter.GET.fromString(rowValues[4]).doubleValue());
        }
        if (rowValues[5] == null) {
            insHelper.bindNull(6);
        } else {
            insHelper.bind(6, DoubleConverter.GET.fromString(rowValues[5]).doubleValue());
        }
        if (rowValues[6] == null) {
            insHelper.bindNull(7);
        } else {
            insHelper.bind(7, DoubleConverter.GET.fromString(rowValues[6]).doubleValue());
        }
    }

    @Override
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        Relatedfeeds defaultObj = new Relatedfeeds();
        values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getFeed_id()));
        values[2] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getRelated_id()));
        values[3] = DoubleConverter.GET.toString(DoubleConverter.GET.toSql(defaultObj.getIndex1()));
        values[4] = DoubleConverter.GET.toString(DoubleConverter.GET.toSql(defaultObj.getIndex2()));
        values[5] = DoubleConverter.GET.toString(DoubleConverter.GET.toSql(defaultObj.getIndex3()));
        values[6] = DoubleConverter.GET.toString(DoubleConverter.GET.toSql(defaultObj.getIndex4()));
        return values;
    }

    @Override
    public Relatedfeeds newInstance(Cursor c) {
        Relatedfeeds obj = new Relatedfeeds();
        obj.setId(c.getLong(0));
        obj.setFeed_id(c.getLong(1));
        obj.setRelated_id(c.getLong(2));
        obj.setIndex1(c.getDouble(3));
        obj.setIndex2(c.getDouble(4));
        obj.setIndex3(c.getDouble(5));
        obj.setIndex4(c.getDouble(6));
        return obj;
    }

    @Override
    public ContentValues getEditableValues(Relatedfeeds obj) {
        ContentValues cv = new ContentValues();
        cv.put(RelatedfeedsTable.Columns._id.toString(), obj.getId());
        cv.put(RelatedfeedsTable.Columns.FEED_ID.toString(), obj.getFeed_id());
        cv.put(RelatedfeedsTable.Columns.RELATED_ID.toString(), obj.getRelated_id());
        cv.put(RelatedfeedsTable.Columns.INDEX1.toString(), obj.getIndex1());
        cv.put(RelatedfeedsTable.Columns.INDEX2.toString(), obj.getIndex2());
        cv.put(RelatedfeedsTable.Columns.INDEX3.toString(), obj.getIndex3());
        cv.put(RelatedfeedsTable.Columns.INDEX4.toString(), obj.getIndex4());
        return cv;
    }

    @Override
    public Query buildFilter(Query filter, Relatedfeeds obj) {
        Relatedfeeds defaultObj = new Relatedfeeds();
        if (obj.getId() != defaultObj.getId()) {
            filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
        }
        if (obj.getFeed_id() != defaultObj.getFeed_id()) {
            filter = filter.eq(Columns.FEED_ID, LongConverter.GET.toSql(obj.getFeed_id()));
        }
        if (obj.getRelated_id() != defaultObj.getRelated_id()) {
            filter = filter.eq(Columns.RELATED_ID, LongConverter.GET.toSql(obj.getRelated_id()));
        }
        if (obj.getIndex1() != defaultObj.getIndex1()) {
            filter = filter.eq(Columns.INDEX1, DoubleConverter.GET.toSql(obj.getIndex1()));
        }
        if (obj.getIndex2() != defaultObj.getIndex2()) {
            filter = filter.eq(Columns.INDEX2, DoubleConverter.GET.toSql(obj.getIndex2()));
        }
        if (obj.getIndex3() != defaultObj.getIndex3()) {
            filter = filter.eq(Columns.INDEX3, DoubleConverter.GET.toSql(obj.getIndex3()));
        }
        if (obj.getIndex4() != defaultObj.getIndex4()) {
            filter = filter.eq(Columns.INDEX4, DoubleConverter.GET.toSql(obj.getIndex4()));
        }
        return filter;
    }
}
