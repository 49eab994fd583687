/*
 * Arranges tag labels left to right and wraps them into rows. setTags builds one bordered, rounded
 * TextView for each non-null string, and a click on that label passes the string to the listener
 * if one is set. onMeasure and onLayout walk the children in the same order and skip GONE ones.
 * They use the same wrap rule, so the rows laid out match the rows measured whenever the layout
 * gets the measured width. The two gaps are fixed in the constructor: 8dp between labels and 4dp
 * between rows.
 */
package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenor.camnews.R;

/**
 * Shows a list of tags as clickable rounded labels, wrapping to new lines when a row is full. A
 * click on a label reports its text to the OnTagClickListener.
 */
public class TagGroup extends ViewGroup {

	public interface OnTagClickListener {
		void onTagClick(String tag);
	}

	/**
	 * Read when a label is clicked, not when it is built, so a listener set after setTags still
	 * reaches existing labels.
	 */
	private OnTagClickListener mOnTagClickListener;

	private int mHorizontalSpacing;
	private int mVerticalSpacing;

	public TagGroup(Context context) {
		this(context, null);
	}

	public TagGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TagGroup(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Both gaps are stored in pixels; at density 2 they are 16px and 8px.
		mHorizontalSpacing = dp(8);
		mVerticalSpacing = dp(4);
	}

	public void setOnTagClickListener(OnTagClickListener l) {
		mOnTagClickListener = l;
	}

	/**
	 * Replaces the shown tags; null entries are skipped.
	 */
	public void setTags(String... tags) {
		// Cleared first so each call replaces the labels; a null or empty array leaves the group
		// empty.
		removeAllViews();
		if (tags == null) {
			return;
		}
		for (String tag : tags) {
			if (tag != null) {
				addView(createTagView(tag));
			}
		}
	}

	private TextView createTagView(final String tag) {
		// One colour serves as both the border and the text colour of each label.
		int color = ContextCompat.getColor(getContext(), R.color.priorityColor);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setStroke(dp(1), color);
		background.setCornerRadius(dp(14));

		TextView tv = new TextView(getContext());
		tv.setText(tag);
		tv.setTextColor(color);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		// A long tag stays on one line; its width is capped by the AT_MOST spec that onMeasure
		// passes.
		tv.setSingleLine(true);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(dp(12), dp(4), dp(12), dp(4));
		tv.setBackgroundDrawable(background);
		tv.setClickable(true);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnTagClickListener != null) {
					mOnTagClickListener.onTagClick(tag);
				}
			}
		});
		return tv;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// With UNSPECIFIED the row limit is effectively infinite, so every label lands in one row.
		int maxRowWidth = (widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize)
				- getPaddingLeft() - getPaddingRight();

		int rowWidth = 0;
		int rowHeight = 0;
		int usedWidth = 0;
		int height = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Clamped because padding wider than the view would give a negative size.
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxRowWidth), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Rows never start empty, so a label wider than the row still gets its own row. With
			// maxRowWidth 300, a 16px gap and a row at 200, a 100px label gives 316 > 300 and
			// starts a new row.
			if (rowWidth > 0 && rowWidth + mHorizontalSpacing + w > maxRowWidth) {
				height += rowHeight + mVerticalSpacing;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += (rowWidth > 0 ? mHorizontalSpacing : 0) + w;
			rowHeight = Math.max(rowHeight, h);
			usedWidth = Math.max(usedWidth, rowWidth);
		}
		// The last row is added here, without a trailing gap; with no visible children only the
		// padding remains.
		height += rowHeight + getPaddingTop() + getPaddingBottom();
		// EXACTLY keeps the parent's width; otherwise the widest row plus padding is used, and
		// resolveSize caps it under AT_MOST.
		int width = (widthMode == MeasureSpec.EXACTLY) ? widthSize
				: usedWidth + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Same rule as onMeasure: x already includes the gap after the previous label.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + mVerticalSpacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + mHorizontalSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}

	/**
	 * The cast truncates, so 1.5dp at density 1 becomes 1px.
	 */
	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
