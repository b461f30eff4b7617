package com.mivorio.dev712412.app997895;

	final class TrackInfoCallback implements MetadataCallback {
final Audio555010 this$0;
final AudioItem val$curItem;

TrackInfoCallback(Audio555010 main, AudioItem curItem) {
	this$0 = main;
	this.val$curItem = curItem;
}

@Override
public final void onMetadata(TrackMetadata trackMetadata) {
		// The dialog with id 3 is removed before dialog 2 is shown. Null metadata clears artist,
		// album and year rather than keeping values from an earlier track.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$curItem.title;
		if (trackMetadata != null) {
			this$0.trackInfoArtist = trackMetadata.artist;
			this$0.trackInfoAlbum = trackMetadata.album;
			this$0.trackInfoYear = trackMetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Cleared on every call so stream text from a previous track does not linger.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$curItem.description;
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
}
}
