package com.mivorio.dev712412.app997895;

import android.content.Context;

/**
 * Theme colors and grid sizes, resolved from the context's resources.
 */
public final class ThemeUtils {
	public static boolean usesAdaptiveColumns( Context context ){
		return context.getResources().getBoolean(R.bool.adaptive_columns);
	}

	/**
	 * The screen width in pixels.
	 */
	public static int getScreenWidth( Context context ){
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
