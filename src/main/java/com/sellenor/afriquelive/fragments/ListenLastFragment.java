/*
 * Shows recently listened stations in a horizontal list. The 702 load reads
 * MyStationDao.getLastListen on an AsyncTask background thread. On the main thread it then shows
 * the subtitle only when stations exist and sets a new LastStationAdapter. EventBus message 704
 * repeats the load with the original mBundle. The title is always title_media, whatever the
 * arguments say.
 */
package com.sellenor.afriquelive.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.LastStationAdapter;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.camnews.R;

import java.util.List;

/**
 * Listen last fragment
 */
public class ListenLastFragment extends BaseFragment {
    LastStationAdapter mLastStationAdapter;
    List<Station> mListenLast;

    public static BaseFragment newInstance(String param1, Bundle param2) {

        Bundle args = new Bundle();
        ListenLastFragment fragment = new ListenLastFragment();
        args.putString("param1", param1);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }
    public ListenLastFragment() {
        // Required empty public constructor
    }

    /**
     * Ignores mTitle and param1_int, so setTitle has no effect on this fragment.
     */
    @Override
    public int getTitle() {
        return R.string.title_media;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView so the base class inflates this layout.
        setRootLayout(R.layout.fragment_listenlast);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Uses the static mActivity, which the base onCreateView set just before calling
        // initViews.
        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        mListLayout.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mListLayout.setLayoutManager(layoutManager);
    }

    @Override
    protected void loadFragment(Bundle b) {

        MyStationDao dao = new MyStationDao(getActivity());
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... objects) {
                // Writes the field on the background thread. AsyncTask runs onPostExecute on the
                // main thread after this returns, and the value is visible there.
                mListenLast = dao.getLastListen();
                return null;
            }

            @Override
            protected void onPostExecute(String s) {

                // The subtitle is shown only for a non-empty list and hidden for null or empty.
                if(mListenLast != null && !mListenLast.isEmpty()){
                    mSubtitle.setVisibility(View.VISIBLE);
                }else{
                    mSubtitle.setVisibility(View.GONE);
                }
                // A new adapter is built on every load, even for a null or empty list, and it
                // replaces the previous one.
                mLastStationAdapter = new LastStationAdapter(getActivity(), mListenLast);
                mListLayout.setAdapter(mLastStationAdapter);

                super.onPostExecute(s);
            }
        }.execute();
    }

    @Override
    protected void handleMessage(int m_id, Bundle b) {
        // The 704 reload uses mBundle and ignores the event payload b. Other ids go to the base
        // method, which does nothing.
        switch (m_id){
            // 704: listened-to data changed
            case 704 : {
                loadFragment(mBundle);
            } break;
            default:{
                super.handleMessage(m_id, b);
            } break;
        }
    }
}
