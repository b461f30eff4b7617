package com.mivorio.dev712412.app997895;

	/**
	 * Fallback when reading through an AssetFileDescriptor fails. The dialog shows only the item's
	 * own title and description.
	 */
	final class Audio555065$18 implements Runnable {
		final Audio555065 this$0;
		final AudioItem val$ai;

		Audio555065$18(Audio555065 paramAudio555065, AudioItem paramAudioItem) {
			this$0 = paramAudio555065;
			val$ai = paramAudioItem;
		}

		@Override
		public final void run() {
			this$0.removeDialog(3);
			Audio555065.access$4900(this$0);
			Audio555065.access$5200(this$0);
			this$0.infoTitle = val$ai.title;
			// Blanked so values from an earlier track are not shown.
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "" ;
			this$0.infoComment = "" ;
			this$0.infoDescription = val$ai.description;
			Audio555065.access$4700(this$0);
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
