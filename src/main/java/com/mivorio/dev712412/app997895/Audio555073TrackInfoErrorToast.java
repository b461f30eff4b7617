/*
 * Runnable that removes dialog 3 from an Audio555073 and shows unable_to_get_track_info as a long
 * toast.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555073TrackInfoErrorToast implements Runnable {
    final Audio555073 activity;

    Audio555073TrackInfoErrorToast(Audio555073 audio) {
        activity = audio;
    }

    @Override
	public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
