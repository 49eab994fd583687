package com.mobsandgeeks.ui;

public final class R {
	
	public static final class styleable {
	    /**
	     * Attributes that can be used with a TypefaceTextView.
	     *
	     * <p>Includes the following attributes:</p>
	     * <table>
	     *  <colgroup align="left" />
	     *  <colgroup align="left" />
	     *  <tr><th>Attribute</th><th>Description</th></tr>
	     *  <tr><td>{@link #TypefaceTextView_customTypeface com.mobsandgeeks.ui:customTypeface}</td>
	     *   <td/></tr>
	     * </table>
	     *
	     * @attr ref #TypefaceTextView_customTypeface
	     */
		public static final int[] TypefaceTextView = { 
			0x7f0101fc, 0x7f0101fd
		};
		
		/**
	     * <p>This symbol is the offset where the customTypeface
	     * attribute's value can be found in the {@link #TypefaceTextView}
	     * array.
	     *
	     * @attr name com.mobsandgeeks.ui:customTypeface
	     */
		public static final int TypefaceTextView_customTypeface = 0;
		
		/**
	     * Attributes that can be used with a BoldTextView.
	     *
	     * <p>It does not include any attribute.</p>
	     */
		public static final int[] BoldTextView = {};
		
		/**
	     * Attributes that can be used with a LightTextView.
	     *
	     * <p>It does not include any attribute.</p>
	     */
		public static final int[] LightTextView = {};
		
		/**
	     * Attributes that can be used with a RegularTextView.
	     *
	     * <p>It does not include any attribute.</p>
	     */
		public static final int[] RegularTextView = {};
	}
}
