/*
 * Runnable that closes dialog 3 on Audio555010 and tells the user, with a long toast, that track
 * info could not be loaded.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555054TrackInfoErrorToast
        implements Runnable {
    final Audio555010 activity;

    Audio555054TrackInfoErrorToast(Audio555010 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
