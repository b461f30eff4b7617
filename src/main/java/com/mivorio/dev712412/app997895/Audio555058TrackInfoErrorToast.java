package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555058TrackInfoErrorToast implements Runnable {
   final Audio555058 this$0;

   Audio555058TrackInfoErrorToast(Audio555058 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
