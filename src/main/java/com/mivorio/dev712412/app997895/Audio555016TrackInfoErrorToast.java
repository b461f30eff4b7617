/*
 * Dismisses dialog 3 and shows a long toast with unable_to_get_track_info; no trackInfo field or
 * pending task reference is touched.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555016TrackInfoErrorToast implements Runnable {

    final Audio555010 activity;

    Audio555016TrackInfoErrorToast(Audio555010 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 3: track info loading dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
