package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555074TrackInfoErrorToast implements Runnable {

	final /* synthetic */ Audio555027 this$0;

	Audio555074TrackInfoErrorToast(Audio555027 audio) {
		this.this$0 = audio;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
