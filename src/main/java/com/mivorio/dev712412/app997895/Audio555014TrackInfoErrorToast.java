/*
 * Ends a track info attempt by removing dialog 3 and showing a long toast that the info is
 * unavailable, rather than opening track info dialog 2.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555014TrackInfoErrorToast implements Runnable {
    
    final Audio555010 audio;
    
    Audio555014TrackInfoErrorToast(Audio555010 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
