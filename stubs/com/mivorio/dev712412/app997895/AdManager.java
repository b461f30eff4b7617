package com.mivorio.dev712412.app997895;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ads and leaves the
 * ad container empty.
 */
public final class AdManager {
	public static void loadContentAd( Activity activity, LinearLayout contentAdLayout ){
	}

	public static void onActivityCreated(){
	}

	/**
	 * Called when a screen restarts.
	 */
	public static void refresh(){
	}
}
