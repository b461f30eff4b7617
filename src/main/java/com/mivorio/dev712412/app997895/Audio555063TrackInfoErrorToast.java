/*
 * Runnable that, when run, removes dialog 3 from its Audio555010 owner and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

    final class Audio555063TrackInfoErrorToast implements Runnable {

        Audio555063TrackInfoErrorToast(Audio555010 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio555010 owner;
    }
