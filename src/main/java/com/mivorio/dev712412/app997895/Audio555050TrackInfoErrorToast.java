package com.mivorio.dev712412.app997895;

import android.widget.Toast;

/**
 * Used when no track info can be shown. Dialog 3 is removed and a toast appears instead of dialog
 * 2.
 */
final class Audio555050TrackInfoErrorToast implements Runnable
{
	final /* synthetic */ Audio555050 this$0;

	Audio555050TrackInfoErrorToast( Audio555050 audio )
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		Toast.makeText( this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
