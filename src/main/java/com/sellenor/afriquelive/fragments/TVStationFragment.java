/*
 * Shows the TV stations of one country code (mCode) in a vertical list read from the local station
 * store, and pulls more rows from that store as the user scrolls. When the local query returns
 * nothing, it shows a loading box and runs a background task that fetches one page of 20 from the
 * server and stores it. That task then posts message 705, which reloads the list from the store,
 * and starts a second task that keeps paging the server until a short page arrives. Event-bus
 * messages and internal requests share one Handler keyed by MSG_ID. Tapping a station opens the TV
 * player with that station's map.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.TVPlayerActivity;
import com.sellenor.afriquelive.adapters.EndlessRecyclerViewScrollListener;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.adapters.StationAdapter;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.interfaces.OnStationClickListener;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.RADIOS;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.uiutils.FeedViewUtils;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.camnews.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TVStationFragment extends BaseFragment{
    private static final String TAG = TVStationFragment.class.getName();

    /**
     * Used only by the two background tasks to fetch station pages from the server.
     */
    private FeedManager mFeedManager;

    /**
     * mOffset is the row offset of the next local page and is set to the adapter's item count on
     * each load-more. itemsPerPage and radioListOffset are not read in this class.
     */
    int mOffset = 0, itemsPerPage = 20, radioListOffset = 20;
    /**
     * Null until the first loadFragment or reload; load-more appends to this list and then tells
     * the adapter which range was inserted.
     */
    List<Station> mStationsList;

    StationAdapter mStationAdapter;

    MyStationDao stationDao;
    FeedViewUtils viewUtils;


    public TVStationFragment() {
    }

    /**
     * Only packs the two values into the arguments bundle; onCreate reads the country from the
     * "code" key of the arguments.
     */
    public static BaseFragment newInstance(String param1,Bundle param2) {
        Bundle args = new Bundle();
        TVStationFragment fragment = new TVStationFragment();

        args.putString("param1", param1);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitle() {
        return R.string.title_media;
    }

    /**
     * A null station is ignored; otherwise the station is turned into a string map and handed to
     * the player.
     */
    OnStationClickListener listener = new OnStationClickListener() {
        @Override
        public void onClick(Station data) {
            if(data!=null)
                playTVo(data.toMap());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments. In either case mCode keeps its earlier
        // value when "code" is absent. The else branch needs arguments to be set, since getString
        // is called on them directly.
        if (savedInstanceState != null) {
            if(savedInstanceState.getString("code")!=null)
                mCode = savedInstanceState.getString("code");
        }
        else {
            Bundle extras = getArguments();
            if(extras.getString("code")!=null)
                mCode = extras.getString("code");
        }
        // Built here because loadFragment, the scroll listener and both tasks use them.
        viewUtils = new FeedViewUtils(mContext);
        mFeedManager = new FeedManager(getActivity());
        stationDao = new MyStationDao(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout resource has to be set before delegating view creation to the base class.
        setRootLayout(R.layout.fragment_station);
        setHasOptionsMenu(true);
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        mListLayout.setHasFixedSize(true);
        // Kept in the field because loadOnAdapter passes it to the endless scroll listener.
        mLayoutManager = new LinearLayoutManager(mActivity);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListLayout.setLayoutManager(mLayoutManager);
    }

    @Override
    protected void loadFragment(Bundle b) {
        // The store is queried only when no list is held yet, so a recreated view reuses rows that
        // were already loaded instead of starting again at offset 0.
        if(mStationsList==null) {
            mStationsList = stationDao.getTVStationByCountry(mCode,mOffset);
        }

        if(mStationsList!=null&&!mStationsList.isEmpty()) {
            loadOnAdapter();
        }else {
            // The server path ends with message 705, which calls reload and queries the store
            // again from offset 0.
            showLoadingBox();
            getStationsFromServer(mCode);
        }
    }

    @Override
    public void refresh() {
        if(mStationAdapter!=null)
            mStationAdapter.notifyDataSetChanged();
    }

    @Override
    public void reload() {
        // Skipped while detached. Otherwise the offset resets to 0 and the list is replaced with
        // the first page, so rows added by load-more are dropped.
        if(getActivity()!=null) {
            mOffset=0;
            mStationsList = stationDao.getTVStationByCountry(mCode,mOffset);
            if (mStationsList != null && !mStationsList.isEmpty())
                loadOnAdapter();
            else
                showMsgBox(R.string.no_radio_entry);
        }
    }

    private void loadOnAdapter() {
        // The adapter is created once; later calls give it the new list and attach it again.
        if(mStationAdapter==null) {
            mStationAdapter = new StationAdapter(getActivity(),mStationsList,listener);
        } else
            mStationAdapter.updateList(mStationsList);
        mListLayout.setAdapter(mStationAdapter);

        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, final RecyclerView view) {
                // The offset is the current item count. Example: with 20 rows shown, mOffset
                // goes from 0 to 20 and the next page starts at row 20.
                final int curSize = mStationAdapter.getItemCount();
                mOffset = curSize;
                final List<Station> nextStations = stationDao.getTVStationByCountry(mCode,mOffset);
                mStationsList.addAll(nextStations);

                // The notify call is posted to the view because RecyclerView does not accept
                // adapter change notices from inside a scroll callback.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: with 20 rows shown and 15 returned, positions 20 to 34 are
                        // announced as inserted.
                        mStationAdapter.notifyItemRangeInserted(curSize, nextStations.size());
                    }
                });
            }
        };
        mListLayout.addOnScrollListener(scrollListener);
    }

