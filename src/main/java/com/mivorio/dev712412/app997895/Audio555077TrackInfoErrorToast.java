/*
 * Runnable that removes dialog 3 on the Audio555077 activity and shows a long toast saying the
 * track info could not be read.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555077TrackInfoErrorToast implements Runnable {
    final Audio555077 activity;

    Audio555077TrackInfoErrorToast(Audio555077 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
