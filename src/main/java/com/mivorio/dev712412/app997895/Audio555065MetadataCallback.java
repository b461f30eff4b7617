package com.mivorio.dev712412.app997895;

	/**
	 * Fills the track info fields from the metadata and replaces dialog 3 with dialog 2.
	 */
	final class Audio555065MetadataCallback implements MetadataCallback {
		final Audio555010 this$0;
		final AudioItem val$ai;

		Audio555065MetadataCallback(Audio555010 paramAudio555065, AudioItem paramAudioItem) {
			this$0 = paramAudio555065;
			val$ai = paramAudioItem;
		}

		@Override
		public final void onMetadata(TrackMetadata metadata) {
			// Get track metadata
			this$0.removeDialog(3);
			this$0.trackInfoTask = null;
			this$0.pendingTrackItem = null;
			this$0.trackInfoTitle = val$ai.title;
			// Null metadata blanks artist, album and year so values from an earlier track are not
			// shown.
			if (metadata != null) {
				this$0.trackInfoArtist = metadata.artist;
				this$0.trackInfoAlbum = metadata.album;
				this$0.trackInfoYear = metadata.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "" ;
			}
			// The comment is always cleared; metadata never supplies it.
			this$0.trackInfoShoutcast = "" ;
			this$0.trackInfoDescription = val$ai.description;
			this$0.showingTrackInfo = true;
			this$0.trackInfoScrollY = 0;
			this$0.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
