package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button showing an icon left of its text; the player bar swaps the play/stop icon with
 * setIconResource.
 */
public class FancyButton extends Button {

	public FancyButton(Context context) {
		super(context);
	}

	public FancyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FancyButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setIconResource(int resId) {
		// Icon on the left at its intrinsic size. The 0s clear the other sides, and resId 0 clears
		// the left icon too.
		setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}
}
