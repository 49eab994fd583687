/*
 * Supplies the Storm SQLiteDao base with the app's database helper from AfriqueliveDbFactory and a
 * new FeedPositionTable, which does the FeedPosition column mapping.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.FeedPosition;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedPositionDao extends SQLiteDao<FeedPosition> {

    @Override
    public DatabaseHelper getDbHelper(Context ctx) {
        return AfriqueliveDbFactory.getDatabaseHelper(ctx);
    }

    @Override
    public TableHelper getTableHelper() {
        return new FeedPositionTable();
    }

    public FeedPositionDao(Context ctx) {
        super(ctx);
    }
}
