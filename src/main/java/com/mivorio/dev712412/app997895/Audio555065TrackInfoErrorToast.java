/*
 * Runnable that closes dialog 3 on an Audio555010 and shows unable_to_get_track_info as a long
 * toast.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

	final class Audio555065TrackInfoErrorToast implements Runnable {
		final Audio555010 activity;

		Audio555065TrackInfoErrorToast(Audio555010 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
