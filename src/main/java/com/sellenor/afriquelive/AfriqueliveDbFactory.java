/*
 * Describes a Storm database (its name, schema version and table helpers) and hands out one shared
 * FeedDatabaseHelper built from that description. getDatabaseHelper creates the helper lazily on
 * first call and returns the same object afterwards, using double-checked locking on the class.
 * The constructor is private, so the only factory instance is the one created inside
 * getDatabaseHelper. The helper reads getName, getVersion and getTableHelpers from the factory it
 * is given.
 */
package com.sellenor.afriquelive;

import android.content.Context;

import com.sellenor.afriquelive.models.dao.BadgeTable;
import com.sellenor.afriquelive.models.dao.BannedmediaTable;
import com.sellenor.afriquelive.models.dao.ChannelsTable;
import com.sellenor.afriquelive.models.dao.CommentsTable;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.sellenor.afriquelive.models.dao.FeedImagesTable;
import com.sellenor.afriquelive.models.dao.FeedPositionTable;
import com.sellenor.afriquelive.models.dao.FeedTable;
import com.sellenor.afriquelive.models.dao.MediaBundleTable;
import com.sellenor.afriquelive.models.dao.RelatedfeedsTable;
import com.sellenor.afriquelive.models.dao.StationTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class AfriqueliveDbFactory implements DatabaseFactory {

    /**
     * Creation is guarded twice: the outer null check skips locking once the helper exists, and
     * the inner check inside the lock stops two threads that both saw null from each building a
     * helper.
     */
    public static DatabaseHelper getDatabaseHelper(Context ctx) {
      if (mInstance == null) {
        synchronized (AfriqueliveDbFactory.class) {
          if (mInstance == null) {
            // The application context is passed rather than the caller's, so the shared helper
            // does not keep an activity alive.
            mInstance = new FeedDatabaseHelper(ctx.getApplicationContext(), new AfriqueliveDbFactory());
          }
        }
      }
      return mInstance;
    }

    @Override
    public String getName() {
      return "afriqueliveDb";
    }

    @Override
    public int getVersion() {
      // Schema version handed to the helper; the table set listed below is what this version
      // describes.
      return 25;
    }

    @Override
    public TableHelper[] getTableHelpers() {
      return TABLE_HELPERS;
    }

    // TableHelpers that this db uses
    private static final TableHelper[] TABLE_HELPERS = new TableHelper[] {
    	new FeedPositionTable(),
    	new CommentsTable(),
    	new BannedmediaTable(),
    	new RelatedfeedsTable(),
    	new CountryFeedTable(),
    	new FeedImagesTable(),
    	new FeedTable(),
    	new StationTable(),
    	new ChannelsTable(),
    	new MediaBundleTable(),
      new BadgeTable()
    };

    /**
     * Single shared helper, set once by getDatabaseHelper and never reset.
     */
    private static DatabaseHelper mInstance;

    // Prevent construction. Use static method instead.
    private AfriqueliveDbFactory() {
    }

}
