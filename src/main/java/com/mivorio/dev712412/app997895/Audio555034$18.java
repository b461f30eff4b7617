package com.mivorio.dev712412.app997895;

/**
 * Used when the file could not be read. It shows only the title and description and blanks the
 * rest. The analytics label records this path.
 */
final class Audio555034$18 implements Runnable
{
	final Audio555034 this$0;
	final AudioItem val$item;

	Audio555034$18(Audio555034 paramAudio555034, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudio555034;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audio555034.access$4900(this.this$0);
		Audio555034.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoGenre = "";
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio555034.access$4700(this.this$0);
		// The ready flag follows the field writes and precedes showDialog(2), as in the metadata
		// path.
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
