/*
 * Shows the radio stations for one country code (mCode) as a paged vertical list, read from a
 * local station DAO and refilled from a feed server. loadFragment reads the first DAO page. If
 * that page is empty, a background task fetches one page from the server, posts message 705 so
 * reload rereads the DAO, and then starts a second task that pulls the remaining pages in batches
 * of 20 and posts 705 again. Scrolling appends further DAO pages to the same list. A 30-second
 * handler loop requests metadata while the fragment's menu is visible and redraws the list when
 * the metadata arrives. Menu items, event-bus events and private messages all end in msgHandler's
 * switch on an integer id.
 */
package com.sellenor.afriquelive.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.adapters.EndlessRecyclerViewScrollListener;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StationFragment extends BaseFragment {
	private static final String TAG = StationFragment.class.getName();
	private Dialog submitRadioDialog;
	/**
	 * Assigned in stationSubmiter.onPreExecute and hidden in its onPostExecute; because it is
	 * static, every instance of this fragment shares the one dialog.
	 */
	public static ProgressDialog progressDialog;
	private FeedManager mFeedManager;
	FeedViewUtils viewUtils;
    StationAdapter mStationAdapter;
	/**
	 * Written by setMenuVisibility and read by mMetaTimeoutRunnable, so metadata is only requested
	 * while this page's menu is shown.
	 */
	AtomicBoolean isFragmentVisible = new AtomicBoolean(false);
	/**
	 * Null until loadFragment or reload reads the DAO; scrolling appends to it and sortMediaList
	 * reorders it in place.
	 */
	List<Station> mStationsList;
    MyStationDao stationDao;

    @Override public int getTitle(){
        return R.string.title_media;
    }
	public StationFragment() {

	}

	/**
	 * Only "param1" and "param2" are stored here, while onCreate looks for a "code" entry.
	 */
	public static BaseFragment newInstance(String param1, Bundle param2) {
		StationFragment fragment = new StationFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putBundle("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the arguments, and in either case mCode changes only
		// when a non-null "code" string is present.
		if (savedInstanceState != null) {
            if (savedInstanceState.getString("code") != null) {
                mCode = savedInstanceState.getString("code");
            }
        } else {
            Bundle extras = getArguments();
            if (extras.getString("code") != null) {
                mCode = extras.getString("code");
            }
        }

		// The feed manager and DAO are built here, before any view exists, because loadFragment,
		// the timer and the tasks all use them.
		viewUtils = new FeedViewUtils(mContext);
		mFeedManager = new FeedManager(getActivity());
        stationDao = new MyStationDao(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_station);
		setHasOptionsMenu(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void initViews(){
		super.initViews();
		// setHasFixedSize tells RecyclerView that adapter changes don't alter the list view's own
		// size, so it can skip re-measuring on each update.
		mListLayout.addItemDecoration(new MarginDecoration(mActivity));
		mListLayout.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(mActivity);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mListLayout.setLayoutManager(mLayoutManager);
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		// startMetadataTimer posts without removing a pending copy first; removeCallbacks in
		// restartMetadataTimer or stopMetadataTimer clears every pending copy.
		if (visible) {
			isFragmentVisible.set(true);
			startMetadataTimer();
		} else {
			isFragmentVisible.set(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart schedules the loop and onStop cancels it, so no ticks run while the fragment is
		// stopped.
		restartMetadataTimer();
	}

	@Override
	public void onStop() {
		stopMetadataTimer();
		super.onStop();
	}

	int mOffset = 0;
	Handler mMetaTimeoutHandler = new Handler();
    int itemsPerPage = 20;
    int radioListOffset = 20;


	private Runnable mMetaTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			// The runnable reschedules itself only while the looper setting is on; once that
			// setting is off, the chain ends until a start or restart call posts it again. While
			// hidden it keeps ticking but sends no requests.
			if (Settings.getInstance(getContext()).isMetaDataLooperEnabled()) {
				if (isFragmentVisible.get()) {
					updateMeta();
				}
				startMetadataTimer();
			}
		}
	};

	private void restartMetadataTimer() {
		stopMetadataTimer();
		// postDelayed takes milliseconds, so the first tick comes 30 seconds after start.
		mMetaTimeoutHandler.postDelayed(mMetaTimeoutRunnable, 30000);
	}

	private void startMetadataTimer() {
		mMetaTimeoutHandler.postDelayed(mMetaTimeoutRunnable, 30000);
	}

	private void stopMetadataTimer() {
		mMetaTimeoutHandler.removeCallbacks(mMetaTimeoutRunnable);
	}

	@Override
	protected void loadFragment(Bundle b) {
		// A list already in memory is reused, so the DAO is read only the first time. An empty
		// result shows the loading box, and the server task's 705 message later triggers reload.
		if (mStationsList == null) {
			mStationsList = stationDao.getStationsByCode(mCode, mOffset);
		}
		if (mStationsList != null && !mStationsList.isEmpty()) {
			loadOnAdapter();
		} else {
			showLoadingBox();
			getStationsFromServer(mCode);
		}
	}

	private void updateMeta() {
		if (mFeedManager != null) {
			mFeedManager.getMetaData(mCode, mMetaDataListener);
		}
	}

	/**
	 * The metadata map is not read here; the whole adapter is redrawn. Restarting the timer
	 * measures the next 30 seconds from when the reply arrives.
	 */
	FeedManager.MetaDataListener mMetaDataListener = new FeedManager.MetaDataListener() {

		@Override
		public void onMetaDataReceived(final String code, Map<String, String> meta) {
			restartMetadataTimer();
			if (mStationAdapter != null) {
			    mStationAdapter.notifyDataSetChanged();
            }
		}
	};

	@Override
	public void reload() {
		if (getActivity() != null) {
			mOffset = 0;
			mStationsList = stationDao.getStationsByCode(mCode, mOffset);
			if (mStationsList != null  && !mStationsList.isEmpty()) {
				loadOnAdapter();
			} else {
				showMsgBox(R.string.no_radio_entry);
			}
		}

	}

	private EndlessRecyclerViewScrollListener mScrollListener;

	private void loadOnAdapter() {
		// The first call builds the adapter around mStationsList; later calls hand the current
		// list over through updateList.
		if (mStationAdapter == null) {
			mStationAdapter = new StationAdapter(getActivity(), mStationsList,null);
		} else {
			mStationAdapter.updateList(mStationsList);
		}
		mListLayout.setAdapter(mStationAdapter);

        // A new listener is created on every call, and sorting calls this method again, so the
        // previous listener is removed before the new one is attached.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                // The next DAO page starts at the number of rows already shown. For example, with
                // 20 rows shown the call is getStationsByCode(mCode, 20), and the new rows are
                // appended after row 19.
                final int curSize = mStationAdapter.getItemCount();
                mOffset = curSize;
                final List<Station> nextStations = stationDao.getStationsByCode(mCode, mOffset);
                mStationsList.addAll(nextStations);

                // RecyclerView rejects adapter change notifications made inside a scroll callback,
                // so the insert notice is posted to run after the callback returns.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        mStationAdapter.notifyItemRangeInserted(curSize, nextStations.size());
                    }
                });
            }
        };

        if (mScrollListener != null) {
            mListLayout.removeOnScrollListener(mScrollListener);
        }
        mScrollListener = scrollListener;
        mListLayout.addOnScrollListener(scrollListener);
		mStationAdapter.notifyDataSetChanged();
		// Metadata is requested right away instead of waiting for the next timer tick.
		updateMeta();
	}

	/**
	 * Counts sort taps and is never reset; only the first tap, with value 0, sorts by name.
	 */
	private int SortOrder = 0;

	/**
	 * The first tap sorts by name, ignoring case, and then reverses, giving Z to A; each later tap
	 * only reverses, so the order alternates. Example: [b, A, c] sorts to [A, b, c], the reverse
	 * gives [c, b, A], and the second tap gives [A, b, c].
	 */
	public void sortMediaList() {
		if (mStationsList != null) {
			if (SortOrder == 0) {
				Collections.sort(mStationsList, new Comparator<Station>() {

					@Override
					public int compare(Station lhs, Station rhs) {
						String nameleft = lhs.getName();
						String nameRight = rhs.getName();
						return nameleft.compareToIgnoreCase(nameRight);
					}

				});
			}
			Collections.reverse(mStationsList);
			loadOnAdapter();
			SortOrder++;
		}
	}

	private void getStationsFromServer(String code) {
		updateCountriesMedia myTask = new updateCountriesMedia();
		// On API 11 and later the task runs on the shared thread pool, so it can run in parallel
		// with other AsyncTasks instead of waiting in the serial queue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		}else{
			myTask.execute(new String[]{});
		}
	}

	private void startCodeFullUpdate() {
		updateAllCountriesMedia myTask = new updateAllCountriesMedia();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		}else{
			myTask.execute(new String[]{});
		}
	}

	/**
	 * Sends popup submenu choices through the same switch as the action bar, and always reports
	 * them as handled.
	 */
	PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			onOptionsItemSelected(item);
			return true;
		}
	};


	private void submenu(View v) {

		ViewUtilities.showSectionMenu(mActivity, v, R.menu.station_submenu, subMenuItemListener);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.media_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items break out and return true; terms, privacy, invitation, submenu and unknown
		// ids return false. If the host is not a BaseActivity, the cast exception is caught and
		// the item does nothing.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.REFRESH_STATIONS:
			getStationsFromServer(mCode);
			break;

		case R.id.action_terms:
			try {
				((BaseActivity) getActivity()).openTerms();
			} catch (Exception e) {

			}
			return false;

		case R.id.action_submit_radio:
			submit_radio();
			break;

		case R.id.action_privacy:
			try {
				((BaseActivity) getActivity()).openPrivacy();
			} catch (Exception e) {

			}
			return false;

		case R.id.action_shuffle:
			// Shuffle goes through msgHandler as id 604, which calls shuffleStation.
			sendPrivateInit(604, null);
			break;

		case R.id.action_share_app:
			viewUtils.shareApp(getActivity());
			break;

		case R.id.action_invitation:
			try {
				((BaseActivity) getActivity()).sendInvitationActivity();
			} catch (Exception e) {

			}
			return false;

		case R.id.action_sort_list:
			sortMediaList();
			break;

		case R.id.action_submenu:
			submenu(getActivity().findViewById(R.id.action_submenu));
			return false;

		default:
			return false;
		}
		return true;
	}

	/**
	 * The message is put at the front of msgHandler's queue, so it runs on a later turn of the
	 * main looper ahead of other pending messages. msg.what stays unset, and the handler reads the
	 * id from "MSG_ID".
	 */
	public void sendPrivateInit(int msg_id, Bundle payload) {
		Bundle b = new Bundle();
		b.putInt("MSG_ID", msg_id);
		if (payload != null) {
			b.putBundle("PAYLOAD", payload);
		}
		Message msg = msgHandler.obtainMessage();
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);
	}

	private void submit_radio() {
		// Each call builds a new dialog and replaces the field, so the click listeners always
		// refer to the dialog that is showing.
		submitRadioDialog = new Dialog(getActivity());
		submitRadioDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		submitRadioDialog.setContentView(R.layout.submitradiodialog);
		submitRadioDialog.setTitle(getString(R.string.submit_station));
		submitRadioDialog.setCancelable(true);

		TextView t = (TextView) submitRadioDialog.findViewById(R.id.dialog_title);
		t.setText(getString(R.string.submit_station));

		Button submitButton = (Button) submitRadioDialog.findViewById(R.id.btSubmit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean error = false;
				String estring = "Input is incorrect";
				ForegroundColorSpan fgcspan = new ForegroundColorSpan(
						Color.RED);
				SpannableStringBuilder ssbuilder = new SpannableStringBuilder(
						estring);
				ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);

				EditText nameStationName = (EditText) submitRadioDialog
						.findViewById(R.id.editStationName);
				String station_name = nameStationName.getText().toString();
				if (station_name.equals("")) {
					nameStationName.setError(ssbuilder);
					error = true;
				}

				EditText nameStationDesc = (EditText) submitRadioDialog
						.findViewById(R.id.editStationDesc);
				String station_desc = nameStationDesc.getText().toString();
				if (station_desc.equals("")) {
					nameStationDesc.setError(ssbuilder);
					error = true;
				}

				EditText nameStationGenre = (EditText) submitRadioDialog
						.findViewById(R.id.editStationGenre);
				String station_genre = nameStationGenre.getText().toString();

				EditText nameStationUrl = (EditText) submitRadioDialog
						.findViewById(R.id.editStationUrl);
				String station_url = nameStationUrl.getText().toString();
				if (station_url.equals("") || station_url.equals("http://")
						|| station_url.equals("http:/")
						|| station_url.equals("http:")
						|| station_url.equals("http:")
						|| station_url.equals("http")) {
					nameStationUrl.setError(ssbuilder);
					error = true;
				}

				if (!error) {
					// The thanks message appears right away, before the server replies;
					// stationSubmiter reports the real result later.
					submitRadioDialog.dismiss();
					submitStation(station_name, mCode, station_desc,
							station_genre, station_url);
					Utils.showInfo(getActivity(),
							"Station submited. Thanks...");
				}
			}
		});

		Button cancelButton = (Button) submitRadioDialog.findViewById(R.id.btCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRadioDialog.dismiss();
			}
		});

		submitRadioDialog.show();

	}

	/**
	 * The argument order must match the urls[0..4] order that stationSubmiter passes to
	 * submitRadio. The submit dialog passes mCode as the country.
	 */
	protected void submitStation(String name, String country, String desc, String genre, String url) {
		new stationSubmiter().execute(new String[]{name, country, desc, genre, url});
	}

	public void shuffleStation() {
		Bundle args = new Bundle();
		args.putString("code", mCode);
		Intent intent = new Intent();
		intent.setClass(getActivity(), ShuffleActivity.class);
		intent.putExtras(args);
		startActivity(intent);
	}

	/******************* Messaging ******************************/
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void processEvent(Messages event) {
		// EventBus delivers this on the main thread, and null events are ignored.
		if (event != null) {
			handleMessage(event.getId(), event.getPayload());
		}
	}

	@Override
	protected void handleMessage(int m_id, Bundle b) {
		// Unlike sendPrivateInit, this calls msgHandler.handleMessage directly, so the switch runs
		// at once on the calling thread instead of being queued.
		Message msg = msgHandler.obtainMessage();
		msg.what = m_id;
		Bundle data = new Bundle();
		data.putInt("MSG_ID", m_id);
		if (b != null) {
			data.putBundle("PAYLOAD", b);
		}
		msg.setData(data);
		msgHandler.handleMessage(msg);
	}

	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The id defaults to -1, so a message whose data cannot be read matches no case.
			int msg_id = -1;
			Bundle payload = null;

			try {
				payload = msg.getData().getBundle("PAYLOAD");
				msg_id = msg.getData().getInt("MSG_ID");
			} catch (Exception ex) {
				Log.d(TAG, "error: " + ex + "data" + msg.getData().toString());
			}

			// Ids 705 and 306 reload the list, 604 opens shuffle, 302 refetches from the server
			// and 1000 goes to handleCGM. 603 reloads only when the payload has no CODE or its
			// CODE equals mCode; with no payload it reloads unconditionally. Other ids are
			// ignored.
			switch (msg_id) {

			case 604:
				shuffleStation();
				break;
			case 705:
			case 306:
				reload();
				break;
			case 603:
				if (payload != null) {
					String code = payload.getString("CODE");
					if (code == null || code.equals(mCode)) {
						reload();
					}
					break;
				}
				reload();
				break;
			case 1000:
				handleCGM(payload);
				break;
			case 302:
				getStationsFromServer(mCode);
				break;
			}
		}
	};

	/**
	 * refresh runs only when a payload bundle is present.
	 */
	public void handleCGM(Bundle b) {
		if (b != null) {
			refresh();
		}
	}

	private class updateCountriesMedia extends
			AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... urls) {
			// The server offset is the number of rows the DAO returns for this country at offset
			// 0, so an empty DAO requests the first 20 stations.
			List<HashMap<String, String>> sta = stationDao.getByCountry(mCode, 0);
			int offset = 0;
			if (sta != null) {
				offset = sta.size();
			}
			Media med = mFeedManager.getProviderMediaData(mCode, 20, offset);
			if (med != null) {
			    RADIOS[] radios = med.getRADIOS();
				stationDao.updateFromServer(mCode, radios);
			}

			return 0;
		}

		/**
		 * The loading box is hidden, a queued 705 rereads the DAO into the list, and the
		 * multi-page fetch starts.
		 */
		protected void onPostExecute(Integer result) {
			hideLoadingBox();
			sendPrivateInit(705, null);
			startCodeFullUpdate();
		}
	}

	private class updateAllCountriesMedia extends
			AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... urls) {
			// Requests pages of 20 starting at offset 20 until a page has fewer than 20 rows or
			// the request returns null. With 45 stations on the server, offset 20 returns 20 rows
			// and offset 40 returns 5, which ends the loop. When the total is an exact multiple of
			// 20, one more request returning 0 rows ends it.
			int offset = 20;
			int lim = 20;
			while (true) {
				Media med = mFeedManager.getProviderMediaData(mCode, lim, offset);
				if (med != null) {
					RADIOS[] radios = med.getRADIOS();
					int recv_count = radios.length;
					stationDao.updateFromServer(mCode, radios);
					offset += lim;
					if (recv_count < lim) {
						break;
					} else {
						continue;
					}
				}
				break;
			}

			return 0;
		}

		protected void onPostExecute(Integer result) {
			// The list is reloaded once, after all pages are stored.
			sendPrivateInit(705, null);
		}
	}

	private class stationSubmiter extends
			AsyncTask<String, Integer, Integer> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes values set in the
		 * background visible when onPostExecute runs.
		 */
		String resp;

		@Override
		protected Integer doInBackground(String... urls) {
			resp = mFeedManager.submitRadio(urls[0], urls[1], urls[2],
					urls[3], urls[4]);
			return 0;
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "",
					"Sending request. Please wait...", true);
		}

		/**
		 * Success is reported only when the reply string equals "0"; a null reply or any other
		 * reply counts as failure.
		 */
		protected void onPostExecute(Integer result) {
			progressDialog.hide();
			if (resp != null) {
				if (resp.equals("0")) {
					Utils.showInfo(getActivity(), "Request sucessful!");
				} else {
					Utils.showInfo(getActivity(), "Request failed!");
				}
			} else {
				Utils.showInfo(getActivity(), "Request failed!");
			}
		}
	}
}
