/*
 * Runnable that closes dialog 3 on the Audio555026 instance and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class NoItemHandler implements Runnable
{
    private final Audio555026 outer;
    NoItemHandler(Audio555026 parent)
    {
        outer = parent;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
