package com.mivorio.dev712412.app997895;

/**
 * Shows the track-info dialog from media metadata, after dismissing dialog 3.
 */
final class Audio555055$17 implements MetadataCallback {
	
	final Audio555055 activity;
	final AudioItem item;

	Audio555055$17(Audio555055 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		Audio555055.access$4900(activity);
		activity.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year blank.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Metadata has no Shoutcast field, so it is always blank here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio555055.access$4700(activity);
		activity.showingTrackInfo = true;
		Audio555055.access$5200(activity);
		activity.showDialog(2);
	    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
