/*
 * Removes dialog 3 of Audio555013 and shows a long unable_to_get_track_info toast, leaving every
 * track info field untouched.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555013TrackInfoErrorToast
    implements Runnable
{

    Audio555013TrackInfoErrorToast(Audio555013 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio555013 audio;
}
