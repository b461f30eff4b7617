package com.mivorio.dev712412.app997895;

/**
 * Fills the activity's track-info fields for the captured item from the metadata, then shows
 * dialog 2.
 */
final class Audio555034$17 implements MetadataCallback
{
	final Audio555034 this$0;
	final AudioItem val$item;

	Audio555034$17(Audio555034 paramAudio555034, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudio555034;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata paramTrackMetadata)
	{
		this.this$0.removeDialog(3);
		Audio555034.access$4900(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (paramTrackMetadata != null)
		{
			this.this$0.trackInfoArtist = paramTrackMetadata.artist;
			this.this$0.trackInfoAlbum = paramTrackMetadata.album;
			this.this$0.trackInfoGenre = paramTrackMetadata.genre;
		}
		else
		{
			// With no metadata, these fields are blanked so values from an earlier track are not
			// shown.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoGenre = "";
		}
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio555034.access$4700(this.this$0);
		// trackInfoReady is set only after every field is written, and before showDialog(2).
		this.this$0.trackInfoReady = true;
		Audio555034.access$5200(this.this$0);
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
