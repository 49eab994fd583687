/*
 * Gives the storm SQLiteDao base its Channels persistence parts: the database helper from
 * AfriqueliveDbFactory and a ChannelsTable that maps fields to columns.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.Channels;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class ChannelsDao extends SQLiteDao<Channels> {

    public ChannelsDao(Context ctx) {
        super(ctx);
    }

    @Override
    public DatabaseHelper getDbHelper(Context ctx) {
        return AfriqueliveDbFactory.getDatabaseHelper(ctx);
    }

    @Override
    public TableHelper getTableHelper() {
        // A new ChannelsTable is built on every call.
        return new ChannelsTable();
    }
}
