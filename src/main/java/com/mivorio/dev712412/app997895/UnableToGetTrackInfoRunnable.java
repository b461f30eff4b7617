/*
 * A Runnable that removes the owner's track info progress dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio555015 owner;

    UnableToGetTrackInfoRunnable(Audio555015 localOwner) {
        owner = localOwner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);    // track info progress dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
