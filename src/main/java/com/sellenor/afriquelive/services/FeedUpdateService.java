/*
 * Runs in the background to refresh a country's news feeds, load its radio and TV station lists,
 * and report read articles and topics to a server. onCreate builds one worker thread per job kind
 * but starts none. Callers hand work to queueFeed, queueStationCode, queueReadFeed and queueTopic.
 * Each of these adds to a LinkedList under that list's monitor, calls notifyAll and starts its
 * thread on first use. Feeds of one category alternate between an "even" and an "odd" queue, each
 * with its own reader thread; when both are drained the progress bar is hidden and the image
 * seeker starts. initService, run from onStartCommand, must fill mSettings, mFeedManager and the
 * DAOs before queued work runs.
 */
package com.sellenor.afriquelive.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyChannelsDao;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.RadioFragment;
import com.sellenor.afriquelive.models.Channels;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.dao.FeedDao;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.FeedArrayList;
import com.sellenor.afriquelive.utils.MutableInt;
import com.sellenor.afriquelive.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * onCreate publishes the running instance in the static mInstance. The static StationCache and
 * TVCache hold per-country lists that outlive any single update.
 */
public class FeedUpdateService extends Service {
	FeedManager mFeedManager;
	MyChannelsDao channelDao;
	MyStationDao stationDao ;
	/**
	 * Counts SingleFeedReaderAsync tasks still running. launchFeedLecture increments it for each
	 * task it starts and each onPostExecute decrements it, so the task that brings it to zero
	 * knows it finished last.
	 */
	AtomicInteger channelCount;

	/**
	 * Collects new articles from whitelisted categories, one per reader task at most, for the last
	 * finishing reader to choose from.
	 */
	ArrayList<HashMap<String, String>> notifSelection;

	private static final String TAG = FeedUpdateService.class.getName();

	static FeedUpdateService mInstance = null;

	/**
	 * Recreates both caches when onDestroy has nulled them. Returns null until onCreate has run.
	 */
	public static FeedUpdateService getInstance() {
		if (StationCache == null)
			StationCache = new HashMap<String, List<HashMap<String, String>>>();
		if (TVCache == null)
			TVCache = new HashMap<String, List<HashMap<String, String>>>();
		return mInstance;
	}

	// Reference to settings
	Settings mSettings = null;
	String mCode = null;
	String mCountryName = null;

	/**
	 * Static cache to save stations for each selected country
	 */
	public static HashMap<String, List<HashMap<String, String>>> StationCache = null;
	/**
	 * Keyed by country code. The stored list is the same object assigned to mTVs (or mRadios for
	 * StationCache), so clearing that field's list also empties the cached entry.
	 */
	public static HashMap<String, List<HashMap<String, String>>> TVCache = null;


	boolean notificationSend = false;

	/**
	 * Last radio list shown, often the very list stored in StationCache for the current code.
	 */
	List<HashMap<String, String>> mRadios = new LinkedList<HashMap<String, String>>();
	List<HashMap<String, String>> mTVs = new LinkedList<HashMap<String, String>>();
	/**
	 * Page size passed to stationDao.updateFromServer for both radios and TVs.
	 */
	int itemsPerPage = 20;

	Context myContext;

	FeedReader mFeedReader = null;

	/**
	 * Called on every start command, so each start replaces the readers, DAOs, channelCount and
	 * notifSelection and empties both caches. The selected code and country name are read once
	 * here and are not refreshed later.
	 */
	public void initService(Context ctxt) {
		myContext = ctxt;
		mSettings = Settings.getInstance(myContext);
		mFeedReader = new FeedReader(myContext);
		mFeedManager = new FeedManager(myContext);
		channelDao = new MyChannelsDao(myContext);
		stationDao = new MyStationDao(myContext);
		channelCount = new AtomicInteger(0);
		mCode = mSettings.getLastSelectedCode();
		mCountryName = mSettings.getLastSelectedCountryName();
		notifSelection = new ArrayList<HashMap<String, String>>();

		StationCache = new HashMap<String, List<HashMap<String, String>>>();
		TVCache = new HashMap<String, List<HashMap<String, String>>>();
	}

	public class MyBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mInstance = this;

		// The threads are only constructed here. Each is started lazily by the queue method that
		// first hands it work, which checks for Thread.State.NEW.
		feedReaderThread = new FeedReaderThread(feedsQueue, "1");
		stationsReaderThread = new StationsThread(stationQueue);
		this.mReadFeedNotifyThread = new ReadFeedNotifyThread(mReadFeedsQueue);
		this.mTopicNotifyThread = new TopicNotifyThread(mTopicQueue);
		this.mImageSeekerThread = new ImageSeekerThread();
		// The related-article linking runs beside this service, which hands it work after updates.
		startService(new Intent(this, FeedProcessingService.class));

		// EventBus rejects registering an object that has no @Subscribe method, so processEvent
		// must stay even though it is empty.
		EventBus.getDefault().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void processEvent(Messages event) {
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Interrupting ends blocked wait and sleep calls, and each thread's catch block then
		// leaves its loop. The image seeker is flagged finished and resumed first so that a doWait
		// on its pause lock also returns.
		feedReaderThread.interrupt();
		stationsReaderThread.interrupt();
		mReadFeedNotifyThread.interrupt();
		mTopicNotifyThread.interrupt();
		mImageSeekerThread.mFinished = true;
		mImageSeekerThread.onResume();
		mImageSeekerThread.interrupt();
		// Also stops the per-category reader threads created by getReaderFeed.
		for (FeedReaderThread t : mFeedReaderTheadMap.values()) {
			t.interrupt();
		}
		// Clear static objects
		StationCache.clear();
		// Nulling the caches makes getInstance rebuild them on its next call.
		StationCache = null;
		TVCache.clear();
		TVCache = null;
		super.onDestroy();
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.initService(this);
		// START_STICKY asks the system to recreate the service after a kill, which runs
		// onStartCommand and initService again.
		return START_STICKY;
	}


