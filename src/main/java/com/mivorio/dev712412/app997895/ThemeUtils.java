package com.mivorio.dev712412.app997895;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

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

	/**
	 * The color held by the theme attribute attr, 0 when the theme has none.
	 */
	public static int resolveColor( Context context, int attr ){
		return getColor(context, attr, 0);
	}

	/**
	 * The resource id held by the theme attribute attr, 0 when the theme has none.
	 */
	public static int resolveResourceId( Context context, int attr ){
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	/**
	 * The context with the theme themeResId applied over its own.
	 */
	public static Context getThemedContext( Context context, int themeResId ){
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text color, drawn over the theme's background.
	 */
	public static int getForegroundColor( Context themedContext ){
		return resolveColor(themedContext, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text color, or fallback when the theme has none.
	 */
	public static int getSecondaryColor( Context themedContext, int fallback ){
		return getColor(themedContext, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor( Context context, int attr, int fallback ){
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
