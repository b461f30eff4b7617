/*
 * Receives the result of a metadata lookup for one AudioItem, writes the host's track-info fields
 * and then shows dialog 2. Title and description always come from the item, while artist, album
 * and year come from the metadata when it is present.
 */
package com.mivorio.dev712412.app997895;

final class Audio555034MetadataCallback implements MetadataCallback
{
	final Audio555010 activity;
	final AudioItem item;

	Audio555034MetadataCallback(Audio555010 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null result is handled like an empty one, and all three fields become "". Non-null
		// metadata is copied field by field as it is, so a null artist in it stays null here.
		if (metadata != null)
		{
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// showingTrackInfo is set only after every field is written, and before showDialog(2).
		this.activity.showingTrackInfo = true;
		// The scroll value is reset to 0 here as on the error path, before showDialog(2) runs.
		this.activity.trackInfoScrollY = 0;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
