/*
 * Links related news and sport items of the last selected country, storing each match as a
 * Relatedfeeds row. Each recent item's title is compared against the country's 80 newest items,
 * and if that fails, its HTML-stripped description is compared instead. Matching scores word bags
 * with the Jaro similarity metric. doWork runs this on a background AsyncTask and needs
 * initService to have loaded the country code and DAOs first. initService re-runs the work
 * whenever Settings still marks processing as pending, and that flag stays set until both
 * categories finish, so a failed run is retried on the next start.
 */
package com.sellenor.afriquelive.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.MyRelatedfeedDao;
import com.sellenor.afriquelive.models.Relatedfeeds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jsoup.Jsoup;

import uk.ac.shef.wit.simmetrics.similaritymetrics.InterfaceStringMetric;
import uk.ac.shef.wit.simmetrics.similaritymetrics.Jaro;

public class FeedProcessingService extends Service
{
	private static final String TAG = FeedProcessingService.class.getName();

	/**
	 * Set in onCreate and initService, and cleared in onDestroy, so it is null while no service
	 * instance exists.
	 */
	static FeedProcessingService mInstance = null;

	/**
	 * Static guard shared by all tasks, so a task started while another run is active returns at
	 * once.
	 */
	static AtomicBoolean isProcessing = new AtomicBoolean(false);

	Context myContext;

	private final IBinder mBinder = new MyBinder();

	Settings mSettings = null;

	String mCode = null;

	String mCountryName = null;

	boolean notificationSend = false;

	MyFeedDao mFeedDao;

	MyRelatedfeedDao mRelatedfeedsDao;

	private final InterfaceStringMetric jaroMetric = new Jaro();

