package com.mivorio.dev712412.app997895;

/**
 * Used when the file could not be read. It shows only the title and description and blanks the
 * rest. The analytics label records this path.
 */
final class Audio555034AssetErrorRunnable implements Runnable
{
	final Audio555010 this$0;
	final AudioItem val$item;

	Audio555034AssetErrorRunnable(Audio555010 paramAudio555034, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudio555034;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// The ready flag follows the field writes and precedes showDialog(2), as in the metadata
		// path.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
