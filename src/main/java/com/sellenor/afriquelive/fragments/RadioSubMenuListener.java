/*
 * Forwards each popup submenu click to the fragment's options handler and reports it unhandled;
 * fragment must be set first.
 */
package com.sellenor.afriquelive.fragments;

import android.annotation.SuppressLint;
import android.view.MenuItem;
import android.widget.PopupMenu;

class RadioSubMenuListener implements PopupMenu.OnMenuItemClickListener {
	RadioFragment fragment;
	@SuppressLint("NewApi")
	public boolean onMenuItemClick(MenuItem item) {
		fragment.onOptionsItemSelected(item);
		return false;
	}
}
