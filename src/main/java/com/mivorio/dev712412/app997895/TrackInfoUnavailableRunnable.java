/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Audio555072 owner;
	
	TrackInfoUnavailableRunnable(Audio555072 ownerParam) {
		owner = ownerParam;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
