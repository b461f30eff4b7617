package com.mivorio.dev712412.app997895;

import android.widget.Toast;

// Tells the user that the track info could not be loaded
final class Audio555053TrackInfoErrorToast implements Runnable {
    final Audio555015 activity;

    Audio555053TrackInfoErrorToast(Audio555015 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the message is shown.
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