	/**
	 * Holds the last word similarity computed by compareBags. It is a field rather than a local,
	 * so its value is shared across calls.
	 */
	double mIndex = 0d;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mInstance = this;
	}

	@Override
	public void onDestroy()
	{
		mInstance = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		initService(this);
		// START_STICKY lets the system recreate the service after it is killed, and initService
		// then resumes any pending work.
		return START_STICKY;
	}

	public static FeedProcessingService getInstance()
	{
		return mInstance;
	}

	public void initService(Context ctxt)
	{
		myContext = ctxt;
		mSettings = Settings.getInstance(myContext);
		mInstance = this;
		mCode = mSettings.getLastSelectedCode();
		mCountryName = mSettings.getLastSelectedCountryName();
		mFeedDao = new MyFeedDao(myContext);
		mRelatedfeedsDao = new MyRelatedfeedDao(myContext);

		if (mSettings.isFeedProsessingPending())
			doWork();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	private void processFeedList(List<Feed> feeds)
	{
		if (feeds == null || feeds.isEmpty())
			return;

		// The reversal happens in place, so the caller's list is reordered too.
		Collections.reverse(feeds);
		for (Feed f : feeds)
		{
			long feed_id = f.getId();
			f.getCategory();
			f.getCode();
			String title = f.getTitle();
			String desc = f.getDescription();
			Feed req_feed = new Feed();
			req_feed.setCode(mCode);
			// Ids already linked to this item are skipped below, so no duplicate link rows are
			// inserted.
			List<Long> RelatedFeedsIds = mRelatedfeedsDao.getRelatedIds(f);
			// The sample feed has no category set, so the 80 most recent feeds of the country in
			// any category are compared.
			List<Feed> feed_samples = mFeedDao.getListDESC(req_feed, 80);
			Collections.reverse(feed_samples);
			for (Feed fs : feed_samples)
			{
				if (fs.getId() == feed_id || RelatedFeedsIds.contains(fs.getId()))
					continue;

				if (title == null || title.equals(""))
					continue;

				if (fs.getTitle() == null || fs.getTitle().equals(""))
					continue;

				// Items with exactly the same title are never linked.
				if (fs.getTitle().equals(title))
					continue;

				if (fs.getDescription() == null)
					continue;

				String s1 = desc != null ? desc.toLowerCase() : null;
				String s2 = fs.getDescription().toLowerCase();

				String s11 = title.toLowerCase();
				String s12 = fs.getTitle().toLowerCase();

				if (s1 == null || s1.equals(""))
					continue;

				if (s2 == null || s2.equals(""))
					continue;

				boolean match = sequencesMatching(s11, s12);
				if (!match)
				{
					// title matching has failed try description after removing html tags
					s1 = Jsoup.parse(s1).text();
					s2 = Jsoup.parse(s2).text();
					match = sequencesMatching(s1, s2);
				}

				if (match)
				{
					Relatedfeeds rf = new Relatedfeeds();
					rf.setFeed_id(feed_id);
					rf.setRelated_id(fs.getId());
					mRelatedfeedsDao.insert(rf);
				}
			}

		}
	}

	/**
	 * Return true if the 2 phrases match
	 */
	public boolean sequencesMatching(String phrase1, String phrase2)
	{
		String phrase1LowerCase = removeNonAlphanumeric(phrase1).toLowerCase();
		String phrase2LowerCase = removeNonAlphanumeric(phrase2).toLowerCase();

		List<String> phrase1Bag = new ArrayList<String>(Arrays.asList(phrase1LowerCase.split("\\s+")));
		List<String> phrase2Bag = new ArrayList<String>(Arrays.asList(phrase2LowerCase.split("\\s+")));

		boolean matchFound = false;

		// Example: "kenya" vs "kenyan" has 5 matching characters and no transpositions, so Jaro
		// gives (5/5 + 5/6 + 5/5)/3 ≈ 0.944. That is above 0.8, so they match.
		if (phrase1Bag.size() == 1 && phrase2Bag.size() == 1)
		{
			matchFound = jaroMetric(phrase1LowerCase, phrase2LowerCase) >= 0.8;
		}
		else
		{
			// The shorter bag is passed as bagA to satisfy compareBags. Equal sizes take the else
			// branch, which compareBags also accepts.
			if (phrase1Bag.size() < phrase2Bag.size())
			{
				matchFound = compareBags(phrase1Bag, phrase2Bag) >= 0.782;
			}
			else
			{
				matchFound = compareBags(phrase2Bag, phrase1Bag) >= 0.782;
			}
		}

		return matchFound;
	}

	/**
	 * Ratio of the length of matched words to the total length of both bags. Matched words are removed from bagB.
	 */
	private double compareBags(List<String> bagA, List<String> bagB)
	{
		if (bagA.size() > bagB.size())
		{
			throw new IllegalArgumentException("bagA size must be less than bagB size for algorithm to work!");
		}

		double matchedLength = 0;
		double overalLength = 0;

		for (String word : bagA)
		{
			overalLength += word.length();
		}
		for (String word : bagB)
		{
			overalLength += word.length();
		}

		// Matching is greedy: each bagA word takes the first remaining bagB word scoring above
		// 0.6733, not the best one. Removing that word stops it from matching twice. Example: "big
		// match today" vs "big matches today" has total length 13+15=28. The pairs score 1.0,
		// about 0.905 and 1.0, so the matched length is 6+12+10=28 and the ratio 1.0 clears 0.782.
		for (String a_word : bagA)
		{
			for (int i = 0; i < bagB.size(); i++)
			{
				String b_word = bagB.get(i);

				mIndex = jaroMetric(a_word, b_word);

				if (mIndex > 0.6733)
				{
					bagB.remove(i);
					matchedLength += a_word.length() + b_word.length();
					break;
				}
			}
		}

		return matchedLength / overalLength;
	}

	private double jaroMetric(String word1, String word2)
	{
		return jaroMetric.getSimilarity(word1, word2);
	}

	private String removeNonAlphanumeric(String str)
	{
		// Only ASCII letters, digits and whitespace survive, so accented letters are dropped
		// before the phrase is split into words.
		return str.replaceAll("[^a-zA-Z0-9\\s]", "");
	}

	@SuppressLint("NewApi")
	public void doWork()
	{
		// Below API level 18, doWork does nothing and the pending flag keeps its current value.
		if (Build.VERSION.SDK_INT >= 18)
		{
			AsyncTask<String, Integer, Integer> task = new AsyncTask<String, Integer, Integer>()
			{
				@Override
				protected Integer doInBackground(String... params)
				{
					// Returns without touching the pending flag when another run is active or no
					// country code is loaded.
					if (isProcessing.get() || mCode == null || mCode.isEmpty())
						return null;

					isProcessing.set(true);
					mSettings.setFeedProsessingPending(true);

					Feed req_feed = new Feed();
					req_feed.setCode(mCode);
					List<Feed> feeds = null;

					req_feed.setCategory("news");
					try
					{
						feeds = mFeedDao.getListDESC(req_feed, 60);
						processFeedList(feeds);
						req_feed.setCategory("sport");
						feeds = mFeedDao.getListDESC(req_feed, 60);
						processFeedList(feeds);
					}
					catch (SQLiteException e)
					{
						// processing stays pending so it is retried later
						isProcessing.set(false);
						return null;
					}

					isProcessing.set(false);
					mSettings.setFeedProsessingPending(false);
					return null;
				}
			};
			if (Build.VERSION.SDK_INT >= 11)
			{
				// The thread-pool executor lets this task run alongside other AsyncTasks instead
				// of queuing behind them on the default serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				task.execute();
			}

		}
	}

	/**
	 * Binder returned to clients bound to this service.
	 */
	public class MyBinder extends Binder
	{
	}
}
