package com.sellenor.afriquelive;

import android.content.Context;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.api.DatabaseFactory;

/**
 * Storm helper for the database described by AfriqueliveDbFactory. The tables hold data fetched
 * from the server, and no table supplies upgrade SQL (every upgradeSql returns null), so a version
 * change drops and recreates all tables, as Settings already does after a SQLite error.
 */
public class FeedDatabaseHelper extends DatabaseHelper {

    public FeedDatabaseHelper(Context ctx, DatabaseFactory dbFactory) {
        super(ctx, dbFactory);
    }

    @Override
    public UpgradeStrategy getUpgradeStrategy() {
        // Every stored row is lost on a version change; a table whose rows must outlive an upgrade
        // needs upgrade SQL and another strategy.
        return UpgradeStrategy.DROP_CREATE;
    }
}
