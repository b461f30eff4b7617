/*
 * Runnable that removes dialog 3 from an Audio555067 and then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555067TrackInfoErrorToast implements Runnable {
    final Audio555067 activity;

    Audio555067TrackInfoErrorToast(Audio555067 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
