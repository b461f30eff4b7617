package com.mivorio.dev712412.app997895;

import android.widget.Toast;

// Tells the user that the track info could not be loaded
final class Audio555053TrackInfoErrorToast implements Runnable {
    final Audio555015 this$0;

    Audio555053TrackInfoErrorToast(Audio555015 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the message is shown.
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
