/*
 * Deletes old cached images when the service is started, but only while CountryActivity has no
 * live instance. purgeCache can also be called directly with any Context.
 */
package com.sellenor.afriquelive.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.sellenor.afriquelive.CountryActivity;
import com.sellenor.afriquelive.utils.Utils;

import java.io.File;

public class PurgeService extends Service {
	
	private static final String TAG = PurgeService.class.getName();

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The empty branch means the purge runs only when CountryActivity.instance is null.
		if(CountryActivity.instance != null) {

		} else {
			//Purge Cached images
			purgeCache(getApplicationContext());
		}
		
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses the data/africalive/instar folder on external storage when that storage is mounted, and
     * the app's own cache directory otherwise. A missing folder is skipped, and deletion is left
     * to Utils.deleteOldImages with 2L.
     */
    public static void purgeCache(Context cxt)
    {
    	File cacheDir = null;
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {        		
    		cacheDir = new File(Environment.getExternalStorageDirectory(), "data/africalive/instar");
    	} else {
    		cacheDir = cxt.getCacheDir();
    	}
    	
    	if(cacheDir.exists())
    		Utils.deleteOldImages(2L, cacheDir);
    }
}
