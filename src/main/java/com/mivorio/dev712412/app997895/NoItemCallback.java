/*
 * Runnable that closes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

	final class NoItemCallback implements Runnable {
final Audio555010 activity;

NoItemCallback(Audio555010 main) {
	activity = main;
}

@Override
public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
