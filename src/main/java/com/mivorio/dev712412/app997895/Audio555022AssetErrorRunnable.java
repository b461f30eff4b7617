/*
 * Fallback that shows track info from the item alone. It closes dialog 3 and clears the request
 * state. It takes title and description from the item and leaves artist, album, year and shoutcast
 * empty. Then it opens dialog 2 and logs the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app997895;

final class Audio555022AssetErrorRunnable
	implements Runnable
{
	final Audio555022 activity;
	final AudioItem item;
	
	Audio555022AssetErrorRunnable(Audio555022 _activity, AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoScrollY = 0;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
