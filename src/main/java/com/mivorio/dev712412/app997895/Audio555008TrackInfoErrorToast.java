/*
 * Dismisses dialog 3 and shows a long toast saying track info is unavailable; the stored trackInfo
 * fields are left unchanged.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555008TrackInfoErrorToast implements Runnable {

    final Audio555010 outer;

    Audio555008TrackInfoErrorToast(Audio555010 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
