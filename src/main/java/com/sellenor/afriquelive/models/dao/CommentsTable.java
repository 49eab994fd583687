/*
 * Maps Comments objects to and from the SQLite table "Comments", which has the columns _id, TITLE
 * and COUNT, for the storm library's TableHelper. The same column order appears in several places:
 * the Columns enum, the CREATE statement, the array slots in getRowValues and getDefaultValues,
 * the 1-based bind positions in bindRowValues and the cursor indices in newInstance. Adding or
 * moving a column therefore means changing every one of them together. getRowValues and
 * bindRowValues carry a row as strings, and the storm type converters go between Java values and
 * that text form.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sellenor.afriquelive.models.Comments;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class CommentsTable extends TableHelper<Comments> {

	/**
	 * Declaration order is the column order relied on by index below; asc and desc produce ORDER
	 * BY fragments such as "COUNT DESC".
	 */
	public enum Columns implements Column {
		_id, TITLE, COUNT
		;
		public String asc() { return name() + " ASC"; }
		public String desc() { return name() + " DESC"; }
	}

	@Override
	public String getTableName() {
		return "Comments";
	}

	@Override
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public long getId(Comments obj) {
		return obj.getId();
	}

	@Override
	public void setId(Comments obj, long id) {
		obj.setId(id);
	}

	@Override
	public Column getIdCol() {
		return Columns._id;
	}

	@Override
	public String createSql() {
		// COUNT is NOT NULL, so every insert must supply it, while TITLE may be left NULL.
		return "CREATE TABLE IF NOT EXISTS Comments(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,TITLE TEXT,COUNT INTEGER NOT NULL)";
	}

	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS Comments";
	}

	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	@Override
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defaultValues = getDefaultValues();
		int colIdx = c.getColumnIndex("_id");
		values[0] = colIdx < 0 ? defaultValues[0] : LongConverter.GET
				.toString(getLongOrNull(c, colIdx));
		colIdx = c.getColumnIndex("TITLE");
		values[1] = colIdx < 0 ? defaultValues[1] : StringConverter.GET
				.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("COUNT");
		values[2] = colIdx < 0 ? defaultValues[2] : LongConverter.GET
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
			insHelper.bind(3, LongConverter.GET.fromString(rowValues[2]));
		}
	}

	@Override
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		Comments obj = new Comments();
		values[0] = LongConverter.GET.toString(LongConverter.GET
				.toSql(obj.getId()));
		values[1] = StringConverter.GET.toString(StringConverter.GET
				.toSql(obj.getTitle()));
		values[2] = LongConverter.GET.toString(LongConverter.GET
				.toSql(obj.getCount()));
		return values;
	}

	@Override
	public Comments newInstance(Cursor c) {
		Comments obj = new Comments();
		obj.setId(c.getLong(0));
		obj.setTitle(c.getString(1));
		obj.setCount(c.getLong(2));
		return obj;
	}

	@Override
	public ContentValues getEditableValues(Comments obj) {
		ContentValues cv = new ContentValues();
		cv.put("_id", obj.getId());
		cv.put("TITLE", obj.getTitle());
		cv.put("COUNT", obj.getCount());
		return cv;
	}

	@Override
	public Query buildFilter(Query filter, Comments obj) {
		Comments defaultObj = new Comments();
		if (obj.getId() != defaultObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
		}
		if (obj.getTitle() != defaultObj.getTitle()) {
			filter = filter.eq(Columns.TITLE, StringConverter.GET.toSql(obj.getTitle()));
		}
		if (obj.getCount() != defaultObj.getCount()) {
			filter = filter.eq(Columns.COUNT, LongConverter.GET.toSql(obj.getCount()));
		}
		return filter;
	}

}
