package com.mivorio.dev712412.app997895;

/**
 * Fills the activity's track-info fields for the captured item from the metadata, then shows
 * dialog 2.
 */
final class Audio555034MetadataCallback implements MetadataCallback
{
	final Audio555010 this$0;
	final AudioItem val$item;

	Audio555034MetadataCallback(Audio555010 paramAudio555034, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudio555034;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata paramTrackMetadata)
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (paramTrackMetadata != null)
		{
			this.this$0.trackInfoArtist = paramTrackMetadata.artist;
			this.this$0.trackInfoAlbum = paramTrackMetadata.album;
			this.this$0.trackInfoYear = paramTrackMetadata.year;
		}
		else
		{
			// With no metadata, these fields are blanked so values from an earlier track are not
			// shown.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// showingTrackInfo is set only after every field is written, and before showDialog(2).
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
