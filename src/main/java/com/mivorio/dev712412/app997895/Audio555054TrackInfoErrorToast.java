package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555054TrackInfoErrorToast
        implements Runnable {
    final Audio555010 this$0;

    Audio555054TrackInfoErrorToast(Audio555010 audio) {
        this$0 = audio;
    }

    /**
     * Removes dialog 3 and shows only a long toast; no track info dialog opens.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
