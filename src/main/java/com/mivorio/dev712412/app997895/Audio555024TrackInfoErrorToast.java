/*
 * Runnable that removes dialog 3, then shows the unable_to_get_track_info string as a long toast
 * on the activity.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555024TrackInfoErrorToast implements Runnable {
	final /* synthetic */ Audio555010 activity;

	Audio555024TrackInfoErrorToast(Audio555010 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
