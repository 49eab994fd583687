// Stand-in for the ExpandableLayout library (not served here): a small working version. A vertical LinearLayout
// whose children marked app:canExpand="true" are its content, shown or hidden; app:startExpanded (on the layout
// or on such a child) gives the first state, collapsed by default. The attributes are read by name, because the
// attr ids in this package's R (a copy from another build) are not the ids aapt gives this app's attrs.
package com.evrolor.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ExpandableLayout extends LinearLayout {

    private boolean mExpanded;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mExpanded = readBoolean(attrs, "startExpanded");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (canExpand(getChildAt(i)) && ((LayoutParams) getChildAt(i).getLayoutParams()).startExpanded)
                mExpanded = true;
        }
        setExpanded(mExpanded, false);
    }

    public boolean toggleExpansion() {
        setExpanded(!mExpanded, true);
        return mExpanded;
    }

    public void setExpanded(boolean expanded, boolean animate) {
        mExpanded = expanded;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!canExpand(child))
                continue;
            child.setVisibility(expanded ? VISIBLE : GONE);
            if (animate && expanded) {
                child.setAlpha(0f);
                child.animate().alpha(1f).setDuration(200).start();
            }
        }
    }

    private static boolean canExpand(View child) {
        return child.getLayoutParams() instanceof LayoutParams
                && ((LayoutParams) child.getLayoutParams()).canExpand;
    }

    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    // The attributes of R.styleable.ExpandableLayout, looked up by name.
    static boolean readBoolean(AttributeSet attrs, String name) {
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i)))
                return attrs.getAttributeBooleanValue(i, false);
        }
        return false;
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {

        boolean canExpand;
        boolean startExpanded;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            canExpand = readBoolean(attrs, "canExpand");
            startExpanded = readBoolean(attrs, "startExpanded");
        }
    }
}
