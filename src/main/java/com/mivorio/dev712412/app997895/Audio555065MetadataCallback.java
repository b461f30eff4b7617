/*
 * Metadata callback for an Audio555010 lookup: it closes dialog 3, clears the lookup state and
 * fills the track-info fields from the captured item and the delivered metadata. It then shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

	final class Audio555065MetadataCallback implements MetadataCallback {
		final Audio555010 activity;
		final AudioItem item;

		Audio555065MetadataCallback(Audio555010 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onMetadata(TrackMetadata metadata) {
			// Get track metadata
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.pendingTrackItem = null;
			activity.trackInfoTitle = item.title;
			if (metadata != null) {
				activity.trackInfoArtist = metadata.artist;
				activity.trackInfoAlbum = metadata.album;
				activity.trackInfoYear = metadata.year;
			} else {
				// Null metadata gives empty artist, album and year instead of leaving a previous
				// track's values in place.
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "" ;
			}
			// Shoutcast is empty on both branches, and title and description never depend on the
			// metadata.
			activity.trackInfoShoutcast = "" ;
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.trackInfoScrollY = 0;
			activity.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
