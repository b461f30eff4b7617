/*
 * Runnable for Audio555050 and one AudioItem that, when run, removes dialog 3, clears the pending
 * request and shows dialog 2 built only from the item's title and description.
 */
package com.mivorio.dev712412.app997895;

final class Audio555050AssetErrorRunnable implements Runnable
{
	final /* synthetic */ Audio555050 activity;
	final /* synthetic */ AudioItem item;

	Audio555050AssetErrorRunnable( Audio555050 audio, AudioItem item )
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog( 3 );

		// The task and item references are dropped before any field is written, so the host stops
		// holding the finished request.
		activity.trackInfoTask = null;
		activity.pendingInfoItem = null;

		// Show track information.
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		// This path has no metadata, so these fields are set to "" instead of keeping an earlier
		// track's values.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.showingTrackInfo = true;
		activity.showDialog( 2 );

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
