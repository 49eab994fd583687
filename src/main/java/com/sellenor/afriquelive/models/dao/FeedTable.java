/*
 * Maps Feed objects to and from rows of the SQLite table Feed by subclassing the Storm
 * TableHelper. createSql defines the 24 columns, and the Columns enum lists the same columns in
 * the same order. Every positional method relies on that shared order: getRowValues,
 * getDefaultValues and the enum use indexes 0 to 23, bindRowValues uses 1 to 24, and newInstance
 * reads cursor positions 0 to 23. getRowValues and bindRowValues pass rows as arrays of strings,
 * while newInstance and getEditableValues convert whole Feed objects. buildFilter turns the fields
 * of a Feed that differ from a fresh Feed into equality conditions on a query.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Feed;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * Table helper for Feed; adding, removing or reordering a column means changing createSql, Columns
 * and every index-based method together.
 */
public class FeedTable extends TableHelper<Feed> {

	@Override
	public String getTableName() {
		return "Feed";
	}

	@Override
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public long getId(Feed obj) {
		return obj.getId();
	}

	@Override
	public void setId(Feed obj, long id) {
		obj.setId(id);
	}

	@Override
	public Column getIdCol() {
		return Columns._id;
	}

	@Override
	public String createSql() {
		return "CREATE TABLE IF NOT EXISTS Feed(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
		+ "CODE TEXT,"
		+ "CATEGORY TEXT,"
		+ "NAME TEXT,"
		+ "ARTICLES TEXT,"
		+ "ENCODING TEXT,"
		+ "MAINTITLE TEXT,"
		+ "TITLE TEXT,"
		+ "SUBTITLE TEXT,"
		+ "DESCRIPTION TEXT,"
		+ "DESCRIPTION_SHORT TEXT,"
		+ "PUBDATE TEXT,"
		+ "TIMESTAMP TEXT,"
		+ "LINK TEXT,"
		+ "FAVICON TEXT,"
		+ "IMAGE TEXT,"
		+ "MEDIA TEXT,"
		+ "SPONSORISED INTEGER NOT NULL,"
		+ "ALERT INTEGER NOT NULL,"
		+ "SEEK INTEGER NOT NULL,"
		+ "CREATED INTEGER,"
		+ "SEEN INTEGER,"
		+ "READED INTEGER NOT NULL,"
		+ "SAVED INTEGER NOT NULL"
		+ ")";
	}

	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS Feed";
	}
	
	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	@Override
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		// Computed once up front, since any of the 24 columns may need a fallback.
		String[] defaultValues = getDefaultValues();
		int colIdx;
		colIdx = c.getColumnIndex("_id");
		// The getXOrNull helpers keep an SQL null as null before conversion to a string, so a null
		// cell and an absent column can give different results.
		values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
		colIdx = c.getColumnIndex("CODE");
		values[1] = colIdx < 0 ? defaultValues[1] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("CATEGORY");
		values[2] = colIdx < 0 ? defaultValues[2] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("NAME");
		values[3] = colIdx < 0 ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("ARTICLES");
		values[4] = colIdx < 0 ? defaultValues[4] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("ENCODING");
		values[5] = colIdx < 0 ? defaultValues[5] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("MAINTITLE");
		values[6] = colIdx < 0 ? defaultValues[6] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("TITLE");
		values[7] = colIdx < 0 ? defaultValues[7] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("SUBTITLE");
		values[8] = colIdx < 0 ? defaultValues[8] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("DESCRIPTION");
		values[9] = colIdx < 0 ? defaultValues[9] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("DESCRIPTION_SHORT");
		values[10] = colIdx < 0 ? defaultValues[10] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("PUBDATE");
		values[11] = colIdx < 0 ? defaultValues[11] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("TIMESTAMP");
		values[12] = colIdx < 0 ? defaultValues[12] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("LINK");
		values[13] = colIdx < 0 ? defaultValues[13] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("FAVICON");
		values[14] = colIdx < 0 ? defaultValues[14] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("IMAGE");
		values[15] = colIdx < 0 ? defaultValues[15] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("MEDIA");
		values[16] = colIdx < 0 ? defaultValues[16] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("SPONSORISED");
		values[17] = colIdx < 0 ? defaultValues[17] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("ALERT");
		values[18] = colIdx < 0 ? defaultValues[18] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("SEEK");
		values[19] = colIdx < 0 ? defaultValues[19] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("CREATED");
		// CREATED and SEEN hold dates as long integers, so they are read as longs and converted to
		// strings by DateConverter.
		values[20] = colIdx < 0 ? defaultValues[20] : DateConverter.GET.toString(getLongOrNull(c, colIdx));
		colIdx = c.getColumnIndex("SEEN");
		values[21] = colIdx < 0 ? defaultValues[21] : DateConverter.GET.toString(getLongOrNull(c, colIdx));
		colIdx = c.getColumnIndex("READED");
		// READED and SAVED are stored as integers and turned into boolean strings by
		// BooleanConverter.
		values[22] = colIdx < 0 ? defaultValues[22] : BooleanConverter.GET.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("SAVED");
		values[23] = colIdx < 0 ? defaultValues[23] : BooleanConverter.GET.toString(getIntOrNull(c, colIdx));
		return values;
	}

	@Override
	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
		// A null entry is bound as SQL null instead of being passed to a converter. For _id this
		// leaves the value for SQLite to assign under AUTOINCREMENT.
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
		if (rowValues[11] == null) {
			insHelper.bindNull(12);
		} else {
			insHelper.bind(12, StringConverter.GET.fromString(rowValues[11]));
		}
		if (rowValues[12] == null) {
			insHelper.bindNull(13);
		} else {
			insHelper.bind(13, StringConverter.GET.fromString(rowValues[12]));
		}
		if (rowValues[13] == null) {
			insHelper.bindNull(14);
		} else {
			insHelper.bind(14, StringConverter.GET.fromString(rowValues[13]));
		}
		if (rowValues[14] == null) {
			insHelper.bindNull(15);
		} else {
			insHelper.bind(15, StringConverter.GET.fromString(rowValues[14]));
		}
		if (rowValues[15] == null) {
			insHelper.bindNull(16);
		} else {
			insHelper.bind(16, StringConverter.GET.fromString(rowValues[15]));
		}
		if (rowValues[16] == null) {
			insHelper.bindNull(17);
		} else {
			insHelper.bind(17, StringConverter.GET.fromString(rowValues[16]));
		}
		if (rowValues[17] == null) {
			insHelper.bindNull(18);
		} else {
			insHelper.bind(18, IntegerConverter.GET.fromString(rowValues[17]));
		}
		if (rowValues[18] == null) {
			insHelper.bindNull(19);
		} else {
			insHelper.bind(19, IntegerConverter.GET.fromString(rowValues[18]));
		}
		if (rowValues[19] == null) {
			insHelper.bindNull(20);
		} else {
			insHelper.bind(20, IntegerConverter.GET.fromString(rowValues[19]));
		}
		if (rowValues[20] == null) {
			insHelper.bindNull(21);
		} else {
			insHelper.bind(21, DateConverter.GET.fromString(rowValues[20]));
		}
		if (rowValues[21] == null) {
			insHelper.bindNull(22);
		} else {
			insHelper.bind(22, DateConverter.GET.fromString(rowValues[21]));
		}
		// The boolean columns are parsed back from their strings through BooleanConverter before
		// binding, mirroring the conversion in getRowValues.
		if (rowValues[22] == null) {
			insHelper.bindNull(23);
		} else {
			insHelper.bind(23, BooleanConverter.GET.fromString(rowValues[22]));
		}
		if (rowValues[23] == null) {
			insHelper.bindNull(24);
		} else {
			insHelper.bind(24, BooleanConverter.GET.fromString(rowValues[23]));
		}
	}
	
	@Override
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		// Whatever defaults the Feed constructor sets become the fallback values here and the
		// baseline that buildFilter compares against.
		Feed defaultObj = new Feed();
		values[0] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCode()));
		values[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCategory()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
		values[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getArticles()));
		values[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getEncoding()));
		values[6] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getMaintitle()));
		values[7] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getTitle()));
		values[8] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getSubtitle()));
		values[9] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getDescription()));
		values[10] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getDescription_short()));
		values[11] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getPubdate()));
		values[12] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getTimestamp()));
		values[13] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getLink()));
		values[14] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getFavicon()));
		values[15] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getImage()));
		values[16] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getMedia()));
		values[17] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getSponsorised()));
		values[18] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getAlert()));
		values[19] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getSeek()));
		values[20] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultObj.getCreated()));
		values[21] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultObj.getSeen()));
		values[22] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isReaded()));
		values[23] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isSaved()));
		return values;
	}

	@Override
	public Feed newInstance(Cursor c) {
		Feed obj = new Feed();
		// getLong, getString and getInt are used directly for most columns, with no null check in
		// this method.
		obj.setId(c.getLong(0));
		obj.setCode(c.getString(1));
		obj.setCategory(c.getString(2));
		obj.setName(c.getString(3));
		obj.setArticles(c.getString(4));
		obj.setEncoding(c.getString(5));
		obj.setMaintitle(c.getString(6));
		obj.setTitle(c.getString(7));
		obj.setSubtitle(c.getString(8));
		obj.setDescription(c.getString(9));
		obj.setDescription_short(c.getString(10));
		obj.setPubdate(c.getString(11));
		obj.setTimestamp(c.getString(12));
		obj.setLink(c.getString(13));
		obj.setFavicon(c.getString(14));
		obj.setImage(c.getString(15));
		obj.setMedia(c.getString(16));
		obj.setSponsorised(c.getInt(17));
		obj.setAlert(c.getInt(18));
		obj.setSeek(c.getInt(19));
		// The two date columns are nullable, so they are read through getLongOrNull and converted
		// with DateConverter.fromSql rather than with getLong.
		obj.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 20)));
		obj.setSeen(DateConverter.GET.fromSql(getLongOrNull(c, 21)));
		// Only a stored 1 counts as true; 0 and any other integer give false. This matches
		// getEditableValues, which writes 1 or 0.
		obj.setReaded(c.getInt(22) == 1);
		obj.setSaved(c.getInt(23) == 1);
		return obj;
	}

	@Override
	public ContentValues getEditableValues(Feed obj) {
		ContentValues cv = new ContentValues();
		cv.put("_id", obj.getId());
		cv.put("CODE", obj.getCode());
		cv.put("CATEGORY", obj.getCategory());
		cv.put("NAME", obj.getName());
		cv.put("ARTICLES", obj.getArticles());
		cv.put("ENCODING", obj.getEncoding());
		cv.put("MAINTITLE", obj.getMaintitle());
		cv.put("TITLE", obj.getTitle());
		cv.put("SUBTITLE", obj.getSubtitle());
		cv.put("DESCRIPTION", obj.getDescription());
		cv.put("DESCRIPTION_SHORT", obj.getDescription_short());
		cv.put("PUBDATE", obj.getPubdate());
		cv.put("TIMESTAMP", obj.getTimestamp());
		cv.put("LINK", obj.getLink());
		cv.put("FAVICON", obj.getFavicon());
		cv.put("IMAGE", obj.getImage());
		cv.put("MEDIA", obj.getMedia());
		cv.put("SPONSORISED", obj.getSponsorised());
		cv.put("ALERT", obj.getAlert());
		cv.put("SEEK", obj.getSeek());
		// Dates go through DateConverter.toSql so that they match the long form that newInstance
		// reads back.
		cv.put("CREATED", DateConverter.GET.toSql(obj.getCreated()));
		cv.put("SEEN", DateConverter.GET.toSql(obj.getSeen()));
		// Booleans are written as 1 or 0 because the table stores them in INTEGER columns.
		cv.put("READED", obj.isReaded() ? 1 : 0);
		cv.put("SAVED", obj.isSaved() ? 1 : 0);
		return cv;
	}

	@Override
	public Query buildFilter(Query filter, Feed obj) {
		Feed defaultObj = new Feed();
		// With a default id, no _id condition is added, so an unsaved example object does not
		// restrict the id.
		if (obj.getId() != defaultObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
		}
		// For String fields, != compares object references. A field is included whenever its
		// reference differs from the default object's reference, not whenever its text differs.
		if (obj.getCode() != defaultObj.getCode()) {
			filter = filter.eq(Columns.CODE, StringConverter.GET.toSql(obj.getCode()));
		}
		if (obj.getCategory() != defaultObj.getCategory()) {
			filter = filter.eq(Columns.CATEGORY, StringConverter.GET.toSql(obj.getCategory()));
		}
		if (obj.getName() != defaultObj.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(obj.getName()));
		}
		if (obj.getArticles() != defaultObj.getArticles()) {
			filter = filter.eq(Columns.ARTICLES, StringConverter.GET.toSql(obj.getArticles()));
		}
		if (obj.getEncoding() != defaultObj.getEncoding()) {
			filter = filter.eq(Columns.ENCODING, StringConverter.GET.toSql(obj.getEncoding()));
		}
		if (obj.getMaintitle() != defaultObj.getMaintitle()) {
			filter = filter.eq(Columns.MAINTITLE, StringConverter.GET.toSql(obj.getMaintitle()));
		}
		if (obj.getTitle() != defaultObj.getTitle()) {
			filter = filter.eq(Columns.TITLE, StringConverter.GET.toSql(obj.getTitle()));
		}
		if (obj.getSubtitle() != defaultObj.getSubtitle()) {
			filter = filter.eq(Columns.SUBTITLE, StringConverter.GET.toSql(obj.getSubtitle()));
		}
		if (obj.getDescription() != defaultObj.getDescription()) {
			filter = filter.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(obj.getDescription()));
		}
		if (obj.getDescription_short() != defaultObj.getDescription_short()) {
			filter = filter.eq(Columns.DESCRIPTION_SHORT, StringConverter.GET.toSql(obj.getDescription_short()));
		}
		if (obj.getPubdate() != defaultObj.getPubdate()) {
			filter = filter.eq(Columns.PUBDATE, StringConverter.GET.toSql(obj.getPubdate()));
		}
		if (obj.getTimestamp() != defaultObj.getTimestamp()) {
			filter = filter.eq(Columns.TIMESTAMP, StringConverter.GET.toSql(obj.getTimestamp()));
		}
		if (obj.getLink() != defaultObj.getLink()) {
			filter = filter.eq(Columns.LINK, StringConverter.GET.toSql(obj.getLink()));
		}
		if (obj.getFavicon() != defaultObj.getFavicon()) {
			filter = filter.eq(Columns.FAVICON, StringConverter.GET.toSql(obj.getFavicon()));
		}
		if (obj.getImage() != defaultObj.getImage()) {
			filter = filter.eq(Columns.IMAGE, StringConverter.GET.toSql(obj.getImage()));
		}
		if (obj.getMedia() != defaultObj.getMedia()) {
			filter = filter.eq(Columns.MEDIA, StringConverter.GET.toSql(obj.getMedia()));
		}
		if (obj.getSponsorised() != defaultObj.getSponsorised()) {
			filter = filter.eq(Columns.SPONSORISED, IntegerConverter.GET.toSql(obj.getSponsorised()));
		}
		if (obj.getAlert() != defaultObj.getAlert()) {
			filter = filter.eq(Columns.ALERT, IntegerConverter.GET.toSql(obj.getAlert()));
		}
		if (obj.getSeek() != defaultObj.getSeek()) {
			filter = filter.eq(Columns.SEEK, IntegerConverter.GET.toSql(obj.getSeek()));
		}
		// Date fields are compared by reference in the same way and converted with
		// DateConverter.toSql for the query.
		if (obj.getCreated() != defaultObj.getCreated()) {
			filter = filter.eq(Columns.CREATED, DateConverter.GET.toSql(obj.getCreated()));
		}
		if (obj.getSeen() != defaultObj.getSeen()) {
			filter = filter.eq(Columns.SEEN, DateConverter.GET.toSql(obj.getSeen()));
		}
		// Boolean fields are compared by value, so READED and SAVED are included only when they
		// differ from the Feed constructor's defaults.
		if (obj.isReaded() != defaultObj.isReaded()) {
			filter = filter.eq(Columns.READED, BooleanConverter.GET.toSql(obj.isReaded()));
		}
		if (obj.isSaved() != defaultObj.isSaved()) {
			filter = filter.eq(Columns.SAVED, BooleanConverter.GET.toSql(obj.isSaved()));
		}
		return filter;
	}

	/**
	 * The constant order defines column indexes, so it must stay aligned with createSql and the
	 * positional methods above. Each name() is also the exact SQL column name, which lets asc and
	 * desc build ORDER BY terms.
	 */
	public enum Columns implements Column {
		_id, CODE, CATEGORY, NAME, ARTICLES, ENCODING, MAINTITLE, TITLE, SUBTITLE, DESCRIPTION, DESCRIPTION_SHORT, PUBDATE, TIMESTAMP, LINK, FAVICON, IMAGE, MEDIA, SPONSORISED, ALERT, SEEK, CREATED, SEEN, READED, SAVED;
		/**
		 * For example, Columns.PUBDATE.desc() yields "PUBDATE DESC".
		 */
		public String asc() { return name() + " ASC"; }
		public String desc() { return name() + " DESC"; }
	}
}
