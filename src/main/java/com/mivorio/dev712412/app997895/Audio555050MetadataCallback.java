package com.mivorio.dev712412.app997895;

/**
 * Shows the track info dialog once metadata for the item has arrived.
 */
final class Audio555050MetadataCallback implements MetadataCallback
{
	final /* synthetic */ Audio555050 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio555050MetadataCallback( Audio555050 audio, AudioItem item )
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onMetadata( TrackMetadata metadata )
	{
		this$0.removeDialog( 3 );

		this$0.trackInfoTask = null;
		this$0.pendingInfoItem = null;

		// Show track information.
		this$0.trackInfoTitle = val$item.title;
		// Without metadata, the fields are set to empty strings so values from a previously shown
		// track do not remain.
		if (metadata != null)
		{
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// This metadata never supplies Shoutcast data, so that field is always cleared.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog( 2 );

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
