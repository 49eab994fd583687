/*
 * Bound service whose static instance, set in onCreate and cleared in onDestroy, lets callers
 * reach updateCountryStation. That method stores a country's station list through MyStationDao on
 * a new thread. It numbers each station from a shared counter, and if any station was new it sends
 * message 603 with the country code to FragmentsController.
 */
package com.sellenor.afriquelive.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateService extends Service {
	private static final String LOG_TAG = UpdateService.class.getName();

	private static UpdateService _singleton = null;

	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		_singleton = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
	}

	/**
	 * returns the instance of the UpdateService
	 *
	 * @return the running instance, or null
	 */
	public static UpdateService getInstance() {
		return _singleton;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }
    
    

    /*==================================================================
     * 		Background Update THREAD
     *================================================================*/

	@Override
	public void onDestroy() {
		_singleton = null;
	}

	/**
	 * Perform tasks in background
	 * 
	 * @param country country code sent with the update message
	 */
	public void updateCountryStation(final String country, final List<HashMap<String,String>> stations,
			final int count, final AtomicInteger index)
	{
		// The DAO is made on the calling thread and then used only inside the worker thread.
		final MyStationDao mSationDao = new MyStationDao(this);
		
		Thread t = new Thread(){
			public void run(){
			long ret = 0;
			List<String> remoteList = new ArrayList<String>();
			
			if(stations == null || stations.isEmpty()) return;

			// Iterating a synchronizedList requires holding its lock, hence the synchronized block
			// around the loop.
			List<HashMap<String,String>> sub_stations = Collections.synchronizedList(stations);
			if( sub_stations !=null ) {
				synchronized (sub_stations) {
					for (HashMap<String,String> station : sub_stations) {
						String name = station.get("name");

						remoteList.add(name);
						// Every station gets a position from the shared counter, new or not. With
						// index at 5 and three stations, positions 5, 6 and 7 are written and
						// index ends at 8.
						station.put("position", ""+(index.getAndIncrement()));
						/* INSERT New Station Into Table */
						if (mSationDao.addIfNew(station) > -1) {
							// ret counts the stations addIfNew accepted, meaning a result of zero
							// or more.
							ret += 1;
						}
					}

					// notify the controller about the added stations
					if (ret > 0) {
						// The controller is told only when at least one station was added, and
						// only if it is running.
						Bundle payload = new Bundle();
						payload.putString("CODE", country);
						if (FragmentsController.getInstance() != null) {
							FragmentsController.getInstance().sendMessage(603, payload);
						}
					}
				}
			}
			}
		};

		t.start();
	}
}
