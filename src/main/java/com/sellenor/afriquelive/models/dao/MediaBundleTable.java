/*
 * Maps MediaBundle objects to a four-column SQLite table for storm's TableHelper base. The Columns
 * enum fixes one column order. That order is shared by the create statement, the string arrays of
 * getRowValues and getDefaultValues, the 1-based bind positions of bindRowValues and the cursor
 * positions read by newInstance. getEditableValues and buildFilter go by column name instead.
 * Default values come from a freshly constructed MediaBundle.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.MediaBundle;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class MediaBundleTable extends TableHelper<MediaBundle> {

    /**
     * Constant order is the column order that every positional method below relies on. name() is
     * the SQL column name, so Columns.NAME.desc() gives "NAME DESC" for an order-by clause.
     */
    public enum Columns implements Column {
        _id,
        CODE,
        NAME,
        DATA
        ;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

    public String getTableName() {
        return "MediaBundle";
    }

    @Override
    public Column[] getColumns() {
        return MediaBundleTable.Columns.values();
    }

    @Override
    public long getId(MediaBundle obj) {
        return obj.getId();
    }

    @Override
    public void setId(MediaBundle obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String createSql() {
        // _id is the autoincrement key; CODE, NAME and DATA are text columns that accept NULL.
        return "CREATE TABLE IF NOT EXISTS MediaBundle(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,CODE TEXT,NAME TEXT,DATA TEXT)";
    }

    @Override
    public String dropSql() {
        return "DROP TABLE IF EXISTS MediaBundle";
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
        
        colIdx = c.getColumnIndex(MediaBundleTable.Columns._id.toString());
        values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex(MediaBundleTable.Columns.CODE.toString());
        values[1] = colIdx < 0 ? defaultValues[1] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(MediaBundleTable.Columns.NAME.toString());
        values[2] = colIdx < 0 ? defaultValues[2] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex(MediaBundleTable.Columns.DATA.toString());
        values[3] = colIdx < 0 ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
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
    }

    @Override
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        MediaBundle defaultObj = new MediaBundle();
        values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCode()));
        values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
        values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getData()));
        return values;
    }

    @Override
    public MediaBundle newInstance(Cursor c) {
        MediaBundle obj = new MediaBundle();
        obj.setId(c.getLong(0));
        obj.setCode(c.getString(1));
        obj.setName(c.getString(2));
        obj.setData(c.getString(3));
        return obj;
    }

    @Override
    public ContentValues getEditableValues(MediaBundle obj) {
        ContentValues cv = new ContentValues();
        cv.put(MediaBundleTable.Columns._id.toString(), obj.getId());
        cv.put(MediaBundleTable.Columns.CODE.toString(), obj.getCode());
        cv.put(MediaBundleTable.Columns.NAME.toString(), obj.getName());
        cv.put(MediaBundleTable.Columns.DATA.toString(), obj.getData());
        return cv;
    }

    @Override
    public Query buildFilter(Query filter, MediaBundle obj) {
        MediaBundle defaultObj = new MediaBundle();
        if (obj.getId() != defaultObj.getId()) {
            filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
        }
        if (obj.getCode() != defaultObj.getCode()) {
            filter = filter.eq(Columns.CODE, StringConverter.GET.toSql(obj.getCode()));
        }
        if (obj.getName() != defaultObj.getName()) {
            filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(obj.getName()));
        }
        if (obj.getData() != defaultObj.getData()) {
            filter = filter.eq(Columns.DATA, StringConverter.GET.toSql(obj.getData()));
        }
        return filter;
    }
}
