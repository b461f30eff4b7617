package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555016TrackInfoErrorToast implements Runnable {

    final Audio555010 audio555016;

    Audio555016TrackInfoErrorToast(Audio555010 audio555016) {
        this.audio555016 = audio555016;
    }

    @Override
    public final void run() {
        // 3: track info loading dialog
        audio555016.removeDialog(3);
        // Only the loading dialog is removed. No track info fields change and dialog 2 is not
        // shown.
        Toast.makeText(audio555016, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
