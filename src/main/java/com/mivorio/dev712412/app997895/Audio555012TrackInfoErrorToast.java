/*
 * Closes dialog 3 and reports in a long toast that the track info could not be obtained, so dialog
 * 2 never opens.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555012TrackInfoErrorToast implements Runnable {
          final Audio555012 activity;

           Audio555012TrackInfoErrorToast(Audio555012 activity) {
      		this.activity = activity;
	}

           @Override
           public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
          }
}
