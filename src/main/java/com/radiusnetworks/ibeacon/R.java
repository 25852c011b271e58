package com.radiusnetworks.ibeacon;

public final class R {
	public static final class drawable {
		public static final int ic_launcher=0x7f020049;
	}
	public static final class string {
		public static final int app_name=0x7f050031;
	}
	public static final class style {
		/** Base application theme.
         */
		public static final int AppBaseTheme=0x7f06001a;
		/** Application theme.
         */
		public static final int AppTheme=0x7f06001b;
	}
}
