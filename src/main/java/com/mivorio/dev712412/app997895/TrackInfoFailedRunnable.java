/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string when track
 * info can't be fetched.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    private final Audio555015 audio;

    TrackInfoFailedRunnable(Audio555015 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(
            audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }
}
