/*
 * Gives storm's SQLiteDao access to FeedImages rows by supplying the database helper from
 * AfriqueliveDbFactory and a new FeedImagesTable; the inherited SQLiteDao methods carry out the
 * queries.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.FeedImages;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedImagesDao extends SQLiteDao<FeedImages> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueliveDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new FeedImagesTable();
	}

	public FeedImagesDao(Context ctx) {
		super(ctx);
	}
}
