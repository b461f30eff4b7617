/*
 * Runnable that ends a track-info request on the Audio555026 instance when no metadata could be
 * read: it clears the pending task and item, shows the item's title and description with blank
 * artist, album, year and Shoutcast fields, replaces dialog 3 with dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev712412.app997895;

final class AssetErrorHandler implements Runnable
{
    private final Audio555026 outer;
    private final AudioItem finalItem;
    AssetErrorHandler(Audio555026 parent, AudioItem item)
    {
        outer = parent;
        finalItem = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = finalItem.title;
        outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = finalItem.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
