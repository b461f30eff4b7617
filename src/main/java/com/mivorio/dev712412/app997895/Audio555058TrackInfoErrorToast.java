/*
 * Error path for track info on Audio555058. It closes dialog 3 and shows a long toast, leaving the
 * track info fields and showingTrackInfo untouched.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555058TrackInfoErrorToast implements Runnable {
   final Audio555058 activity;

   Audio555058TrackInfoErrorToast(Audio555058 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
