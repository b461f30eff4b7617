package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555021TrackInfoErrorToast implements Runnable {
    final Audio555010 this$0;

    Audio555021TrackInfoErrorToast(Audio555010 audio555021) {
        this.this$0 = audio555021;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. No track info dialog is shown on this path.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
