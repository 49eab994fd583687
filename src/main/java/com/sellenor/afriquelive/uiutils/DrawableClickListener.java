package com.sellenor.afriquelive.uiutils;

/***
 * Listener for clicks on a drawable
 */
public interface DrawableClickListener {

	/**
	 * Identifies which of a view's compound drawables received the click.
	 */
	public static enum DrawablePosition {
        TOP, BOTTOM, LEFT, RIGHT
    }
    public void onClick(DrawablePosition target);
}
