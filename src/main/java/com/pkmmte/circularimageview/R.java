package com.pkmmte.circularimageview;

public final class R {
		
		public static final class attr {
			/** Style constant to be used when applying custom circular image view styles */
			public static final int circularImageViewStyle=0x7f010126;
			
			/**
	         * <p>Must be a dimension value, which is a floating point number appended with a 
	         * corresponding unit type. Examples of acceptable unit types are:</p>
	         * <ul>
	         *   <li>px (screen pixels)</li>
	         *   <li>dp (device-independent pixels), 160dp = 1 inch</li>
	         *   <li>sp (scaled pixels based on preferred font size)</li>
	         *   <li>in (inches based on the physical size of the screen)</li>
	         *   <li>mm (millimeters based on the physical size of the screen)</li>
	         * </ul>
	         */
			public static final int border=0x7f010102;
			
			/**
	         * <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>", 
	         * "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or 
	         * "<code>#<i>aarrggbb</i></code>".</p>
	         */
			public static final int border_color=0x7f010103;
			
			/**
	         * <p>Must be a dimension value, which is a floating point number appended with a 
	         * corresponding unit type. Examples of acceptable unit types are:</p>
	         * <ul>
	         *   <li>px (screen pixels)</li>
	         *   <li>dp (device-independent pixels), 160dp = 1 inch</li>
	         *   <li>sp (scaled pixels based on preferred font size)</li>
	         *   <li>in (inches based on the physical size of the screen)</li>
	         *   <li>mm (millimeters based on the physical size of the screen)</li>
	         * </ul>
	         */
			public static final int border_width=0x7f010104;
			
			public static final int selector=0x7f010105;
			
			/**
	         * <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>", 
	         * "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or 
	         * "<code>#<i>aarrggbb</i></code>".</p>
	         */
			public static final int selector_color=0x7f010106;
			
			/**
	         * <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>", 
	         * "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or 
	         * "<code>#<i>aarrggbb</i></code>".</p>
	         */
			public static final int selector_stroke_color=0x7f010107;
			
			/**
	         * <p>Must be a dimension value, which is a floating point number appended with a 
	         * corresponding unit type. Examples of acceptable unit types are:</p>
	         * <ul>
	         *   <li>px (screen pixels)</li>
	         *   <li>dp (device-independent pixels), 160dp = 1 inch</li>
	         *   <li>sp (scaled pixels based on preferred font size)</li>
	         *   <li>in (inches based on the physical size of the screen)</li>
	         *   <li>mm (millimeters based on the physical size of the screen)</li>
	         * </ul>
	         */
			public static final int selector_stroke_width=0x7f010108;
			
			/**
	         * <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
	         */
			public static final int shadow=0x7f010109;
	}
	
	public static final class styleable {
		public static final int[] CircularImageView={
			// Standard stuff
			0x7f010102, 0x7f010103, 0x7f010104,
			
			// Selectors
			0x7f010105, 0x7f010106, 0x7f010107, 0x7f010108,
			
			// Shadow
			0x7f010109
		};
		
		public static final int[] CustomCircularImageViewTheme={0x7f010126};
		
		public static final int CircularImageView_border=0;
		public static final int CircularImageView_border_color=1;
		public static final int CircularImageView_border_width=2;
		public static final int CircularImageView_selector=3;
		public static final int CircularImageView_selector_color=4;
		public static final int CircularImageView_selector_stroke_color=5;
		public static final int CircularImageView_selector_stroke_width=6;
		public static final int CircularImageView_shadow=7;
		
		public static final int CustomCircularImageViewTheme_circularImageViewStyle=0;
	}
}
