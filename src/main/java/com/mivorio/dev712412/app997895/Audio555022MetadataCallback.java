/*
 * Shows the metadata read for one item. It closes dialog 3 and drops the finished task and pending
 * item. It takes title and description from the item and artist, album and year from the metadata,
 * then opens dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555022MetadataCallback implements MetadataCallback
{
	final Audio555022 activity;
	final AudioItem item;
	
	Audio555022MetadataCallback(Audio555022 _activity, AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}
    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		
		// Only a null metadata object falls back to empty strings. A non-null one is copied field
		// by field, so a null album stays null.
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
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
