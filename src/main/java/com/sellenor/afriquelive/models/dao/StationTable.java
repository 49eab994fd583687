/*
 * Maps Station objects to and from the SQLite table "Station" by overriding the TableHelper hooks.
 * Positions 0 to 15 are shared by the Columns enum, the column list in createSql, the string
 * arrays built by getRowValues, getDefaultValues and bindRowValues, and the positional cursor
 * reads in newInstance, so all of them must keep the same order. getEditableValues turns an object
 * into named column values, and buildFilter turns an object into an equality query over the fields
 * that differ from a freshly constructed Station.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Station;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class StationTable extends TableHelper<Station> {

    /**
     * Declaration order is the column order that every positional method here relies on, so
     * inserting or reordering a constant shifts every index. asc and desc append a sort direction
     * to the constant's name, so Columns.POSITION.desc() yields "POSITION DESC".
     */
    public enum Columns implements TableHelper.Column {
        _id, NAME, IMAGE, MT, BR, DESCRIPTION, COUNTRY, GENRE, URL, HITS, SHOUTCAST, POSITION, FAVPOSITION, FAVORITE, CREATED, LISTENLAST
        ;
        public String asc() { return name() + " ASC"; }
        public String desc() { return name() + " DESC"; }
    }

    @Override
    public String getTableName() {
        // Must match the table name written in createSql and dropSql.
        return "Station";
    }

    @Override
    public Column[] getColumns() {
        // values() returns the 16 constants in declaration order, and its length sizes every row
        // array built in this class.
        return Columns.values();
    }

    @Override
    public long getId(Station obj) {
        return obj.getId();
    }

    @Override
    public void setId(Station obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        // _id is the INTEGER PRIMARY KEY AUTOINCREMENT column from createSql.
        return Columns._id;
    }

    @Override
    public String createSql(){
        // Only POSITION, FAVPOSITION and FAVORITE are NOT NULL. FAVORITE holds 1 or 0, and CREATED
        // and LISTENLAST hold the long form produced by DateConverter.toSql.
        return "CREATE TABLE IF NOT EXISTS Station(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,NAME TEXT,IMAGE TEXT,MT TEXT,BR TEXT,DESCRIPTION TEXT,COUNTRY TEXT,GENRE TEXT,URL TEXT,HITS TEXT,SHOUTCAST TEXT,POSITION INTEGER NOT NULL,FAVPOSITION INTEGER NOT NULL,FAVORITE INTEGER NOT NULL,CREATED INTEGER,LISTENLAST INTEGER)" ;
    }

    @Override
    public String dropSql(){
        return "DROP TABLE IF EXISTS Station" ;
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion){
        return null;
    }

    @Override
    public String[] getRowValues(Cursor c) {
        // Each slot holds the string form of one column, indexed by its Columns ordinal, so the
        // array can later be passed to bindRowValues.
        String[] values = new String[getColumns().length];
        String[] defaultValues = getDefaultValues();
        int colIdx;
        // getColumnIndex returns -1 when the cursor has no column of that name. That column then
        // takes the matching entry from getDefaultValues, so a cursor lacking LISTENLAST still
        // yields a full 16-entry row.
        colIdx = c.getColumnIndex("_id");
        values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex("NAME");
        values[1] = colIdx < 0 ? defaultValues[1] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex("IMAGE");
        values[2] = colIdx < 0 ? defaultValues[2] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex("MT");
        values[3] = colIdx < 0 ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex("BR");
        values[4] = colIdx < 0 ? defaultValues[4] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex("DESCRIPTION");
        values[5] = colIdx < 0 ? defaultValues[5] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex("COUNTRY");
        values[6] = colIdx < 0 ? defaultValues[6] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex("GENRE");
        values[7] = colIdx < 0 ? defaultValues[7] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex("URL");
        values[8] = colIdx < 0 ? defaultValues[8] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex("HITS");
        values[9] = colIdx < 0 ? defaultValues[9] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex("SHOUTCAST");
        values[10] = colIdx < 0 ? defaultValues[10] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
        colIdx = c.getColumnIndex("POSITION");
        // POSITION and FAVPOSITION are read as integers and pass through IntegerConverter, keeping
        // the same string form that bindRowValues parses back.
        values[11] = colIdx < 0 ? defaultValues[11] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
        colIdx = c.getColumnIndex("FAVPOSITION");
        values[12] = colIdx < 0 ? defaultValues[12] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
        colIdx = c.getColumnIndex("FAVORITE");
        // FAVORITE is read as its stored integer and given BooleanConverter's string form, which
        // BooleanConverter.fromString reverses in bindRowValues.
        values[13] = colIdx < 0 ? defaultValues[13] : BooleanConverter.GET.toString(getIntOrNull(c, colIdx));
        colIdx = c.getColumnIndex("CREATED");
        // Dates are read as the stored long and rendered through DateConverter, mirroring how
        // getEditableValues writes them.
        values[14] = colIdx < 0 ? defaultValues[14] : DateConverter.GET.toString(getLongOrNull(c, colIdx));
        colIdx = c.getColumnIndex("LISTENLAST");
        values[15] = colIdx < 0 ? defaultValues[15] : DateConverter.GET.toString(getLongOrNull(c, colIdx));
        return values;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        // InsertHelper bind indexes are 1-based, so rowValues[i] binds at position i + 1. A null
        // entry binds SQL NULL without calling the converter. For _id, inserting NULL into an
        // INTEGER PRIMARY KEY column makes SQLite assign a new row id.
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
            insHelper.bind(7, StringConverter.GET.fromString(rowValues[6]));
        }
        if (rowValues[7] == null) {
            insHelper.bindNull(8);
        } else {
            insHelper.bind(8, StringConverter.GET.fromString(rowValues[7]));
        }
        if (rowValues[8] == null) {
            insHelper.bindNull(9);
        } else {
            insHelper.bind(9, StringConverter.GET.fromString(rowValues[8]));
        }
        if (rowValues[9] == null) {
            insHelper.bindNull(10);
        } else {
            insHelper.bind(10, StringConverter.GET.fromString(rowValues[9]));
        }
        if (rowValues[10] == null) {
            insHelper.bindNull(11);
        } else {
            insHelper.bind(11, StringConverter.GET.fromString(rowValues[10]));
        }
        // POSITION, FAVPOSITION and FAVORITE are NOT NULL in createSql, so a null entry here makes
        // the insert fail that constraint.
        if (rowValues[11] == null) {
            insHelper.bindNull(12);
        } else {
            insHelper.bind(12, IntegerConverter.GET.fromString(rowValues[11]));
        }
        if (rowValues[12] == null) {
            insHelper.bindNull(13);
        } else {
            insHelper.bind(13, IntegerConverter.GET.fromString(rowValues[12]));
        }
        if (rowValues[13] == null) {
            insHelper.bindNull(14);
        } else {
            // The BooleanConverter string from getRowValues or getDefaultValues is parsed back
            // before binding.
            insHelper.bind(14, BooleanConverter.GET.fromString(rowValues[13]));
        }
        if (rowValues[14] == null) {
            insHelper.bindNull(15);
        } else {
            // CREATED and LISTENLAST are parsed back into the long form stored in the INTEGER
            // columns.
            insHelper.bind(15, DateConverter.GET.fromString(rowValues[14]));
        }
        if (rowValues[15] == null) {
            insHelper.bindNull(16);
        } else {
            insHelper.bind(16, DateConverter.GET.fromString(rowValues[15]));
        }
    }

    @Override
    public String[] getDefaultValues() {
        String[] values = new String[getColumns().length];
        // Defaults come from a newly constructed Station, so they follow whatever its constructor
        // and field initializers set. Each value goes through toSql and then toString, so it has
        // the same string form that getRowValues produces from a real row.
        Station defaultObj = new Station();
        values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
        values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getImage()));
        values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getMt()));
        values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getBr()));
        values[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getDescription()));
        values[6] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCountry()));
        values[7] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getGenre()));
        values[8] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getUrl()));
        values[9] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getHits()));
        values[10] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getShoutcast()));
        values[11] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getPosition()));
        values[12] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getFavPosition()));
        values[13] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isFavorite()));
        values[14] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultObj.getCreated()));
        values[15] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultObj.getListenlast()));
        return values;
    }

    @Override
    public Station newInstance(Cursor c) {
        Station obj = new Station();
        obj.setId(c.getLong(0));
        obj.setName(c.getString(1));
        obj.setImage(c.getString(2));
        obj.setMt(c.getString(3));
        obj.setBr(c.getString(4));
        obj.setDescription(c.getString(5));
        obj.setCountry(c.getString(6));
        obj.setGenre(c.getString(7));
        obj.setUrl(c.getString(8));
        obj.setHits(c.getString(9));
        obj.setShoutcast(c.getString(10));
        obj.setPosition(c.getInt(11));
        obj.setFavPosition(c.getInt(12));
        // Only a stored 1 counts as favorite; 0 or any other integer gives false, matching the 1/0
        // written by getEditableValues.
        obj.setFavorite(c.getInt(13) == 1 ? true : false);
        // getLongOrNull goes through DateConverter.fromSql rather than the direct c.getLong used
        // for _id.
        obj.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 14)));
        obj.setListenlast(DateConverter.GET.fromSql(getLongOrNull(c, 15)));
        return obj;
    }

    @Override
    public ContentValues getEditableValues(Station obj) {
        // Keys are the literal column names from createSql and must stay in step with the Columns
        // constants.
        ContentValues cv = new ContentValues();
        // The object's current id is included, so whatever getId returns is written to _id as
        // well.
        cv.put("_id", obj.getId());
        cv.put("NAME", obj.getName());
        cv.put("IMAGE", obj.getImage());
        cv.put("MT", obj.getMt());
        cv.put("BR", obj.getBr());
        cv.put("DESCRIPTION", obj.getDescription());
        cv.put("COUNTRY", obj.getCountry());
        cv.put("GENRE", obj.getGenre());
        cv.put("URL", obj.getUrl());
        cv.put("HITS", obj.getHits());
        cv.put("SHOUTCAST", obj.getShoutcast());
        cv.put("POSITION", obj.getPosition());
        cv.put("FAVPOSITION", obj.getFavPosition());
        // Booleans are stored as 1 or 0, the encoding newInstance tests for.
        cv.put("FAVORITE", obj.isFavorite() ? 1 : 0);
        // Dates are written in DateConverter's SQL form, the form newInstance reads back through
        // DateConverter.fromSql.
        cv.put("CREATED", DateConverter.GET.toSql(obj.getCreated()));
        cv.put("LISTENLAST", DateConverter.GET.toSql(obj.getListenlast()));
        return cv;
    }

    @Override
    public Query buildFilter(Query filter, Station obj) {
        // Query by example: a field adds an equality condition only when it differs from the same
        // field of a fresh Station. For instance, an object that differs from the default only by
        // being a favorite yields a single FAVORITE condition.
        Station defaultObj = new Station();
        if (obj.getId() != defaultObj.getId()) {
            // The Query returned by eq is reassigned to filter, so each added condition builds on
            // the previous result and the last one is returned.
            filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
        }
        // For String and Date fields, != compares references, so a field holding the same object
        // as the default, including both being null, is skipped. An equal value held in a
        // different object still adds a condition.
        if (obj.getName() != defaultObj.getName()) {
            filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(obj.getName()));
        }
        if (obj.getImage() != defaultObj.getImage()) {
            filter = filter.eq(Columns.IMAGE, StringConverter.GET.toSql(obj.getImage()));
        }
        if (obj.getMt() != defaultObj.getMt()) {
            filter = filter.eq(Columns.MT, StringConverter.GET.toSql(obj.getMt()));
        }
        if (obj.getBr() != defaultObj.getBr()) {
            filter = filter.eq(Columns.BR, StringConverter.GET.toSql(obj.getBr()));
        }
        if (obj.getDescription() != defaultObj.getDescription()) {
            filter = filter.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(obj.getDescription()));
        }
        if (obj.getCountry() != defaultObj.getCountry()) {
            filter = filter.eq(Columns.COUNTRY, StringConverter.GET.toSql(obj.getCountry()));
        }
        if (obj.getGenre() != defaultObj.getGenre()) {
            filter = filter.eq(Columns.GENRE, StringConverter.GET.toSql(obj.getGenre()));
        }
        if (obj.getUrl() != defaultObj.getUrl()) {
            filter = filter.eq(Columns.URL, StringConverter.GET.toSql(obj.getUrl()));
        }
        if (obj.getHits() != defaultObj.getHits()) {
            filter = filter.eq(Columns.HITS, StringConverter.GET.toSql(obj.getHits()));
        }
        if (obj.getShoutcast() != defaultObj.getShoutcast()) {
            filter = filter.eq(Columns.SHOUTCAST, StringConverter.GET.toSql(obj.getShoutcast()));
        }
        // int, long and boolean fields compare by value, so setting one back to the default value
        // drops its condition.
        if (obj.getPosition() != defaultObj.getPosition()) {
            filter = filter.eq(Columns.POSITION, IntegerConverter.GET.toSql(obj.getPosition()));
        }
        if (obj.getFavPosition() != defaultObj.getFavPosition()) {
            filter = filter.eq(Columns.FAVPOSITION, IntegerConverter.GET.toSql(obj.getFavPosition()));
        }
        if (obj.isFavorite() != defaultObj.isFavorite()) {
            filter = filter.eq(Columns.FAVORITE, BooleanConverter.GET.toSql(obj.isFavorite()));
        }
        // The Date is converted with DateConverter.toSql before comparison in SQL, matching the
        // stored INTEGER form.
        if (obj.getCreated() != defaultObj.getCreated()) {
            filter = filter.eq(Columns.CREATED, DateConverter.GET.toSql(obj.getCreated()));
        }
        if (obj.getListenlast() != defaultObj.getListenlast()) {
            filter = filter.eq(Columns.LISTENLAST, DateConverter.GET.toSql(obj.getListenlast()));
        }
        return filter;
    }

}
