package com.mivorio.dev712412.app997895;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) instead of the track info.
 */
final class Audio555024TrackInfoErrorToast implements Runnable {
	final /* synthetic */ Audio555010 this$0;

	Audio555024TrackInfoErrorToast(Audio555010 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
