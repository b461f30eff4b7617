package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555076TrackInfoErrorToast implements Runnable
{
    final Audio555076 this$0;

    Audio555076TrackInfoErrorToast(final Audio555076 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of the track info dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
