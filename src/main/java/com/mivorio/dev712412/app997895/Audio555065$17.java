package com.mivorio.dev712412.app997895;

	/**
	 * Fills the track info fields from the metadata and replaces dialog 3 with dialog 2.
	 */
	final class Audio555065$17 implements MetadataCallback {
		final Audio555065 this$0;
		final AudioItem val$ai;

		Audio555065$17(Audio555065 paramAudio555065, AudioItem paramAudioItem) {
			this$0 = paramAudio555065;
			val$ai = paramAudioItem;
		}

		@Override
		public final void onMetadata(TrackMetadata metadata) {
			// Get track metadata
			this$0.removeDialog(3);
			Audio555065.access$4900(this$0);
			this$0.infoTitle = val$ai.title;
			// Null metadata blanks artist, album and genre so values from an earlier track are not
			// shown.
			if (metadata != null) {
				this$0.infoArtist = metadata.artist;
				this$0.infoAlbum = metadata.album;
				this$0.infoGenre = metadata.genre;
			} else {
				this$0.infoArtist = "";
				this$0.infoAlbum = "";
				this$0.infoGenre = "" ;
			}
			// The comment is always cleared; metadata never supplies it.
			this$0.infoComment = "" ;
			this$0.infoDescription = val$ai.description;
			Audio555065.access$4700(this$0) ;
			this$0.showingTrackInfo = true;
			Audio555065.access$5200(this$0) ;
			this$0.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
