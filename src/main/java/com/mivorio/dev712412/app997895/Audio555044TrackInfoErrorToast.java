/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long error toast in place
 * of dialog 2.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555044TrackInfoErrorToast implements Runnable {
    Audio555044TrackInfoErrorToast(Audio555044 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Used both as the dialog owner and as the toast's Context.
     */
    private final Audio555044 activity;
}
