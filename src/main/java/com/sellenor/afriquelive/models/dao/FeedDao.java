/*
 * Gives storm's SQLiteDao access to Feed rows by supplying the shared database helper from
 * AfriqueliveDbFactory and a new FeedTable; the inherited methods run the queries.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.Feed;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedDao extends SQLiteDao<Feed> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueliveDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new FeedTable();
	}

	public FeedDao(Context ctx) {
		super(ctx);
	}
}
