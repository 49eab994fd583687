/*
 * Connects Relatedfeeds objects to storm's SQLiteDao. Storage goes through the database helper
 * that AfriqueliveDbFactory returns for the context, and every getTableHelper call builds a new
 * RelatedfeedsTable that describes the table.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.Relatedfeeds;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class RelatedfeedsDao extends SQLiteDao<Relatedfeeds> {

    @Override
    public DatabaseHelper getDbHelper(Context ctx) {
        return AfriqueliveDbFactory.getDatabaseHelper(ctx);
    }
    
    @Override
    public TableHelper getTableHelper() {
        return new RelatedfeedsTable();
    }
    
    public RelatedfeedsDao(Context ctx) {
        super(ctx);
    }
}
