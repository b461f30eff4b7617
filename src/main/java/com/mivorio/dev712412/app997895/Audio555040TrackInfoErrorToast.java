package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555040TrackInfoErrorToast
        implements Runnable {

    final Audio555010 this$0;

    Audio555040TrackInfoErrorToast(Audio555010 audio555040) {
        this$0 = audio555040;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dismisses dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