//-------------------------------------------------------------------------------------------------

    private void playTVo(HashMap<String,String> aTv){
        if(aTv!=null) {
            Intent i = new Intent(getActivity(),TVPlayerActivity.class);
            i.putExtra("media", aTv);
            startActivity(i);
        }
    }
//-------------------------------------------------------------------------------------------------

    private int SortOrder=0;

    public void sortMediaList(){
        if(mStationsList!=null){

            // The first call sorts A to Z by name, ignoring case, then reverses the result. Later
            // calls only reverse, so the order flips each time. Example: [b, A, c] becomes [c, b,
            // A], then [A, b, c]. Station names must be non-null for compareToIgnoreCase.
            if(SortOrder==0)
                Collections.sort(mStationsList, new Comparator<Station>() {
                    @Override
                    public int compare(Station lhs, Station rhs){
                        String nameleft = lhs.getName();
                        String nameRight = rhs.getName();
                        return nameleft.compareToIgnoreCase(nameRight);
                    }

                });

            Collections.reverse(mStationsList);
            // Attaches the adapter again with the reordered list.
            loadOnAdapter();
            SortOrder++;
        }
    }
//-------------------------------------------------------------------------------------------------
    private void getStationsFromServer(String code) {
        updateCountriesMedia myTask = new updateCountriesMedia();
        // On API 11 and later the task runs on the thread pool, so it does not wait behind other
        // AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= 11)
            myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            myTask.execute();
    }

    private void startCodeFullUpdate(){
        updateAllCountriesMedia myTask = new updateAllCountriesMedia();
        if (Build.VERSION.SDK_INT >= 11)
            myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            myTask.execute();
    }

    private class updateCountriesMedia extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... urls) {
            // The server request starts after what the store already returns for this country.
            // Example: 20 stored rows give offset 20, and a page of 20 is requested from there.
            List<HashMap<String,String>> sta = stationDao.getByCountry(mCode,0);
            int offset = 0;
            if(sta!=null)
                offset = sta.size();

            Media med = mFeedManager.getProviderMediaData(mCode, 20, offset);
            if(med!=null){
                RADIOS[] radios = med.getRADIOS();
                stationDao.updateFromServer(mCode, radios);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideLoadingBox();
            sendPrivateInit(705,null);
            startCodeFullUpdate();
        }
    }
//-------------------------------------------------------------------------------------------------
    private class updateAllCountriesMedia extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... urls) {
            // Paging starts at 20, past the first server page, and moves 20 at a time. It stops on
            // a null response or on a page shorter than 20. Example: 47 remaining entries come as
            // 20, 20 and 7, and the 7 ends the loop.
            int offset = 20, lim = 20;

            while (true) {
                Media med = mFeedManager.getProviderMediaData(mCode, lim, offset);
                if (med != null) {
                    RADIOS[] radios = med.getRADIOS();

                    int recv_count = radios.length;
                    stationDao.updateFromServer(mCode, radios);
                    offset += lim;
                    if (recv_count < lim)
                        break;
                } else break;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Reloads from the store once every page has been saved.
            sendPrivateInit(705, null);
        }
    }
