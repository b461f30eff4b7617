/*
 * Runnable that closes dialog 3 on the Audio555030 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	private final Audio555030 activity;

	TrackInfoErrorToast(Audio555030 inActivity) {
		activity = inActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
