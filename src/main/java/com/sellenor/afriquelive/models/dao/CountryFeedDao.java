/*
 * Gives storm's SQLiteDao access to CountryFeed rows by supplying the database helper from
 * AfriqueliveDbFactory and a new CountryFeedTable; the inherited SQLiteDao methods run the actual
 * queries.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.CountryFeed;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class CountryFeedDao extends SQLiteDao<CountryFeed> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return AfriqueliveDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new CountryFeedTable();
	}

	public CountryFeedDao(Context ctx) {
		super(ctx);
	}
}
