package com.sellenor.afriquelive.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.MyCountryFeedDao;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag-and-sort list of the stations of mCode, or of the news sources of mCategory in mCode when
 * a category is set. Each drop saves the new order as the rows' positions.
 * The public fields are set by the host before the fragment is committed.
 */
public class DSLVFragment extends Fragment {

    /**
     * These settings are read only in onCreateView, so changing them later has no effect until the
     * view is rebuilt.
     */
    public int removeMode = DragSortController.FLING_REMOVE;
    public boolean removeEnabled = false;
    public int dragStartMode = DragSortController.ON_DOWN;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;
    public String mCategory = null;
    public String mCode = null;

    private ArrayAdapter<String> mAdapter;

    /**
     * The list has no header or footer rows; ShuffleActivity asks for none.
     */
    public static DSLVFragment newInstance(Context ctx, int headers, int footers) {
        return new DSLVFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the fields set by the host survive a configuration change.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DragSortListView dslv = new DragSortListView(getActivity(), null);

        // One controller both draws the dragged row and receives the touches, so it is passed to
        // both setters below.
        DragSortController controller = new DragSortController(dslv);
        controller.setRemoveEnabled(removeEnabled);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        dslv.setFloatViewManager(controller);
        dslv.setOnTouchListener(controller);
        dslv.setDragEnabled(dragEnabled);

        // The adapter's remove and insert change this list, so it is copied into a list that can
        // grow and shrink.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<String>(loadNames()));
        dslv.setAdapter(mAdapter);

        dslv.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop back in the same place writes nothing.
                if (from != to) {
                    // The item is removed before it is inserted at the target. For example, moving
                    // row 0 to 2 in [A,B,C,D] gives [B,C,A,D].
                    String item = mAdapter.getItem(from);
                    mAdapter.remove(item);
                    mAdapter.insert(item, to);
                    saveOrder();
                }
            }
        });
        return dslv;
    }

    private List<String> loadNames() {
        List<String> names = null;
        // Without mCode the list stays empty. The category is lower-cased to match the stored
        // keys.
        if (mCode != null) {
            if (mCategory != null) {
                names = new MyCountryFeedDao(getActivity()).getStreamNameSorted(new CountryFeed(mCode, mCategory.toLowerCase()));
            } else {
                names = new MyStationDao(getActivity()).getStationNames(mCode);
            }
        }
        return (names != null) ? names : new ArrayList<String>();
    }

    /**
     * The row index becomes the position, so the lists ordered by position follow this order.
     */
    private void saveOrder() {
        // This runs only after a drop, so the list is not empty and mCode was set when the rows
        // were loaded.
        if (mCategory != null) {
            MyCountryFeedDao dao = new MyCountryFeedDao(getActivity());
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Each row gets a fresh filter. Every feed returned for that name takes the same
                // position i.
                CountryFeed filter = new CountryFeed(mCode, mCategory.toLowerCase());
                filter.setName(mAdapter.getItem(i));
                for (CountryFeed feed : dao.getCountryFeed(filter, 0)) {
                    feed.setPosition(i);
                    dao.update(feed);
                }
            }
        } else {
            MyStationDao dao = new MyStationDao(getActivity());
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Stations are found by name within mCode.
                dao.setPositionFromName(mAdapter.getItem(i), mCode, i);
            }
            // The Radio page reloads its list in the new order, as after a station update.
            if (FragmentsController.getInstance() != null) {
                FragmentsController.getInstance().postEvent(306);
            }
        }
    }
}
