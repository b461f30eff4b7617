package com.mivorio.dev712412.app997895;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. Track-info fields and showingTrackInfo are left as they
 * were.
 */
final class Audio555073TrackInfoErrorToast implements Runnable {
    final Audio555073 this$0;

    Audio555073TrackInfoErrorToast(Audio555073 audio) {
        this$0 = audio;
    }

    @Override
	public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
