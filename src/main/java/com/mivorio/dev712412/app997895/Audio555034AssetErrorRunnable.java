/*
 * Runnable bound to one Audio555010 and one AudioItem that, when run, fills the host's track-info
 * fields from the item alone and shows dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555034AssetErrorRunnable implements Runnable
{
	final Audio555010 activity;
	final AudioItem item;

	Audio555034AssetErrorRunnable(Audio555010 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast have no source on this path, so they are set to empty
		// strings rather than left holding an earlier track's values.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		// The label "Error (AssetFileDescriptor)" keeps this path apart from the "MediaMetadata"
		// path in the logged events.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
