/*
 * Maps CountryFeed objects to the SQLite table "CountryFeed", with sixteen columns, for storm's
 * TableHelper. Text fields use TEXT columns. POSITION, METAKEY, SEEK and DISABLED are NOT NULL
 * integers, and DISABLED holds a boolean as an integer. LASTUPDATE and CREATED hold dates as
 * nullable values through DateConverter. getRowValues and bindRowValues move a row as a string
 * array; newInstance and getEditableValues move it as typed values; buildFilter turns an example
 * object into a query. Every method depends on the column order fixed by the Columns enum, so a
 * column change must be made in all of them at once.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.CountryFeed;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class CountryFeedTable extends TableHelper<CountryFeed> {

	/**
	 * Declaration order fixes the slot and cursor indices used throughout: _id is 0, HASH 9,
	 * DISABLED 13, CREATED 15.
	 */
	public enum Columns implements Column {
		_id, CODE, NAME, DESCRIPTION, CATEGORY, FEEDS, URL, WEBSITE, LOGO, HASH, POSITION, METAKEY, SEEK, DISABLED, LASTUPDATE, CREATED
		;
		public String asc() { return name() + " ASC"; }
		public String desc() { return name() + " DESC"; }
	}

	@Override
	public String getTableName() {
		return "CountryFeed";
	}

	@Override
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public long getId(CountryFeed obj) {
		return obj.getId();
	}

	@Override
	public void setId(CountryFeed obj, long id) {
		obj.setId(id);
	}

	@Override
	public Column getIdCol() {
		return Columns._id;
	}

	@Override
	public String createSql() {
		// Columns appear in enum order; the four NOT NULL integer columns need a value on every
		// insert, while the text and date columns accept NULL.
		return "CREATE TABLE IF NOT EXISTS CountryFeed(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,CODE TEXT,NAME TEXT,DESCRIPTION TEXT,CATEGORY TEXT,FEEDS TEXT,URL TEXT,WEBSITE TEXT,LOGO TEXT,HASH TEXT,POSITION INTEGER NOT NULL,METAKEY INTEGER NOT NULL,SEEK INTEGER NOT NULL,DISABLED INTEGER NOT NULL,LASTUPDATE INTEGER,CREATED INTEGER)";
	}

	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS CountryFeed";
	}

	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		// Returns null for every pair of versions, so this helper supplies no upgrade statement of
		// its own.
		return null;
	}

	@Override
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defaultValues = getDefaultValues();
		int colIdx = c.getColumnIndex("_id");
		values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET
				.toString(getLongOrNull(c, colIdx));
		colIdx = c.getColumnIndex("CODE");
		values[1] = colIdx < 0 ? defaultValues[1] : StringConverter.GET
				.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("NAME");
		values[2] = colIdx < 0 ? defaultValues[2] : StringConverter.GET
				.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("DESCRIPTION");
		values[3] = colIdx < 0 ? defaultValues[3] : StringConverter.GET
				.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("CATEGORY");
		values[4] = colIdx < 0 ? defaultValues[4] : StringConverter.GET
				.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("FEEDS");
		values[5] = colIdx < 0 ? defaultValues[5] : StringConverter.GET
				.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("URL");
		values[6] = colIdx < 0 ? defaultValues[6] : StringConverter.GET
				.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("WEBSITE");
		values[7] = colIdx < 0 ? defaultValues[7] : StringConverter.GET
				.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("LOGO");
		values[8] = colIdx < 0 ? defaultValues[8] : StringConverter.GET
				.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("HASH");
		values[9] = colIdx < 0 ? defaultValues[9] : StringConverter.GET
				.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("POSITION");
		values[10] = colIdx < 0 ? defaultValues[10] : IntegerConverter.GET
				.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("METAKEY");
		values[11] = colIdx < 0 ? defaultValues[11] : IntegerConverter.GET
				.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("SEEK");
		values[12] = colIdx < 0 ? defaultValues[12] : IntegerConverter.GET
				.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("DISABLED");
		// DISABLED is read as an integer and turned into text through BooleanConverter, the same
		// converter bindRowValues uses to turn it back.
		values[13] = colIdx < 0 ? defaultValues[13] : BooleanConverter.GET
				.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("LASTUPDATE");
		// getLongOrNull keeps a stored NULL date apart from zero before DateConverter renders it
		// as text.
		values[14] = colIdx < 0 ? defaultValues[14] : DateConverter.GET
				.toString(getLongOrNull(c, colIdx));
		colIdx = c.getColumnIndex("CREATED");
		values[15] = colIdx < 0 ? defaultValues[15] : DateConverter.GET
				.toString(getLongOrNull(c, colIdx));
		return values;
	}

	@Override
	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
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
			insHelper.bind(11, IntegerConverter.GET.fromString(rowValues[10]));
		}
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
			insHelper.bind(14, BooleanConverter.GET.fromString(rowValues[13]));
		}
		if (rowValues[14] == null) {
			insHelper.bindNull(15);
		} else {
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
		CountryFeed obj = new CountryFeed();
		values[0] = LongConverter.GET.toString(LongConverter.GET
				.toSql(obj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET
				.toSql(obj.getCode()));
		values[2] = StringConverter.GET.toString(StringConverter.GET
				.toSql(obj.getName()));
		values[3] = StringConverter.GET.toString(StringConverter.GET
				.toSql(obj.getDescription()));
		values[4] = StringConverter.GET.toString(StringConverter.GET
				.toSql(obj.getCategory()));
		values[5] = StringConverter.GET.toString(StringConverter.GET
				.toSql(obj.getFeeds()));
		values[6] = StringConverter.GET.toString(StringConverter.GET
				.toSql(obj.getUrl()));
		values[7] = StringConverter.GET.toString(StringConverter.GET
				.toSql(obj.getWebsite()));
		values[8] = StringConverter.GET.toString(StringConverter.GET
				.toSql(obj.getLogo()));
		values[9] = StringConverter.GET.toString(StringConverter.GET
				.toSql(obj.getHash()));
		values[10] = IntegerConverter.GET.toString(IntegerConverter.GET
				.toSql(obj.getPosition()));
		values[11] = IntegerConverter.GET.toString(IntegerConverter.GET
				.toSql(obj.getMetakey()));
		values[12] = IntegerConverter.GET.toString(IntegerConverter.GET
				.toSql(obj.getSeek()));
		values[13] = BooleanConverter.GET.toString(BooleanConverter.GET
				.toSql(obj.isDisabled()));
		values[14] = DateConverter.GET.toString(DateConverter.GET
				.toSql(obj.getLastUpdate()));
		values[15] = DateConverter.GET.toString(DateConverter.GET
				.toSql(obj.getCreated()));
		return values;
	}

	@Override
	public CountryFeed newInstance(Cursor c) {
		CountryFeed obj = new CountryFeed();
		obj.setId(c.getLong(0));
		obj.setCode(c.getString(1));
		obj.setName(c.getString(2));
		obj.setDescription(c.getString(3));
		obj.setCategory(c.getString(4));
		obj.setFeeds(c.getString(5));
		obj.setUrl(c.getString(6));
		obj.setWebsite(c.getString(7));
		obj.setLogo(c.getString(8));
		obj.setHash(c.getString(9));
		obj.setPosition(c.getInt(10));
		obj.setMetakey(c.getInt(11));
		obj.setSeek(c.getInt(12));
		// Only a stored 1 marks the feed disabled; 0 or any other integer leaves it enabled.
		obj.setDisabled(c.getInt(13) == 1 ? true : false);
		// getLongOrNull passes a NULL column through as null rather than zero, and DateConverter
		// then builds the date from that value.
		obj.setLastUpdate(DateConverter.GET.fromSql(getLongOrNull(c, 14)));
		obj.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 15)));
		return obj;
	}

	@Override
	public ContentValues getEditableValues(CountryFeed obj) {
		ContentValues cv = new ContentValues();
		cv.put("_id", obj.getId());
		cv.put("CODE", obj.getCode());
		cv.put("NAME", obj.getName());
		cv.put("DESCRIPTION", obj.getDescription());
		cv.put("CATEGORY", obj.getCategory());
		cv.put("FEEDS", obj.getFeeds());
		cv.put("URL", obj.getUrl());
		cv.put("WEBSITE", obj.getWebsite());
		cv.put("LOGO", obj.getLogo());
		cv.put("HASH", obj.getHash());
		cv.put("POSITION", obj.getPosition());
		cv.put("METAKEY", obj.getMetakey());
		cv.put("SEEK", obj.getSeek());
		cv.put("DISABLED", obj.isDisabled() ? 1 : 0);
		cv.put("LASTUPDATE", DateConverter.GET.toSql(obj.getLastUpdate()));
		cv.put("CREATED", DateConverter.GET.toSql(obj.getCreated()));
		return cv;
	}

	@Override
	public Query buildFilter(Query filter, CountryFeed obj) {
		CountryFeed defaultObj = new CountryFeed();
		if (obj.getId() != defaultObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
		}
		if (obj.getCode() != defaultObj.getCode()) {
			filter = filter.eq(Columns.CODE, StringConverter.GET.toSql(obj.getCode()));
		}
		if (obj.getName() != defaultObj.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(obj.getName()));
		}
		if (obj.getDescription() != defaultObj.getDescription()) {
			filter = filter.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(obj.getDescription()));
		}
		if (obj.getCategory() != defaultObj.getCategory()) {
			filter = filter.eq(Columns.CATEGORY, StringConverter.GET.toSql(obj.getCategory()));
		}
		if (obj.getFeeds() != defaultObj.getFeeds()) {
			filter = filter.eq(Columns.FEEDS, StringConverter.GET.toSql(obj.getFeeds()));
		}
		if (obj.getUrl() != defaultObj.getUrl()) {
			filter = filter.eq(Columns.URL, StringConverter.GET.toSql(obj.getUrl()));
		}
		if (obj.getWebsite() != defaultObj.getWebsite()) {
			filter = filter.eq(Columns.WEBSITE, StringConverter.GET.toSql(obj.getWebsite()));
		}
		if (obj.getLogo() != defaultObj.getLogo()) {
			filter = filter.eq(Columns.LOGO, StringConverter.GET.toSql(obj.getLogo()));
		}
		if (obj.getHash() != defaultObj.getHash()) {
			filter = filter.eq(Columns.HASH, StringConverter.GET.toSql(obj.getHash()));
		}
		if (obj.getPosition() != defaultObj.getPosition()) {
			filter = filter.eq(Columns.POSITION, IntegerConverter.GET.toSql(obj.getPosition()));
		}
		if (obj.getMetakey() != defaultObj.getMetakey()) {
			filter = filter.eq(Columns.METAKEY, IntegerConverter.GET.toSql(obj.getMetakey()));
		}
		if (obj.getSeek() != defaultObj.getSeek()) {
			filter = filter.eq(Columns.SEEK, IntegerConverter.GET.toSql(obj.getSeek()));
		}
		// The boolean is turned into its SQL form through BooleanConverter, the same encoding used
		// for the stored column.
		if (obj.isDisabled() != defaultObj.isDisabled()) {
			filter = filter.eq(Columns.DISABLED, BooleanConverter.GET.toSql(obj.isDisabled()));
		}
		if (obj.getLastUpdate() != defaultObj.getLastUpdate()) {
			filter = filter.eq(Columns.LASTUPDATE, DateConverter.GET.toSql(obj.getLastUpdate()));
		}
		if (obj.getCreated() != defaultObj.getCreated()) {
			filter = filter.eq(Columns.CREATED, DateConverter.GET.toSql(obj.getCreated()));
		}
		return filter;
	}

}
