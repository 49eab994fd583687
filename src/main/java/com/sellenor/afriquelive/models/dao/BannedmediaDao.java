/*
 * Gives the storm SQLiteDao base its Bannedmedia persistence parts: the database helper from
 * AfriqueliveDbFactory and a BannedmediaTable that maps fields to columns.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.Bannedmedia;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class BannedmediaDao extends SQLiteDao<Bannedmedia> {

    public BannedmediaDao(Context ctx) {
        super(ctx);
    }

    @Override
    public DatabaseHelper getDbHelper(Context ctx) {
        return AfriqueliveDbFactory.getDatabaseHelper(ctx);
    }

    @Override
    public TableHelper getTableHelper() {
        // A new BannedmediaTable is built on every call.
        return new BannedmediaTable();
    }
}
