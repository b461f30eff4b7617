package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555064TrackInfoErrorToast
    implements Runnable
{

    final com.mivorio.dev712412.app997895.Audio555015 this$0;

    Audio555064TrackInfoErrorToast(Audio555015 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No track fields are changed on this path.
        Toast.makeText(this$0, com.mivorio.dev712412.app997895.R.string.unable_to_get_track_info, 1).show();
    }
}
