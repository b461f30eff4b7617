/*
 * Fills Audio555010's track info fields for the captured item from a TrackMetadata result. It then
 * removes dialog 3 and shows dialog 2, logging the MediaMetadata label.
 */
package com.mivorio.dev712412.app997895;

final class Audio555071MetadataCallback implements MetadataCallback {

	final Audio555010 outer;
	final AudioItem item;

	Audio555071MetadataCallback(final Audio555010 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void onMetadata(final TrackMetadata meta) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year instead of keeping an earlier track's
		// values. Title and description always come from the item.
		if (meta != null) {
	 		outer.trackInfoArtist = meta.artist;
	 		outer.trackInfoAlbum = meta.album;
	 		outer.trackInfoYear = meta.year;
	 	}
	 	else {
	 		outer.trackInfoArtist = "";
	 		outer.trackInfoAlbum = "";
	 		outer.trackInfoYear = "";
	 	}
        // Cleared because this path reads file metadata, not stream data.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
	 	outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
