/*
 * Shows Audio555072's track info dialog with only the item's title and description after track
 * info fails. The loader, the pending item and the scroll are cleared first.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoFailedRunnable3 implements Runnable {
	final Audio555072 owner;
	final AudioItem item;
	
	TrackInfoFailedRunnable3(Audio555072 ownerParam, AudioItem itemParam) {
		owner = ownerParam;
		item = itemParam;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.trackInfoItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are emptied so values from an earlier track don't
		// show.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio555072.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
