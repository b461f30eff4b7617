/*
 * Runnable that closes dialog 3 on an Audio555010 and shows unable_to_get_track_info as a long
 * toast.
 */
package com.mivorio.dev712412.app997895;

import android.widget.Toast;

final class Audio555075TrackInfoErrorToast implements Runnable {

	final Audio555010 owner;

	Audio555075TrackInfoErrorToast(Audio555010 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
