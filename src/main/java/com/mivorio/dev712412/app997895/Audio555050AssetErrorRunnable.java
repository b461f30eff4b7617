package com.mivorio.dev712412.app997895;

/**
 * Fallback when the track's metadata cannot be read. Shows the dialog with only the item's title
 * and description, and clears the other fields.
 */
final class Audio555050AssetErrorRunnable implements Runnable
{
	final /* synthetic */ Audio555050 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio555050AssetErrorRunnable( Audio555050 audio, AudioItem item )
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );

		this$0.trackInfoTask = null;
		this$0.pendingInfoItem = null;

		// Show track information.
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
