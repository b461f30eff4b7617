/*
 * Closes dialog 3 on the outer Audio555010 screen and shows a long toast; no track info field or
 * flag is changed.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555056TrackInfoErrorToast implements Runnable {
    final Audio555010 outer;

    Audio555056TrackInfoErrorToast(Audio555010 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
