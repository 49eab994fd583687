package com.sellenor.afriquelive.uiutils.lib;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cached views and texts of a feed row, filled by the ImageLoader when the row's picture arrives:
 * feed_image for the overlay layout, image for the plain layout, imageLoader for the progress
 * view.
 */
public class ViewHolder {
	public TextView title;
	public TextView title_long;
	/**
	 * Typed as View, so any kind of view in the row layout can serve as the progress indicator.
	 */
	public View imageLoader;
	public ImageView feed_image;
	public ImageView image;
	public String title_string;
	public String description;
	public boolean IsReaded = false;

	public ImageView getFeed_image() {
		return feed_image;
	}

	public ImageView getImage() {
		return image;
	}
}
