/*
 * Closes dialog 3 on the given screen and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audio555015 screen;


    UnableToGetInfoRunnable(Audio555015 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        screen.removeDialog(3);
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
