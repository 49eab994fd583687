/*
 * Maps Badge objects to a SQLite table named Badge, with an autoincrement _id and three TEXT
 * columns, for BadgeDao through the storm TableHelper contract. The Columns enum fixes the column
 * order, and each positional method relies on it. createSql declares the columns in that order.
 * getRowValues and getDefaultValues fill arrays indexed the same way, bindRowValues binds slot i
 * to parameter i+1, and newInstance reads cursor positions 0 to 3. Rows pass between cursor and
 * insert as string arrays, while getEditableValues and buildFilter work from a Badge directly.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Badge;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class BadgeTable extends TableHelper<Badge> {

    /**
     * Declaration order is the column order that every row method uses by index, so reordering or
     * inserting a constant means changing all of them. asc and desc give ORDER BY fragments such
     * as "NAME ASC".
     */
    public static enum Columns implements Column {
        _id,
		NAME,
		BADGE,
		COLOR
        ;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

	@Override
    public String getTableName() {
        return "Badge";
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(Badge obj) {
        return obj.getId();
    }

    @Override
    public void setId(Badge obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String createSql() {
        // Produces CREATE TABLE IF NOT EXISTS Badge(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT
        // NULL,NAME TEXT,BADGE TEXT,COLOR TEXT); IF NOT EXISTS lets it run again on an existing
        // database.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sb.append(getTableName());
        sb.append("(");
        sb.append(Columns._id);
        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        sb.append(",").append(Columns.NAME).append(" TEXT");
		sb.append(",").append(Columns.BADGE).append(" TEXT");
		sb.append(",").append(Columns.COLOR).append(" TEXT");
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
        // Columns are found by name, so a cursor with fewer columns or a different order still
        // works. A column the cursor lacks takes the string form of a fresh Badge's field.
        String[] values = new String[getColumns().length];
        String[] defaultValues = getDefaultValues();
        // columns missing from the cursor fall back to the default values
        int idx = c.getColumnIndex(Columns._id.toString());
        values[0] = (idx < 0) ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, idx));
        idx = c.getColumnIndex(Columns.NAME.toString());
        values[1] = (idx < 0) ? defaultValues[1] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.BADGE.toString());
        values[2] = (idx < 0) ? defaultValues[2] : StringConverter.GET.toString(getStringOrNull(c, idx));
		idx = c.getColumnIndex(Columns.COLOR.toString());
        values[3] = (idx < 0) ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, idx));
        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        // InsertHelper parameters are 1-based, so slot 0 (_id) binds to parameter 1. A null slot
        // binds SQL NULL instead of being converted.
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
    }

    @Override
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        // Each field of a newly built Badge goes through toSql and then toString, which is the
        // same string form that getRowValues gives for a cursor value.
        Badge defaultObj = new Badge();
        values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getBadge()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getColor()));
        return values;
    }

    @Override
    public Badge newInstance(Cursor c) {
        Badge obj = new Badge();
        // Reads by fixed position, so the cursor must hold all four columns in Columns order.
        // Unlike getRowValues, it ignores column names.
        obj.setId(c.getLong(0));
        obj.setName(c.getString(1));
		obj.setBadge(c.getString(2));
		obj.setColor(c.getString(3));
        return obj;
    }

    @Override
    public ContentValues getEditableValues(Badge obj) {
        ContentValues cv = new ContentValues();
        cv.put(Columns._id.toString(), obj.getId());
        cv.put(Columns.NAME.toString(), obj.getName());
		cv.put(Columns.BADGE.toString(), obj.getBadge());
		cv.put(Columns.COLOR.toString(), obj.getColor());
        return cv;
    }

    @Override
    public Query buildFilter(Query q, Badge by) {
        Query filter = q;
        Badge defaultObj = new Badge();
        // A field becomes an equality condition only when its value is != to the same field of a
        // new Badge, so fields left at their constructed values do not filter. A Badge whose name
        // alone differs yields one NAME condition.
        if (by.getId() != defaultObj.getId()) {
            filter = filter.eq(Columns._id, LongConverter.GET.toSql(by.getId()));
        }
        if (by.getName() != defaultObj.getName()) {
            filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(by.getName()));
        }
		if (by.getBadge() != defaultObj.getBadge()) {
            filter = filter.eq(Columns.BADGE, StringConverter.GET.toSql(by.getBadge()));
        }
		if (by.getColor() != defaultObj.getColor()) {
            filter = filter.eq(Columns.COLOR, StringConverter.GET.toSql(by.getColor()));
        }
        return filter;
    }
}
