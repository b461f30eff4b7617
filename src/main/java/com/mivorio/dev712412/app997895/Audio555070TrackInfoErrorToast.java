/*
 * Ends a failed track info lookup on Audio555015 by removing dialog 3 and showing a long toast,
 * leaving infoTask, pendingItem and the track fields untouched.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555070TrackInfoErrorToast
    implements Runnable
{

    Audio555070TrackInfoErrorToast(Audio555015 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 2 is not opened here.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio555015 activity;
}
