/*
 * Asset-error fallback for an Audio555010: when run, it closes dialog 3, clears the lookup task
 * and pending item, and rebuilds the track-info fields from the captured item before showing
 * dialog 2.
 */
package com.mivorio.dev712412.app997895;

	final class Audio555065AssetErrorRunnable implements Runnable {
		final Audio555010 activity;
		final AudioItem item;

		Audio555065AssetErrorRunnable(Audio555010 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.pendingTrackItem = null;
			activity.trackInfoScrollY = 0;
			activity.trackInfoTitle = item.title;
			// Artist, album, year and shoutcast are blanked because no metadata is available on
			// this path, so no earlier track's values remain.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "" ;
			activity.trackInfoShoutcast = "" ;
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
