/*
 * Closes the track info progress dialog and tells the user, with a long toast, that track info
 * could not be obtained.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class TrackInfoNotFoundRunnable implements Runnable
{
    final Audio555035 owner;

    TrackInfoNotFoundRunnable(final Audio555035 owner)
    {
        super();

        this.owner = owner;
    }


    @Override
    public final void run()
    {
        // track info progress dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                              Toast.LENGTH_LONG).show();
    }

}
