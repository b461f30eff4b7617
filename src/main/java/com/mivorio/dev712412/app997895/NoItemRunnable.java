/*
 * Runs on the owning Audio555017 screen when no track info can be had: it removes dialog 3, then
 * shows a long toast saying so.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Audio555017 outer;

    NoItemRunnable(Audio555017 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