	/**
	 * Wraps the id and bundle in a Messages event for EventBus subscribers. The id is stored both
	 * in the event and under "MSG_ID" in the bundle.
	 */
	public void postEvent(int msg_id, Bundle b) {
		b.putInt("MSG_ID", msg_id);
		b.putBundle("PAYLOAD", b);
		EventBus.getDefault().post(new Messages(msg_id, b));
	}
	public void postEvent(int msg_id) {
		Bundle b = new Bundle();
		b.putInt("MSG_ID", msg_id);
		b.putBundle("PAYLOAD", b);
		EventBus.getDefault().post(new Messages(msg_id, b));
	}


	/**
	 * Once set, launchFeedLecture and readers not yet started return at once, and a finishing
	 * reader shows no notification. Only doUpdate clears it.
	 */
	AtomicBoolean mSkipNotification = new AtomicBoolean(false);

	public void skipNotification(){
		mSkipNotification.set(true);
	}

	/**
	 * Does nothing unless news notifications are enabled, and clears any earlier skip request
	 * before reading.
	 */
	public void doUpdate(String code) {
		// Check if news notification is activated
		if (Settings.getInstance(this).isNewsNotificationActive()) {
			mSkipNotification.set(false);
			launchFeedLecture(code);
		} // if
	}

	/**
	 * Read feeds for selected country
	 *
	 * @param code
	 *            The country code to start feed's reading
	 * @return the number of feeds found for the country
	 */
	@SuppressLint("NewApi")
	public int launchFeedLecture(String code) {
		// Returns the number of configured news channels, not the number of readers started.
		// Example: 5 channels of which 2 are due returns 5 and raises channelCount by 2.
		int ret = 0;

		if(mSkipNotification.get()) {
			return ret;
		}

		Log.d(TAG, "launchFeedLecture service");
		// A null or empty code, or a call before initService has set mSettings, yields 0 with
		// nothing started.
		if (code == null || code.equals("") || mSettings == null) {
			return ret;
		}

			/**
			 * Start downloading country feeds
			 */

			ArrayList<HashMap<String, Object>> mFeedList = mSettings
					.getFeedChannels(code, "news");

			// If no feed returned, exit
			if (mFeedList == null) {
				return ret;
			} else {
				ret = mFeedList.size();
			}

			if (!mFeedList.isEmpty()) {
				for (HashMap<String, Object> entry : mFeedList) {
					String url = (String) entry.get("url");
					String name = (String) entry.get("name");
					// Categories are lowercased, so Config.NOTIF_FEED_WHITELIST is checked against
					// the lowercase form. An entry without a category throws here.
					String cat = ((String) entry.get("category"))
							.toLowerCase();
					String hash = (String) entry.get("hash");
					Date lastUpdate = (Date)entry.get("lastUpdate");
					// Unboxing requires every entry to carry a "seek" value.
					int seek= (Integer)(entry.get("seek"));
					// Only launch reader if update interval has elapsed
					if (Utils.shouldUpdateChannel(lastUpdate)) {
						SingleFeedReaderAsync feedReader = new SingleFeedReaderAsync(
								code, cat, url, name, hash,seek);
						// On Honeycomb and later the thread-pool executor lets readers for several
						// channels run in parallel; earlier versions use plain execute.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							feedReader
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							feedReader.execute();
						}
						channelCount.incrementAndGet();
					} // if


				}// for
			} // if


