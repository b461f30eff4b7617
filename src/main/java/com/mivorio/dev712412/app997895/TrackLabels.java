package com.mivorio.dev712412.app997895;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/**
 * Titles of the listed screens, used as fallback share text and as the dashboard's tile titles.
 */
public final class TrackLabels {
	/**
	 * The title of the screen at index in R.array.activity_000_classes, or the app's name for -1.
	 */
	public static String getLabel( Context context, int index ){
		if( index < 0 ){
			return context.getString(R.string.app_name);
		}
		String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
		return context.getString(context.getResources().getIdentifier(className + "_activity_title", "string", context.getPackageName()));
	}

	/**
	 * Up closes the screen.
	 */
	public static boolean handleOptionsItem( Activity activity, MenuItem item ){
		if( item.getItemId() == android.R.id.home ){
			activity.finish();
			return true;
		}
		return false;
	}
}
