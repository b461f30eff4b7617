/*
 * Runnable that removes dialog 3 from the activity, then shows the unable_to_get_track_info string
 * as a long toast, using the activity as Context.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555031TrackInfoErrorToast
		implements Runnable {
	private final com.mivorio.dev712412.app997895.Audio555010 activity;
	Audio555031TrackInfoErrorToast(com.mivorio.dev712412.app997895.Audio555010 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