		return ret;
	}

	/**
	 * Posts MSG_ID 503 with the category over EventBus, but only while the main handler exists.
	 */
	void reloadArticles(String cat) {
		Handler currentHandler = Settings.getMainHandler();

		if (currentHandler != null) {
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 503);
			b.putString("category", cat);
			currentHandler.obtainMessage();
			postEvent(b.getInt("MSG_ID"), b);
		}

	}
	/**
	 * Sends MSG_ID 309 to the radio fragment's handler when that fragment exists, otherwise to the
	 * main handler.
	 */
	void reloadTVStationList() {
		Handler currentHandler = Settings.getMainHandler();
		if (RadioFragment.instance != null) {
			currentHandler = RadioFragment.instance.getMessageHandler();
		}

		if (currentHandler != null) {
			Message msg = currentHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 309);
			msg.setData(b);
			currentHandler.sendMessage(msg);
		}

	}

	/**
	 * Refresh station list
	 */
	void reloadStationList() {
		// Emits 306 as an event and 311 as a handler message. Both need a live
		// FragmentsController; the main handler is never used here.
		Handler currentHandler = Settings.getMainHandler();
		if (FragmentsController.getInstance() != null) {
			FragmentsController.getInstance().postEvent(306);
		}

		if (FragmentsController.getInstance() != null) {
			currentHandler = FragmentsController.getInstance().getMsgHandler();

			if (currentHandler != null) {
				Message msg = currentHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", 311);
				msg.setData(b);
				currentHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Sends MSG_ID 308, routed like reloadTVStationList.
	 */
	void showEmptyStationList() {
		Handler currentHandler = Settings.getMainHandler();

		if (RadioFragment.instance != null) {
			currentHandler = RadioFragment.instance.getMessageHandler();
		}

		if (currentHandler != null) {
			Message msg = currentHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 308);
			msg.setData(b);
			currentHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends MSG_ID 515 to the front of the queue, so it is processed before pending messages such
	 * as an earlier show. A null category sends the message without a "category" key.
	 */
	private void hideFeedLoadingProgressBar(String cat) {
		Handler currentHandler = Settings.getMainHandler();

		if (currentHandler != null) {
			Message msg = currentHandler
					.obtainMessage(515);
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 515);
			if (cat != null)
				b.putString("category", cat);
			msg.setData(b);
			currentHandler.sendMessageAtFrontOfQueue(msg);
		}

	}

	/**
	 * Sends MSG_ID 518 only for a non-null category.
	 */
	private void showFeedLoadingProgressBar(String cat) {
		Handler currentHandler = Settings.getMainHandler();

		if (currentHandler != null) {
			if (cat == null)
				return;
			Message msg = currentHandler
					.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", 518);
			if (cat != null)
				b.putString("category", cat);
			msg.setData(b);
			currentHandler.sendMessage(msg);
		}

	}

	/**
	 * Counter for articles readers
	 */
	AtomicInteger mReadFeedCount = new AtomicInteger(0);

	/**
	 * Feed notification threads and their queues
	 */
	ReadFeedNotifyThread mReadFeedNotifyThread;
	TopicNotifyThread mTopicNotifyThread;
	ReadFeedQueue mReadFeedsQueue = new ReadFeedQueue();
	TopicQueue mTopicQueue = new TopicQueue();

	class ReadFeedNotifyThread extends Thread {
		/**
		 * Uses the same head-first loop as TopicNotifyThread below. The head bundle is peeked, not
		 * removed, and leaves the queue only after notifyReading returns a response, so a failed
		 * report stays first and is tried again.
		 */
		ReadFeedQueue mFeedQueue;
		private Object mPauseLock;
		private boolean mPaused;

		public ReadFeedNotifyThread(ReadFeedQueue queue) {
			mFeedQueue = queue;
			mPauseLock = new Object();
			mPaused = false;
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			try {
				while (true) {
					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {
							}
						}
					}
					Bundle b = null;
					String code;
					String title;
					String url;
					String cat;
					String desc;

					// Waits on the list's monitor until queueReadFeed adds an item and calls
					// notifyAll.
					if (mFeedQueue.ReadFeedsToNotify.size() == 0) {
						synchronized (mFeedQueue.ReadFeedsToNotify) {
							mFeedQueue.ReadFeedsToNotify.wait();
						}
					}
					if (mFeedQueue.ReadFeedsToNotify.size() != 0) {
						synchronized (mFeedQueue.ReadFeedsToNotify) {
							b = mFeedQueue.ReadFeedsToNotify.peek();
						}

						if (b == null) {
							continue;
						}
						code = b.getString("code");
						title = b.getString("title");
						url = b.getString("link");
						cat = b.getString("category");
						desc = b.getString("description");

						JSONObject resp = mFeedManager.notifyReading(code, cat, title,
								url, desc);

						// Dequeue only when the reading notification succeeded
						if (resp != null) {
							synchronized (mFeedQueue.ReadFeedsToNotify) {
								mFeedQueue.ReadFeedsToNotify.remove(b);
							}
						}
					} // if
					// After the queue drains the thread sleeps 300 × 1000 ms, that is five
					// minutes. Items queued during the sleep are not sent until it ends, because
					// the notifyAll in queueReadFeed does not end a sleep.
					if(mFeedQueue.ReadFeedsToNotify.isEmpty()){
						Thread.sleep(300 * 1000);
					}
					// Thread.interrupted also clears the flag. An interrupt that lands in wait or
					// sleep ends the loop through the outer catch instead.
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	class TopicNotifyThread extends Thread {
		/**
		 * Reports queued topics with notifyTopic, using the peek, remove-on-success and
		 * five-minute-sleep cycle of ReadFeedNotifyThread.
		 */
		TopicQueue mTopicQueue;
		private Object mPauseLock;
		private boolean mPaused;

		public TopicNotifyThread(TopicQueue queue) {
			mTopicQueue = queue;
			mPauseLock = new Object();
			mPaused = false;
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			try {
				while (true) {
					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {
							}
						}
					}
					String topic;
					String code;

					if (mTopicQueue.TopicList.size() == 0) {
						synchronized (mTopicQueue.TopicList) {
							mTopicQueue.TopicList.wait();
						}
					}

					if (mTopicQueue.TopicList.size() != 0) {
						Bundle b;
						synchronized (mTopicQueue.TopicList) {
							b = mTopicQueue.TopicList.peek();
						}

						if (b == null) {
							continue;
						}
						code = b.getString("code");
						topic = b.getString("topic");
						JSONObject resp = mFeedManager.notifyTopic(code, topic);

						if (resp != null) {
							synchronized (mTopicQueue.TopicList) {
								mTopicQueue.TopicList.remove(b);
							}
						}
					} // if
					if (mTopicQueue.TopicList.isEmpty()) {
						Thread.sleep(300 * 1000);
					}
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Posts a message to notify that a article has been read by the current
	 * user
	 *
	 * @param b
	 */
	public void queueReadFeed(Bundle b) {
		// Cleaning before add
		mReadFeedsQueue.Clean(b);
		// Clean first removes this same bundle object if it is already queued, so re-queuing it
		// does not duplicate it. Adding and notifying under the list's monitor wakes a waiting
		// notify thread, and the first call starts that thread.
		synchronized (mReadFeedsQueue.ReadFeedsToNotify) {
			mReadFeedsQueue.ReadFeedsToNotify.add(b);
			try {
				mReadFeedsQueue.ReadFeedsToNotify.notifyAll();
			} catch (Exception e) {}

		}
		if ((mReadFeedNotifyThread.getState() == Thread.State.NEW)
				&& !(mReadFeedNotifyThread.isAlive())) {
			mReadFeedNotifyThread.start();
		}
	}

	/**
	 * Queues a topic to notify
	 *
	 * @param b
	 */
	public void queueTopic(Bundle b) {
		// Cleaning before add
		mTopicQueue.Clean(b);
		// Follows the same steps as queueReadFeed, for topics.
		synchronized (mTopicQueue.TopicList) {
			mTopicQueue.TopicList.add(b);
			try {
				mTopicQueue.TopicList.notifyAll();
			} catch (Exception e) {}

		}
		if ((mTopicNotifyThread.getState() == Thread.State.NEW)
				&& !(mTopicNotifyThread.isAlive())) {
			mTopicNotifyThread.start();
		}
	}

	/**
	 * Queues a country code whose stations the station thread reads
	 *
	 * @param code
	 */
	public void queueStationCode(String code) {
		// Codes are not de-duplicated; each queued code is read in turn. The exception is ignored
		// in case another caller starts the thread between the state check and start.
		synchronized (stationQueue.codesToLoad) {
			stationQueue.codesToLoad.add(code);
			stationQueue.codesToLoad.notifyAll();
		}
		try {
			if ((stationsReaderThread.getState() == Thread.State.NEW)
					&& !(stationsReaderThread.isAlive())) {
				stationsReaderThread.start();
			}
		} catch (IllegalThreadStateException e) {
		}
	}

	/**
	 * Article queue
	 */
	class ReadFeedQueue {
		/**
		 * Shared by queueReadFeed, which adds under this list's monitor, and ReadFeedNotifyThread,
		 * which peeks and removes under it.
		 */
		private LinkedList<Bundle> ReadFeedsToNotify = new LinkedList<Bundle>();

		/**
		 * Matches by object identity (==), not by content. After a removal, continue leaves j
		 * unchanged so the element that shifted into slot j is also checked.
		 */
		public void Clean(Bundle b) {
			if (b == null)
				return;
			int j = 0;
			while (j < ReadFeedsToNotify.size()) {
				try {
					if (ReadFeedsToNotify.get(j) == b) {
						ReadFeedsToNotify.remove(j);
						continue;
					}
					j++;
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
		}
	}

	/**
	 * Queue of topics to notify
	 */
	class TopicQueue {
		private LinkedList<Bundle> TopicList = new LinkedList<Bundle>();

		public void Clean(Bundle b) {
			if (b == null)
				return;
			int j = 0;
			while (j < TopicList.size()) {
				try {
					if (TopicList.get(j) == b) {
						TopicList.remove(j);
						continue;
					}
					j++;
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
		}
	}

	// End section: Feed notification Section ///////////////////////////////////////////////

	ImageSeekerThread mImageSeekerThread;
	/**
	 * Fills in images for stored articles that have none, and runs only on Wi-Fi. It pauses itself
	 * and sleeps 30 minutes when off Wi-Fi or when no article lacks an image. The loop ends only
	 * when onDestroy sets mFinished.
	 */
	class ImageSeekerThread extends Thread {
		private Object mPauseLock;
		private boolean mPaused;
		private boolean mFinished;

		public ImageSeekerThread() {
			mPauseLock = new Object();
			mPaused = false;
			mFinished = false;
		}

		private void doWait(){
			synchronized (mPauseLock) {
				while (mPaused) {
					try {
						mPauseLock.wait();
					} catch (InterruptedException e) {

					}
				}
			}
		}


		/**
		 * 30 × 60 × 1000 = 1,800,000 ms, that is 30 minutes. An interrupt ends the sleep early and
		 * the loop then rechecks mFinished.
		 */
		private void goSleep() {
			try {
				Thread.sleep(30 * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Uses mInstance as the context, so it must start after onCreate has set it.
		 */
		@Override
		public void run() {
			MyFeedDao dao = new MyFeedDao(mInstance);
			ImageLoader imageLoader = new ImageLoader(mInstance);

			while(!mFinished) {

				// While paused the thread polls every 30 minutes instead of waiting on the pause
				// lock. A resume therefore takes effect only after the current sleep ends.
				if(mPaused){
					goSleep();
					continue;
				}

			if(!Utils.isNetworkTypeWifi(mInstance)) {
					onPause();
					goSleep();
				continue;
			}

				List<Feed> articles = dao.getArticlesWithNoImage();

				if (!articles.isEmpty()) {
					for (Feed f : articles) {
						if(mPaused){
							goSleep();
							break;
						}
						if (!Utils.isNetworkTypeWifi(mInstance)) {
							onPause();
							goSleep();
							break;
						}

						String imageUrl = imageLoader.getImageUrlFromHtml(f.getLink(),null, f.getTitle(), f.getSeek());

						// An article with no image found gets the marker "NONE" rather than
						// staying empty, so the following check always passes and every processed
						// article is updated.
						if (imageUrl == null || imageUrl.equals("")) {
							imageUrl = "NONE";
						}
						if (imageUrl != null && !imageUrl.equals("")) {
							f.setImage(imageUrl);
							try {
								dao.update(f);
							} catch (Exception e) {
							}
						}

						// Between articles this blocks on the pause lock only while paused, until
						// onResume calls notifyAll.
						doWait();
					}
				} else{
					onPause();
					goSleep();
				}
			}
		}

		public void onPause() {
			synchronized (mPauseLock) {
				mPaused = true;
			}
		}
		public boolean isPaused() {
			return mPaused;
		}

		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
				mPauseLock.notifyAll();
			}
		}
	}

	/**
	 * The first call starts the thread and later calls resume it if paused. Exceptions, such as a
	 * second start racing the first, are ignored.
	 */
	public void startImageSeeker(){
		try {
		if(mImageSeekerThread.getState() == Thread.State.NEW) {
			if(!mImageSeekerThread.isAlive()) {
				mImageSeekerThread.start();
			}
		} else if(mImageSeekerThread.isPaused()){
			mImageSeekerThread.onResume();
		}

	} catch (Exception e){}
	}
	/**
	 * Only flags the pause; the seeker notices it at its next check between articles.
	 */
	public void suspendImageSeeker(){
		if(mImageSeekerThread.isAlive()) {
			mImageSeekerThread.onPause();
		}

	}

	/**
	 * Shared running counter whose parity picks a category's even or odd queue in getReaderQueue.
	 */
	AtomicInteger mCatIndex = new AtomicInteger(-1);
	/** Queue of feeds to read */
	private Map<String, FeedQueue> mFeedQueueMap = new HashMap<String, FeedQueue>();

	private Map<String, FeedReaderThread> mFeedReaderTheadMap = new HashMap<>();

	/**
	 * Queue of feed bundles for one category half, keyed "<category>_even" or "<category>_odd".
	 * mMax counts adds since the last reset. mNotified counts successful loads since the last
	 * resetNotified.
	 */
	class FeedQueue  {
		private LinkedList<Bundle> feedsToLoad = new LinkedList<Bundle>();
		private AtomicInteger mNotified = new AtomicInteger(0);
		private AtomicInteger mMax = new AtomicInteger(0);
		private String key;
		private int index;

		public void add(Bundle b)
		{
			synchronized (feedsToLoad) {
				feedsToLoad.add(b);
				mMax.incrementAndGet();
			}
		}

		public void setNotified() {
			mNotified.incrementAndGet();
		}
		public void resetNotified() {
			mNotified.set(0);
		}

		public boolean hasNotified() {
			boolean ret = false;
			if(mNotified.get() != 0 ){
				ret = true;
			}
			return ret;

		}

		public void reset(){
				mMax.set(0);
		}
		public void notifyQueue() {
			synchronized (feedsToLoad) {
				feedsToLoad.notifyAll();
			}
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * A bundle counts as present if the same object or any bundle with an equal "feed_url" is
		 * queued. Example: with URL A queued, a new bundle for A is reported present and queueFeed
		 * drops it. A queued bundle lacking "feed_url" throws NullPointerException, which is
		 * caught and answered with false.
		 */
		boolean contains(Bundle b) {
			if (b == null)
				return false;

			for(int j = 0; j < feedsToLoad.size(); j++){
				try {
					if(feedsToLoad.get(j) == b){
						return true;
					}
					if (feedsToLoad.get(j).getString("feed_url").equals(b.getString("feed_url"))) {
						return true;
					}
				} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
					return false;
				}
			}
			return false;
		}

		public boolean isEmpty() {
			return feedsToLoad.isEmpty();
		}
	}


	FeedReaderThread feedReaderThread;

	/** Queue of feeds to read */
	FeedQueue feedsQueue = new FeedQueue();

	/**
	 * Thread to read the queued feeds
	 *
	 */
	class FeedReaderThread extends Thread {
		/**
		 * Reads one category half's queue. Unlike the notify threads it removes the head before
		 * processing, so a failed read is only retried when doInBackground requeues it.
		 */
		FeedQueue mFeedQueue;
		String mIndex = "";
		private Object mPauseLock;
		private boolean mPaused;

		public FeedReaderThread(FeedQueue queue, String index) {
			mFeedQueue = queue;
			mPauseLock = new Object();
			mPaused = false;
			mIndex = index;
		}
		/**
		 * Bundles whose feed_code differs from the currently selected country are dropped without
		 * reading, because the country changed after they were queued.
		 */
		@SuppressLint("NewApi")
		@Override
		public void run() {
			try {
				while (true) {
					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {
							}
						}
					}

					Bundle b = null;
					String name;
					String url;
					String cat;
					String hash;
					String code;
					int seek;
					// Read queue content
					if (mFeedQueue.feedsToLoad.size() == 0) {
						synchronized (mFeedQueue.feedsToLoad) {
							mFeedQueue.feedsToLoad.wait();
						}
					}
					if (mFeedQueue.feedsToLoad.size() != 0) {
						synchronized (mFeedQueue.feedsToLoad) {
							b = mFeedQueue.feedsToLoad.remove();
						} // Synchronized

						// Start download
						name = b.getString("feed_name");
						url = b.getString("feed_url");
						cat = b.getString("feed_category");
						hash = b.getString("hash");
						code = b.getString("feed_code");
						seek = b.getInt("seek");

						Log.d(TAG, "Start download  : " + name + " : " + b.toString());
						MutableInt status = new MutableInt(0);

						CountryFeed channel = new CountryFeed(code, cat);
						channel.setUrl(url);
						channel.setName(name);

						String last_sel_code = mSettings.getLastSelectedCode();
						ArrayList<HashMap<String, String>> articles = null;

							if (code.equals(last_sel_code) ) {
								articles = doInBackground(code, cat, url, name, hash, seek,
										status, b);

								if (code.equals(last_sel_code)
										&& (articles != null && !articles.isEmpty())) {

									// Only the first successful load in a category, across both
									// halves, reloads the article list and hides the bar. Later
									// loads just raise the counter until resetAllQeueues clears
									// it.
									if (!hasBeenNotified(cat)) {
										reloadArticles(cat);
										hideFeedLoadingProgressBar(cat);
									}

									mFeedQueue.setNotified();

									Date update = new Date();
									mSettings.setChannelLastUpdate(channel,
											update);
								}

								if(mFeedQueue.isEmpty())
								{
									mFeedQueue.reset();
								}
								// When both halves of the category are drained, the bar is hidden,
								// every queue's counters are reset, articles are reloaded once
								// more and the image seeker is started or resumed.
								if(isAllQueueEmpty(cat)){
									hideFeedLoadingProgressBar(cat);
									resetAllQeueues();
									// Update screen
									reloadArticles(cat);
									startImageSeeker();
								}

							} // if code
					}	else {
						// Reached when the thread woke to an empty queue, so the bar is hidden
						// with no category.
						hideFeedLoadingProgressBar(null);

					}
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Reads the URL with the bundle's "feed_timeout", which is 0 when absent. New entries are
		 * merged into storage: if the channel already has stored articles, only entries not
		 * already among them are pushed; otherwise the whole group is pushed. The list is emptied
		 * when nothing new was stored, so the caller treats an all-known read like an empty one.
		 * Example: 10 articles read and all already stored returns an empty list, and no reload
		 * happens.
		 */
		private ArrayList<HashMap<String, String>> doInBackground(String code,
																  String cat, String url, String name, String hash, int seek,
																  MutableInt status, Bundle b) {
			boolean newFeedAdded = false;

			// Read country channels from their URLs
			ArrayList<HashMap<String, String>> articles = null;

			if (url != null && !url.equals("")) {

				int temp_timeout = 0;
				if (b != null)
					temp_timeout = b.getInt("feed_timeout");

				articles = mFeedReader.read(url, name, null, hash, status, temp_timeout);
				if(articles == null ) {
					// Status 800 requeues a copy with a 40000 timeout. queueFeed may drop the copy
					// if a bundle with the same URL is still queued in the half it selects.
					if(status.value == 800){
						// Requeue with a longer timeout
						Bundle nb = new Bundle(b);
						nb.putInt("feed_timeout", 40000);
						queueFeed(nb);
					}
				}
				if (articles != null && !articles.isEmpty()) {
					// Get all feeds for current country/channel

					FeedArrayList<HashMap<String, String>> db_articles = mSettings
							.getAllFeedGroup(code, cat, name);
					if (db_articles != null && !db_articles.isEmpty()) {
						for (HashMap<String, String> entry : articles) {
							if (!db_articles.contains(entry)) {
								// Add to local storage
									db_articles.add(entry);
									if (mSettings.pushSingleFeed(code, cat, name,
											entry, seek) != 0) {}

								newFeedAdded = true;
							}
						}
					} else {
						if (mSettings.pushFeedGroup(code, cat, name, articles, seek) > 0)
						newFeedAdded = true;
					}
				}
			} // if url

			if (!newFeedAdded && articles != null)
				articles.clear();

			return articles;
		}
	}

	/**
	 * Runs under the map's monitor and swallows any exception.
	 */
	private void resetAllQeueues(){
		try {
		synchronized (mFeedQueueMap) {
		for (String queue : mFeedQueueMap.keySet()) {
			mFeedQueueMap.get(queue).resetNotified();
			mFeedQueueMap.get(queue).reset();
		}
		}
		} catch (Exception ignored) {}
	}

	/**
	 * A category half with no queue yet counts as empty. The category is drained only when neither
	 * half holds a bundle.
	 */
	private boolean isAllQueueEmpty(String cat) {
		boolean ret = false;
		String key = cat + "_" + "even";

		FeedQueue q = mFeedQueueMap.get(key);
		if(q != null && !q.isEmpty())
			return ret;

		key = cat + "_" + "odd";
		q = mFeedQueueMap.get(key);

		if(q != null && !q.isEmpty())
			return ret;

		ret = true;

		return ret;
	}

	/**
	 * True as soon as either half has recorded a successful load since the last reset.
	 */
	private boolean hasBeenNotified(String cat) {
		boolean ret = true;
		String key = cat + "_" + "even";

		FeedQueue q = mFeedQueueMap.get(key);
		if(q != null && q.hasNotified())
			return ret;

		key = cat + "_" + "odd";
		q = mFeedQueueMap.get(key);

		if(q == null || !q.hasNotified())
			ret = false;
		return ret;
	}


	private Map<String, Integer> mFeedQueueIndex = new HashMap<String, Integer>();
	/**
	 * mFeedQueueIndex remembers each category's last index. It is loaded into the shared
	 * mCatIndex, incremented, stored back, and its parity picks the half. Example: with mCatIndex
	 * at -1, "sport" gets 0 (even), then 1 (odd), then 2 (even). A new category continues from the
	 * shared value, so if mCatIndex is 4, "politics" first gets 5 (odd).
	 */
	private FeedQueue getReaderQueue(String cat) {
		FeedQueue queue = null;

		String key = "";
		int idx = -1;
		if(mFeedQueueIndex.containsKey(cat)){
			idx = mFeedQueueIndex.get(cat);
			mCatIndex.set(idx);
		}

		mCatIndex.incrementAndGet();
		mFeedQueueIndex.put(cat, mCatIndex.get());

		// Alternate feeds of a category between two queues
		if(mCatIndex.get() % 2 == 0) {
			key = cat + "_" + "even";
		} else {
			key = cat + "_" + "odd";
		}

		queue = mFeedQueueMap.get(key);
		if(queue == null) {
			queue = new FeedQueue();
			mFeedQueueMap.put(key, queue);
			queue.setKey(key);
			queue.setIndex(mCatIndex.get());
		}

		return queue;
	}

	/**
	 * One reader thread per queue key, created lazily and left for the caller to start.
	 */
	private FeedReaderThread getReaderFeed(String cat, FeedQueue queue) {
		FeedReaderThread readerThread = null;
		String key = queue.getKey();
		readerThread = mFeedReaderTheadMap.get(key);

		if(readerThread == null) {
			readerThread = new FeedReaderThread(queue, queue.getKey());
			mFeedReaderTheadMap.put(key, readerThread);
		}

		return readerThread;
	}

	/**
	 * A null bundle is ignored. getReaderQueue runs before the duplicate check, so even a rejected
	 * bundle advances its category's index and flips the next bundle's half. An accepted bundle is
	 * added and notified under the queue's lock, its thread is started if new, and the category's
	 * progress bar is shown.
	 */
	public void queueFeed(Bundle b) {

		if(b == null)
			return;


		String cat = b.getString("feed_category");

		FeedQueue mFeedQueue = getReaderQueue(cat);

		if(mFeedQueue == null || mFeedQueue.contains(b)) {
			return;
		}

		FeedReaderThread readerThread = getReaderFeed(cat, mFeedQueue);

		if(readerThread == null )
			return;

		synchronized (mFeedQueue) {
			mFeedQueue.add(b);
			mFeedQueue.notifyQueue();
		}
		try {
			if ((readerThread.getState() == Thread.State.NEW)
					&& !(readerThread.isAlive())) {
				readerThread.start();
			}
		} catch (IllegalThreadStateException e) {
		}
		showFeedLoadingProgressBar(cat);

	}

	/**
	 * Country media reader thread. reads country's stations from JSON
	 *
	 */
	class StationsThread extends Thread {
		/**
		 * Takes country codes from stationQueue and updates stations only for the code still
		 * selected. A wake with an empty queue shows the empty station list.
		 */
		CodesQueue mCodeQueue;
		private Object mPauseLock;
		private boolean mPaused;

		public StationsThread(CodesQueue squeue) {
			mCodeQueue = squeue;
			mPauseLock = new Object();
			mPaused = false;
		}

		@Override
		public void run() {
			try {
				while (true) {
					synchronized (mPauseLock) {
						while (mPaused) {
							try {
								mPauseLock.wait();
							} catch (InterruptedException e) {
							}
						}
					}

					/**
					 * Start reading country stations
					 */
					String code = null;

					if (mCodeQueue.codesToLoad.size() == 0) {
						synchronized (mCodeQueue.codesToLoad) {
							mCodeQueue.codesToLoad.wait();
						}
					}// if

					if (mCodeQueue.codesToLoad.size() != 0) {
						synchronized (mCodeQueue.codesToLoad) {
							code = mCodeQueue.codesToLoad.remove();
						} // Synchronized
						if (mSettings != null && code != null
								&& code.equals(mSettings.getLastSelectedCode())) {
							updateStations(code);
						}
					}
					// if queue empty
					else {
						showEmptyStationList();
					}

					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Turns a stored channel row into the bundle keys FeedReaderThread expects and queues it
		 * for reading. Ids of 0 or below and unknown ids are ignored.
		 */
		private void readFead(long id) {
			if (id > 0) {
				Channels c = channelDao.get(id);
				if (c != null) {
					String name = c.getName();
					String url = c.getUrl();
					String cat = c.getCategory();
					String code = c.getCountry();
					String hash = c.getHash();
					int seek = c.getSeek();
					Bundle b = new Bundle();
					int msg_id = 203;
					b.putInt("MSG_ID", msg_id);
					b.putString("feed_name", name);
					b.putString("feed_url", url);
					b.putString("feed_category", cat);
					b.putString("feed_code", code);
					b.putString("hash", hash);
					b.putInt("seek", seek);
					Log.d(TAG, "Start queue  : " + name + " : " + b.toString());
					queueFeed(b);
				}
			}
		}

		/**
		 * Kept between updates; updateStations overwrites each on every run.
		 */
		ArrayList<HashMap<String, String>> remStations = null;
		ArrayList<HashMap<String, String>> remChannel = null;
		ArrayList<HashMap<String, String>> remTvs = null;
		List<HashMap<String, String>> radios = null;
		List<HashMap<String, String>> tvs = null;
		HashMap<String, Object> media = null;

		/**
		 * Does nothing before initService has set mFeedManager. Fetches the country's media and
		 * its global channels (arguments 0 and 60), then merges the channels. Each channel id that
		 * channelDao reports as updated is queued for reading. After that it refreshes TVs and
		 * then radios, caching each list under the code and telling the UI. A null media result
		 * shows the empty station list and changes nothing.
		 */
		private void updateStations(String code) {
			if (mFeedManager == null) {
				return;
			} else {
				Log.d(TAG, "Start doInBackgound : " + code);
				media = mFeedManager.getCountryMedia(code);

				HashMap<String, Object> feedsList = mFeedManager
						.getFeedChannelsByCode(code, 0, 60);
				Log.d(TAG, "End doInBackgound : " + code);
				if (media == null) {
					showEmptyStationList();

				} else {
					ArrayList<HashMap<String, String>> globalFeeds = null;

					mSettings.setLastUpdate();

					remStations = (ArrayList<HashMap<String, String>>) media
							.get("radios");

					remChannel = (ArrayList<HashMap<String, String>>) media
							.get("feeds");

					remTvs = (ArrayList<HashMap<String, String>>) media
							.get("tvs");

					if (feedsList != null)
						globalFeeds = (ArrayList<HashMap<String, String>>) feedsList
								.get("channels");

					if (remChannel != null) {
						if (globalFeeds != null && !globalFeeds.isEmpty())
							remChannel.addAll(globalFeeds);
						List<Long> catsUpdated = channelDao.updateFromServer(code,
								remChannel);
						if (catsUpdated != null && catsUpdated.size() > 0) {
							for (Long c : catsUpdated) {
								readFead(c);
							}
						}
					} // remChannel

					Log.d(TAG, "remStations count: " + (remStations != null ? remStations.size() : "0") );

					// mTVs is cleared only when it is not a list stored in TVCache, before mTVs is
					// replaced by the cached list for this code.
					if (mTVs != null) {
						// HashMap.containsValue compares with List.equals, so a list with the same
						// elements as any cached list also counts as cached and is kept.
						if (!TVCache.containsValue(mTVs))
							mTVs.clear();
						mTVs = TVCache.get(code);
					}

					if (remTvs != null) {
						stationDao.cleanDeadTVStations(code, remTvs);
						tvs = stationDao.updateFromServer(code, remTvs, itemsPerPage);

					}

					// The cached list object is cleared and refilled in place when one exists, so
					// the TVCache entry keeps the same identity.
					if (tvs != null) {
						if (mTVs != null) {
							mTVs.clear();
							mTVs.addAll(tvs);
						} else
							mTVs = tvs;

						// update cache
						TVCache.put(code, mTVs);
						reloadTVStationList();
					}

					// mRadios is cleared only when it is not a list stored in StationCache.
					if (mRadios != null && !StationCache.containsValue(mRadios))
						mRadios.clear();

					mRadios = StationCache.get(code);

					stationDao.cleanDeadRadioStations(code, remStations);
					radios = stationDao.updateFromServer(code, remStations, itemsPerPage);

					// The list shown is every stored radio station for the country, read back
					// after the server merge, not just the updateFromServer result.
					radios = stationDao.getByCountry(code);
					if (radios != null) {
						if (mRadios != null) {
							mRadios.clear();
							mRadios.addAll(radios);
						} else
							mRadios = radios;

						// update cache
						StationCache.put(code, mRadios);
						reloadStationList();
					} else {
						showEmptyStationList();
					}
				}
			}
		}
	}

	StationsThread stationsReaderThread;
	/** Queue of country stations to read */
	CodesQueue stationQueue = new CodesQueue();
	class CodesQueue {
		/**
		 * Read and removed under its own monitor by StationsThread; queueStationCode adds and
		 * notifies under the same monitor.
		 */
		private LinkedList<String> codesToLoad = new LinkedList<String>();
	}

	/**
	 * This is the object that receives interactions from clients.
	 */
	private final IBinder mBinder = new MyBinder();

	private Handler mHandler = new Handler();


	/**
	 * Fetches a 240 × 240 bitmap for the chosen article in the background, then posts the
	 * status-bar notification on the main thread. The bitmap lookup is keyed by the SHA-1 of the
	 * image URL, or of the link when the image is empty. It is cached under the SHA-1 of both link
	 * and title.
	 */
	private class UpdateNotifierAsync extends AsyncTask<String, Integer, Integer> {

		HashMap<String, String> mEntry;
		ImageLoader mImageLoader;
		Bitmap feedBitmap;

		public UpdateNotifierAsync(HashMap<String, String> entry) {
			mEntry = entry;
			mImageLoader = new ImageLoader(myContext);
			mImageLoader.setScaleImages(false);
		}

		// Download the image bitmap in background.
		@Override
		protected Integer doInBackground(String... params) {
			if (mEntry != null) {

				String link = mEntry.get("link");
				String image = mEntry.get("image");
				String title = mEntry.get("title");
				String seek_str = mEntry.get("seek");
				String url_hash = Utils.getSHA1(link);
				if (!"".equals(image)) {
					url_hash = Utils.getSHA1(image);
				}

				int seek = 0;
				try {
					seek = Integer.parseInt(seek_str);
				} catch (Exception e) {
				}

				feedBitmap = mImageLoader.getBitmapFromArticle(link, image,
						url_hash, title, seek, 240, 240);
				if (feedBitmap != null) {
					mImageLoader.addCacheBitmap(feedBitmap, Utils.getSHA1(link));
					mImageLoader
							.addCacheBitmap(feedBitmap, Utils.getSHA1(title));
				}
			}

			return null;
		}

		// Send the status bar notification with the downloaded bitmap
		@Override
		protected void onPostExecute(Integer result) {
			// Skipped if a skip was requested while the bitmap loaded. A bad "position" leaves pos
			// at -1 and skips the timestamp update, but the notification is still sent. Afterwards
			// the list is reloaded and FeedProcessingService is asked to run.
			if (mEntry != null && !mSkipNotification.get()) {
				String name = mEntry.get("name");
				String category = mEntry.get("category");
				String code = mEntry.get("code");
				String country_name = mEntry.get("country_name");
				String position = mEntry.get("position");
				int pos = -1;
				try {
					pos = Integer.parseInt(position);

					/** Get the Feed id to update timestamp on notification */
					int id = Integer.parseInt(mEntry.get("id"));

					if (id != -1) {
						FeedDao dao = new FeedDao(myContext);
						Feed f = dao.get((long)id);
						if (f != null) {
							Date odate = new Date();
							String timestamp = "" + odate.getTime();
							f.setTimestamp(timestamp);
							dao.update(f);
						}

					}
				} catch (NumberFormatException e) {
				}

				Utils.sendStatusBarNotification(myContext, code, country_name,
						category, name, pos, mEntry, feedBitmap);

				if (FragmentsController.getInstance() != null) {
					reloadArticles(category);
				}

				if (FeedProcessingService.getInstance() != null) {
					FeedProcessingService.getInstance().doWork();
				}
			}
		}
	} // UpA

	/**
	 * Reads one channel's feed for launchFeedLecture. Storage merging is synchronized on the
	 * service instance, which serializes parallel readers. The task offers at most one new
	 * article, from a whitelisted category, as a notification candidate.
	 */
	private class SingleFeedReaderAsync extends
			AsyncTask<String, Integer, Integer> {
		String mUrl = null;
		String mName = null;
		String mCode = null;
		String mHash = null;
		String mCategory = null;
		int mSeek = 0;

		int mPosition = 0;
		HashMap<String, String> notification_entry = null;
		boolean feed_added = false;
		ArrayList<HashMap<String, String>> articles = null;
		FeedReader mFeedReader;
		MutableInt status;
		CountryFeed mChannel;

		public SingleFeedReaderAsync(String code, String cat, String url,
									 String name, String hash, int seek) {
			this.mCode = code;
			this.mCategory = cat;
			this.mUrl = url;
			this.mName = name;
			this.mHash = hash;
			status = new MutableInt(0);
			mFeedReader = new FeedReader(myContext);

			mChannel = new CountryFeed(mCode, mCategory);
			mChannel.setUrl(mUrl);
			mChannel.setName(mName);

			mSeek = seek;
		}

		// Read the feed and store its new articles in background.
		@Override
		protected Integer doInBackground(String... urls) {
			// A null URL or a pending skip request ends the task, but onPostExecute still
			// decrements channelCount.
			if (mUrl == null) {
				return 0;
			}

			if (mSkipNotification.get()) {
				return 0;
			}

			articles = mFeedReader.read(mUrl, mName, null, mHash, status);

			if (articles != null && !articles.isEmpty()) {
				// Get all feeds for current country/channel
				synchronized (FeedUpdateService.this) {
					FeedArrayList<HashMap<String, String>> db_articles = null;
					try {
						db_articles = mSettings.getAllFeedGroup(mCode,
								mCategory, mName);
					} catch (Exception e) {
					}

					if (db_articles != null && !db_articles.isEmpty()) {
						mPosition = 0;
						// The list is reversed before the scan, so mPosition is an index in the
						// reversed order. Example: with 3 articles, the one first in the feed gets
						// position 2.
						Collections.reverse(articles);
						for (HashMap<String, String> entry : articles) {

							if (!db_articles.contains(entry)) {
								// Add to local storage
								db_articles.add(entry);

								// Push this record to Db
								long id = mSettings.pushSingleFeed(mCode,
										mCategory, mName, entry, mSeek);
								feed_added = id > 0;
								feed_added = true;
								if (notification_entry == null && feed_added
										&& Config.NOTIF_FEED_WHITELIST.contains(mCategory)) {
									// The chosen entry is tagged with the category, country,
									// channel, seek, position and database id that
									// UpdateNotifierAsync later reads.
									notification_entry = entry;
									mPosition = articles.indexOf(entry);
									entry.put("position", "" + mPosition);
									entry.put("category", mCategory);
									entry.put("code", mCode);
									entry.put("country_name", mCountryName);
									entry.put("name", mName);
									entry.put("seek", "" + mSeek);
									entry.put("id", "" + id);
									notifSelection.add(entry);
								}

							}
						}
					} else {

						mSettings.pushFeedGroup(mCode, mCategory, mName,
								articles, mSeek);
						feed_added = true;
					}
				}

				if (feed_added) {
					// Save initial run flag
					mSettings.saveInitialRun(mCategory, false);

					Date update = new Date();
					mSettings.setChannelLastUpdate(mChannel, update);
				}
			}

			return 0;
		}

		// When the last reader finished, pick an entry to notify
		@Override
		protected void onPostExecute(Integer result) {

			// Only the task that brings channelCount to zero, with no skip requested, picks a
			// candidate from notifSelection. It starts the notifier when the setting allows and
			// sends MSG_ID 507 to the main handler.
			int count = channelCount.decrementAndGet();

			if ( !mSkipNotification.get() && count == 0) {
				if((notifSelection != null) == (!notifSelection.isEmpty())) {
					int ncSize = notifSelection.size();
					Random rand = new Random();
					int pickedNumber = 0;
					if (ncSize > 1)
						pickedNumber = rand.nextInt(ncSize - 1);
					notification_entry = notifSelection.get(pickedNumber);
					if (mSettings.shouldShowUpdateNotification()) {
						UpdateNotifierAsync una = new UpdateNotifierAsync(
								notification_entry);
						una.execute();
					}

					Handler currentHandler =  Settings.getMainHandler();
					if (currentHandler  != null) {
						Message msg = currentHandler .obtainMessage();
						Bundle b = new Bundle();
						b.putInt("MSG_ID", 507);
						msg.setData(b);
						currentHandler.sendMessage(msg);
					}
				} else {
					Log.d(TAG, "onPostExecute notify nothing: " + notification_entry);
				}
			}
		}
	}



	AtomicInteger mQueueIndex = new AtomicInteger(1);

}
