/*
 * When run, closes dialog 3 on the owner screen and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555027TrackInfoErrorToast
    implements Runnable
{

    Audio555027TrackInfoErrorToast(Audio555027 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Serves both as the screen whose dialog is removed and as the toast's context.
     */
    final Audio555027 owner;
}
