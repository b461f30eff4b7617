/*
 * Runnable that removes dialog 3 from an Audio555015 and then shows unable_to_get_track_info as a
 * long toast.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555068TrackInfoErrorToast implements Runnable {
    final Audio555015 audio;

    Audio555068TrackInfoErrorToast(Audio555015 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
