/*
 * Runnable that removes dialog 3 from an Audio555076 and then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555076TrackInfoErrorToast implements Runnable
{
    final Audio555076 activity;

    Audio555076TrackInfoErrorToast(final Audio555076 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
