/*
 * Handles a failed track info lookup on Audio555010 by removing dialog 3 and showing a long toast.
 * No track info field is changed and dialog 2 is not opened.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555069TrackInfoErrorToast implements Runnable {
    final Audio555010 outer;
    
    Audio555069TrackInfoErrorToast(Audio555010 outer) {
	super();
	this.outer = outer;
    }
    
    @Override
    public final void run() {
	this.outer.removeDialog(3);
	// Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
	Toast.makeText(this.outer,
		       R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
	    .show();
    }
}
