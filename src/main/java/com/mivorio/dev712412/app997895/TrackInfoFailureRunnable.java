/*
 * Dismisses dialog 3 on the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    private final Audio555015 activity;

    TrackInfoFailureRunnable(Audio555015 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
