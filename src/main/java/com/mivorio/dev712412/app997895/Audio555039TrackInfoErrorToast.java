/*
 * Runnable that removes dialog 3 from the held Audio555010 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555039TrackInfoErrorToast implements Runnable
{
	final Audio555010 outer;

	Audio555039TrackInfoErrorToast(Audio555010 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
