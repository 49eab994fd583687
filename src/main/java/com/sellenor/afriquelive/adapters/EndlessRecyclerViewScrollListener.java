package com.sellenor.afriquelive.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled to within a few rows of its end. onLoadMore is
 * called once per page: again only after the item count has grown.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

	/** Rows left below the last visible one when the next page is asked for. */
	private static final int VISIBLE_THRESHOLD = 5;

	private final LinearLayoutManager mLayoutManager;
	private int mCurrentPage = 0;
	private int mPreviousTotalItemCount = 0;
	/**
	 * Starts true, so no page is asked for until the first items arrive and raise the count above
	 * zero.
	 */
	private boolean mLoading = true;

	public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
		mLayoutManager = layoutManager;
	}

	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		int totalItemCount = mLayoutManager.getItemCount();
		int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

		// the list shrank (it was reloaded): start again from the first page
		if (totalItemCount < mPreviousTotalItemCount) {
			mCurrentPage = 0;
			mPreviousTotalItemCount = totalItemCount;
			// An empty list keeps waiting for its first items. A shorter non-empty list may ask
			// for page 1 on this same call.
			mLoading = totalItemCount == 0;
		}
		// the requested page has arrived
		if (mLoading && totalItemCount > mPreviousTotalItemCount) {
			mLoading = false;
			mPreviousTotalItemCount = totalItemCount;
		}
		// With 20 items and the last visible row at 15, 15 + 5 = 20 is not above 20, so the next
		// page waits until row 16 is visible.
		if (!mLoading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
			mCurrentPage++;
			onLoadMore(mCurrentPage, totalItemCount, view);
			mLoading = true;
		}
	}

	/**
	 * Loads the given page (1 for the first one after the initial list).
	 */
	public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
