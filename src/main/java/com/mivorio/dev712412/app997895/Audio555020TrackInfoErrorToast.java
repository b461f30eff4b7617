/*
 * Runnable that closes dialog 3 on the activity, then shows the unable_to_get_track_info string as
 * a long toast. Run it on a thread with a Looper, such as the UI thread.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555020TrackInfoErrorToast implements Runnable {

final Audio555010 audio;

Audio555020TrackInfoErrorToast(final Audio555010 audio) {
    this.audio = audio;
}

    @Override
    public final void run() {

        audio.removeDialog(3);

        Toast.makeText(
                        audio,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG)
                .show();
    }
}
