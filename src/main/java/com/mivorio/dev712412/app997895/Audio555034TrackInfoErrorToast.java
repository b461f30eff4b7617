/*
 * Runnable that removes dialog 3 from the held Audio555010 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555034TrackInfoErrorToast implements Runnable
{
	final Audio555010 activity;

	Audio555034TrackInfoErrorToast(Audio555010 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
