/*
 * Maps FeedPosition objects to and from a five-column SQLite table through the Storm TableHelper
 * base. The Columns enum order is also the column order in createSql and the slot order in the
 * string arrays of getRowValues, bindRowValues and getDefaultValues. It is also the position order
 * newInstance reads from the cursor. A new or moved column must therefore be changed in all of
 * these at once. buildFilter turns an example object into equality clauses for queries.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.FeedPosition;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class FeedPositionTable extends TableHelper<FeedPosition> {

    /**
     * Declaration order is the column position used by every positional method below; asc and desc
     * return ORDER BY text such as "POS DESC".
     */
    public enum Columns implements Column {
        _id,
        CODE,
        NAME,
        CATEGORY,
        POS,
        ;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

    @Override
    public String getTableName() {
        return "FeedPosition";
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(FeedPosition obj){
        return obj.getId();
    }

    @Override
    public void setId(FeedPosition obj, long id){
        obj.setId(id);
    }

    @Override
    public Column getIdCol(){
        return Columns._id;
    }

    /**
     * Column names come from the constants' names, so they match the name lookups in getRowValues.
     * POS is declared NOT NULL, so each row must carry a position.
     */
    @Override
    public String createSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("FeedPosition");
        sb.append("(").append(Columns._id).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        sb.append(",").append(Columns.CODE).append(" TEXT");
        sb.append(",").append(Columns.NAME).append(" TEXT");
        sb.append(",").append(Columns.CATEGORY).append(" TEXT");
        sb.append(",").append(Columns.POS).append(" INTEGER NOT NULL");
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String dropSql() {
        return "DROP TABLE IF EXISTS FeedPosition";
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
        return null;
    }

    /**
     * Looks up each column by name and falls back to getDefaultValues when the cursor lacks one
     * (index -1). A partial projection such as just CODE and POS still returns a five-slot array,
     * with slot i matching enum ordinal i.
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

        colIdx = c.getColumnIndex(Columns.CODE.name());
        values[1] = colIdx < 0 ? defaultValues[1] :
                StringConverter.GET.toString(
                        getStringOrNull(c, colIdx));

        colIdx = c.getColumnIndex(Columns.NAME.name());
        values[2] = colIdx < 0 ? defaultValues[2] :
                StringConverter.GET.toString(
                        getStringOrNull(c, colIdx));

        colIdx = c.getColumnIndex(Columns.CATEGORY.name());
        values[3] = colIdx < 0 ? defaultValues[3] :
                StringConverter.GET.toString(
                        getStringOrNull(c, colIdx));

        colIdx = c.getColumnIndex(Columns.POS.name());
        values[4] = colIdx < 0 ? defaultValues[4] :
                IntegerConverter.GET.toString(
                        getIntOrNull(c, colIdx));

        return values;
    }

    /**
     * Slot i binds to insert index i+1 because binding indexes start at 1. A null string is bound
     * as SQL NULL, so the converter's fromString is only reached with non-null text.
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
     * Builds a new FeedPosition and stores each of its initial field values in SQL-converted
     * string form. The result has the same shape getRowValues returns for a missing column.
     */
    @Override
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        FeedPosition defaultObj = new FeedPosition();
        values[0] = LongConverter.GET.toString(
                LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = StringConverter.GET.toString(
                StringConverter.GET.toSql(defaultObj.getCode()));
        values[2] = StringConverter.GET.toString(
                StringConverter.GET.toSql(defaultObj.getName()));
        values[3] = StringConverter.GET.toString(
                StringConverter.GET.toSql(defaultObj.getCategory()));
        values[4] = IntegerConverter.GET.toString(
                IntegerConverter.GET.toSql(defaultObj.getPos()));

        return values;
    }

    /**
     * Uses cursor positions 0–4, so the query must select all columns in the createSql order. A
     * cursor with fewer or reordered columns would misassign fields or fail.
     */
    @Override
    public FeedPosition newInstance(Cursor c) {
        FeedPosition obj = new FeedPosition();
        obj.setId(c.getLong(0));
        obj.setCode(c.getString(1));
        obj.setName(c.getString(2));
        obj.setCategory(c.getString(3));
        obj.setPos(c.getInt(4));
        return obj;
    }

    /**
     * Puts all five fields, _id included, so the id travels with the editable values.
     */
    @Override
    public ContentValues getEditableValues(FeedPosition obj){
        ContentValues cv = new ContentValues();
        cv.put("_id", obj.getId());
        cv.put("CODE", obj.getCode());
        cv.put("NAME", obj.getName());
        cv.put("CATEGORY", obj.getCategory());
        cv.put("POS", obj.getPos());
        return cv;
    }

    /**
     * Each field is compared with != against a new FeedPosition, and only differing fields add an
     * eq clause on their column. For example, an object where only POS was changed yields a single
     * POS clause. An object with no changed fields returns the filter as it came in.
     */
    @Override
    public Query buildFilter(Query filter, FeedPosition obj){
        FeedPosition defaultObj = new FeedPosition();
        if(obj.getId() != defaultObj.getId()){
            filter = filter.eq(Columns._id,
            LongConverter.GET.toSql(obj.getId()));
        }
        if(obj.getCode() != defaultObj.getCode()){
            filter = filter.eq(Columns.CODE,
            StringConverter.GET.toSql(obj.getCode()));
        }
        if(obj.getName() != defaultObj.getName()){
            filter = filter.eq(Columns.NAME,
            StringConverter.GET.toSql(obj.getName()));
        }
        if(obj.getCategory() != defaultObj.getCategory()){
            filter = filter.eq(Columns.CATEGORY,
            StringConverter.GET.toSql(obj.getCategory()));
        }
        if(obj.getPos() != defaultObj.getPos()){
            filter = filter.eq(Columns.POS,
            IntegerConverter.GET.toSql(obj.getPos()));
        }
        return filter;
    }
}
