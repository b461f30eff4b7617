/*
 * Runnable that removes dialog 3 from the held Audio555047 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555047TrackInfoErrorToast
        implements Runnable {
    final Audio555047 audio;

    Audio555047TrackInfoErrorToast(Audio555047 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
