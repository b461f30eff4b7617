/*
 * Reports a failed track info attempt: dismisses dialog 3 and shows a long error toast, and never
 * calls showDialog(2).
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555040TrackInfoErrorToast
        implements Runnable {

    /**
     * The activity is both the dialog owner and the toast's Context.
     */
    final Audio555010 activity;

    Audio555040TrackInfoErrorToast(Audio555010 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dismisses dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
