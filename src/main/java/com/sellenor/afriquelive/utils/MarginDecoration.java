package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Puts the same margin around every item of a list or grid.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {

	/** Margin of each side, in dp. */
	private static final float MARGIN_DP = 4f;

	private final int mMargin;

	public MarginDecoration(Context context) {
		mMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DP,
				context.getResources().getDisplayMetrics());
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Every side of every item gets the margin, so neighbours end up 8 dp apart (4 + 4) and
		// edge items 4 dp from the list's edge.
		outRect.set(mMargin, mMargin, mMargin, mMargin);
	}
}
