/*
 * Connects Station objects to storm's SQLiteDao the same way: it uses the factory's database
 * helper for the context and returns a new StationTable from each getTableHelper call. The
 * constructor passes the context to SQLiteDao.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.Station;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class StationDao extends SQLiteDao<Station> {

    @Override
    public DatabaseHelper getDbHelper(Context ctx) {
        return AfriqueliveDbFactory.getDatabaseHelper(ctx);
    }
    
    @Override
    public TableHelper getTableHelper() {
        return new StationTable();
    }
    
    public StationDao(Context ctx) {
        super(ctx);
    }
}
