/*
 * Runnable that ends a failed track-info request on the Audio555078 activity. It removes dialog 3
 * and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555078TrackInfoErrorToast implements Runnable {
    final Audio555078 audio;

    Audio555078TrackInfoErrorToast(Audio555078 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of dialog 2.
        this.audio.removeDialog(3);
        // The activity itself is the Context the toast is made with.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
