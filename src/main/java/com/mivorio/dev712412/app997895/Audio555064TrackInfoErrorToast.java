/*
 * Runnable bound to an Audio555015 that removes dialog 3 and then shows the
 * unable_to_get_track_info message on that activity as a long toast.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555064TrackInfoErrorToast
    implements Runnable
{

    final com.mivorio.dev712412.app997895.Audio555015 activity;

    Audio555064TrackInfoErrorToast(Audio555015 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, com.mivorio.dev712412.app997895.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
