package com.evrolor.expandablelayout;

public final class R {
	public static final class styleable {
		/**
		 * Attributes that can be used with a ExpandableLayout.
		 * <p>Includes the following attributes:</p>
		 * <table>
		 * <colgroup align="left" />
		 * <colgroup align="left" />
		 * <tr><th>Attribute</th><th>Description</th></tr>
		 * <tr><td><code>{@link #ExpandableLayout_canExpand com.evrolor.expandablelayout:canExpand}</code></td><td></td></tr>
		 * <tr><td><code>{@link #ExpandableLayout_startExpanded com.evrolor.expandablelayout:startExpanded}</code></td><td></td></tr>
		 * </table>
		 * @see #ExpandableLayout_canExpand
		 * @see #ExpandableLayout_startExpanded
		 */
		public static final int[] ExpandableLayout = {
			0x7f010144, 0x7f010145
		};
		/**
		 * <p>This symbol is the offset where the canExpand
		 * attribute's value can be found in the {@link #ExpandableLayout} array.
		 * 
		 * <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
		 * 
		 * @attr name com.evrolor.expandablelayout:canExpand
		 */
		public static final int ExpandableLayout_canExpand = 0;
		/**
		 * <p>This symbol is the offset where the startExpanded
		 * attribute's value can be found in the {@link #ExpandableLayout} array.
		 * 
		 * <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
		 * 
		 * @attr name com.evrolor.expandablelayout:startExpanded
		 */
		public static final int ExpandableLayout_startExpanded = 1;
	};
}
