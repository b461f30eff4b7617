/*
 * Removes dialog 3 on Audio555027 and shows a long unable_to_get_track_info toast. Dialog 2 does
 * not open, and the track info fields stay unchanged.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555074TrackInfoErrorToast implements Runnable {

	final /* synthetic */ Audio555027 activity;

	Audio555074TrackInfoErrorToast(Audio555027 audio) {
		this.activity = audio;
	}

	@Override
	public void run() {
		this.activity.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
