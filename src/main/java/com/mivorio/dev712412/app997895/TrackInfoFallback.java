/*
 * Runnable used when track metadata cannot be read. It closes dialog 3 and clears the pending task
 * and item. It then fills the activity's track-info fields from the item's title and description
 * alone and opens dialog 2. Finally it logs an analytics event labelled as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoFallback implements Runnable {

	private final Audio555030 activity;
	private final AudioItem item;

	TrackInfoFallback(Audio555030 inActivity, AudioItem inItem) {
		activity = inActivity;
		item = inItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		// Reset so the new dialog starts scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
