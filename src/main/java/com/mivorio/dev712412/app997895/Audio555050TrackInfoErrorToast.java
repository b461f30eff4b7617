/*
 * Runnable that closes dialog 3 on the Audio555050 activity and shows a long toast saying track
 * info could not be loaded.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555050TrackInfoErrorToast implements Runnable
{
	final /* synthetic */ Audio555050 activity;

	Audio555050TrackInfoErrorToast( Audio555050 audio )
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
