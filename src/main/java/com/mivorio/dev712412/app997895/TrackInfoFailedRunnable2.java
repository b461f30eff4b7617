/*
 * Runs after a failed track-info lookup: removes the owner's dialog 3 and shows a long toast with
 * the unable_to_get_track_info message.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class TrackInfoFailedRunnable2 implements Runnable {
    final Audio555048 owner;

    TrackInfoFailedRunnable2(Audio555048 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        
    }
}
