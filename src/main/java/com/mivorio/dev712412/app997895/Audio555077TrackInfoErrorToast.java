package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555077TrackInfoErrorToast implements Runnable {
    final Audio555077 this$0;

    Audio555077TrackInfoErrorToast(Audio555077 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
