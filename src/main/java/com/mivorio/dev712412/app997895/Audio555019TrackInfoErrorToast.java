/*
 * Ends a failed track-info request on an Audio555018 screen: dialog 3 is removed and a long toast
 * tells the user the info could not be obtained.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555019TrackInfoErrorToast implements Runnable {
    final Audio555018 owner;

    Audio555019TrackInfoErrorToast(Audio555018 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
