package com.mivorio.dev712412.app997895;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * with the activity as Context.
 */
final class Audio555025TrackInfoErrorToast implements Runnable {
    final Audio555010 audio;

    Audio555025TrackInfoErrorToast(Audio555010 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
