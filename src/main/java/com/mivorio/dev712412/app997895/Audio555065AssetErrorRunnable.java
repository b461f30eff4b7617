package com.mivorio.dev712412.app997895;

	/**
	 * Fallback when reading through an AssetFileDescriptor fails. The dialog shows only the item's
	 * own title and description.
	 */
	final class Audio555065AssetErrorRunnable implements Runnable {
		final Audio555010 this$0;
		final AudioItem val$ai;

		Audio555065AssetErrorRunnable(Audio555010 paramAudio555065, AudioItem paramAudioItem) {
			this$0 = paramAudio555065;
			val$ai = paramAudioItem;
		}

		@Override
		public final void run() {
			this$0.removeDialog(3);
			this$0.trackInfoTask = null;
			this$0.pendingTrackItem = null;
			this$0.trackInfoScrollY = 0;
			this$0.trackInfoTitle = val$ai.title;
			// Blanked so values from an earlier track are not shown.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "" ;
			this$0.trackInfoShoutcast = "" ;
			this$0.trackInfoDescription = val$ai.description;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
