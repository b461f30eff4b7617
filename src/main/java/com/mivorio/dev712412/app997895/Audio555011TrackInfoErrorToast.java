/*
 * Closes dialog 3 and shows a long unable_to_get_track_info toast, which needs a Looper thread
 * such as the main thread.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555011TrackInfoErrorToast implements Runnable {
	final Audio555010 audio;

	Audio555011TrackInfoErrorToast(final Audio555010 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

};
