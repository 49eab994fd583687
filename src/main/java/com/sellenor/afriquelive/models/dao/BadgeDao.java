/*
 * Gives the storm SQLiteDao base its Badge persistence parts: the database helper from
 * AfriqueliveDbFactory and a BadgeTable that maps Badge fields to table columns.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.Context;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.Badge;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class BadgeDao extends SQLiteDao<Badge> {

    public BadgeDao(Context ctx) {
        super(ctx);
    }

    @Override
    public DatabaseHelper getDbHelper(Context ctx) {
        return AfriqueliveDbFactory.getDatabaseHelper(ctx);
    }

    @Override
    public TableHelper getTableHelper() {
        // A new BadgeTable is built on every call.
        return new BadgeTable();
    }
}
