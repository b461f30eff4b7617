/*
 * Runnable that removes dialog 3 from Audio555015 and shows a long toast that track info could not
 * be loaded.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555062TrackInfoErrorToast implements Runnable {
    final Audio555015 outer;

    Audio555062TrackInfoErrorToast(Audio555015 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
