/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable
{
	final Audio555015 outer;

	UnableToGetInfoTask(Audio555015 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
