/*
 * Closes dialog 3 on the Audio555015 screen and shows a long toast instead of track info; no track
 * fields are set.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555060TrackInfoErrorToast implements Runnable {

	Audio555060TrackInfoErrorToast(Audio555015 outer) {
		this.outer = outer;
	}

	final Audio555015 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