//-------------------------------------------------------------------------------------------------

    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onOptionsItemSelected(item);
            return true;
        }
    };

    private void submenu(View v) {
        ViewUtilities.showSectionMenu(mActivity,v, R.menu.station_submenu,subMenuItemListener);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tv_submenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class sees every item first; its return value is ignored.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_submenu:
                // The popup is anchored to the toolbar view whose id matches this item, and false
                // is returned for it.
                submenu(getActivity().findViewById(R.id.action_submenu));
                return false;
            case R.id.action_share_app:
                viewUtils.shareApp(getActivity());
                return true;
            case R.id.REFRESH_STATIONS:
                getStationsFromServer(mCode);
                return true;
            case R.id.action_shuffle:
                // Shuffle goes through the handler as message 604 instead of calling
                // shuffleStation directly.
                sendPrivateInit(604, null);
                return true;
            case R.id.action_sort_list:
                sortMediaList();
                return true;
            case R.id.action_invitation:
                // Any exception from the cast or the call is caught and ignored. This case then
                // falls through to return false.
                try{
                    ((BaseActivity)getActivity()).sendInvitationActivity();
                }catch(Exception e){}
        }
        return false;
    }

//-------------------------------------------------------------------------------------------------

    Handler msgHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle payload = null;

            int msg_id = -1;
            // If the data cannot be read, msg_id stays -1 and the message reaches the default
            // case, which does nothing.
            try {
                payload = msg.getData().getBundle("PAYLOAD");
                msg_id = msg.getData().getInt("MSG_ID");
            } catch (Exception ex) {
                Log.d(TVStationFragment.TAG, "error: "+ex + "data"+msg.getData().toString());
            }
            switch (msg_id){
                case 705:
                case 306:
                    reload();
                    break;

                case 302:
                    getStationsFromServer(mCode);
                    break;

                case 603:
                    // The reload is skipped only when the payload names a different country in
                    // CODE. A missing payload or a missing CODE still reloads.
                    if (payload != null) {
                        String code = payload.getString("CODE");
                        if (code != null && !code.equals(mCode))
                            break;
                    }
                    reload();
                    break;

                case 604:
                    shuffleStation();
                    break;
                case 1000:
                    handleCGM(payload);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The message is put at the front of the queue, so it runs before other pending messages, but
     * later rather than inside this call.
     */
    public void sendPrivateInit(int msg_id, Bundle payload) {
        Bundle b = new Bundle();
        b.putInt("MSG_ID", msg_id);
        if (payload != null)
            b.putBundle("PAYLOAD", payload);

        Message msg = msgHandler.obtainMessage();
        msg.setData(b);

        msgHandler.sendMessageAtFrontOfQueue(msg);
    }

    public void shuffleStation() {
        Bundle args = new Bundle();
        args.putString("code", mCode);
        Intent intent = new Intent();
        intent.setClass(getActivity(), ShuffleActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }
//-------------------------------------------------------------------------------------------------

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event) {
        if (event != null) {
            handleMessage(event.getId(), event.getPayload());
        }
    }

    @Override
    protected void handleMessage(int m_id, Bundle b) {
        // Builds the same MSG_ID and PAYLOAD bundle as sendPrivateInit, but calls handleMessage
        // directly, so it runs at once on the caller's thread (the main thread for bus events).
        // The switch reads MSG_ID; msg.what is not used there.
        Message msg = msgHandler.obtainMessage();
        msg.what = m_id;
        Bundle data = new Bundle();
        data.putInt("MSG_ID", m_id);
        if (b != null)
            data.putBundle("PAYLOAD", b);
        msg.setData(data);
        msgHandler.handleMessage(msg);
    }

    public void handleCGM(Bundle b) {
        // Refreshes only when a payload is present.
        if(b!=null)
            refresh();
    }
}
