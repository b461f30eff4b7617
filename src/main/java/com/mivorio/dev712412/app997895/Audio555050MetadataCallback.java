/*
 * Callback that writes one AudioItem's track info into Audio555050 from a metadata result and then
 * shows dialog 2. The title and description come from the item, and artist, album and year come
 * from the metadata when present.
 */
package com.mivorio.dev712412.app997895;

final class Audio555050MetadataCallback implements MetadataCallback
{
	final /* synthetic */ Audio555050 activity;
	final /* synthetic */ AudioItem item;

	Audio555050MetadataCallback( Audio555050 audio, AudioItem item )
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata( TrackMetadata metadata )
	{
		activity.removeDialog( 3 );

		activity.trackInfoTask = null;
		activity.pendingInfoItem = null;

		// Show track information.
		activity.trackInfoTitle = item.title;
		// Null metadata sets the three fields to "". Non-null metadata is copied as it is, so a
		// null field in it stays null.
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.showingTrackInfo = true;
		// All fields and the scroll reset are written before showDialog(2) is called.
		activity.trackInfoScrollY = 0;
		activity.showDialog( 2 );

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
