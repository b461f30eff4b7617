/*
 * Runnable that closes dialog 3 on the activity and shows the unable_to_get_track_info string as a
 * long toast. It must run on a thread with a Looper.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555022TrackInfoErrorToast
	implements Runnable
{
	final Audio555022 activity;
	
	Audio555022TrackInfoErrorToast(Audio555022 _activity)
	{
		activity = _activity;
	}
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Let user know something is amiss
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
