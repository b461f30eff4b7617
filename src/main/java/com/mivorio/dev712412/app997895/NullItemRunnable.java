/*
 * Removes dialog 3 of the given Audio555018 activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class NullItemRunnable implements Runnable {
    final Audio555018 activity;

    NullItemRunnable(Audio555018 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
