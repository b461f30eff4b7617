package com.mivorio.dev712412.app997895;

import android.widget.Toast;

	/**
	 * Removes dialog 3 and shows a toast instead of the info dialog.
	 */
	final class Audio555065TrackInfoErrorToast implements Runnable {
		final Audio555010 this$0;

		Audio555065TrackInfoErrorToast(Audio555010 paramAudio555065) {
			this$0 = paramAudio555065;
		}

		@Override
		public final void run() {
			this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
