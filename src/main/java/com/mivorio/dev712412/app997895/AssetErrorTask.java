/*
 * Runnable that shuts dialog 3 on the owner and opens dialog 2, filled only with the item's title
 * and description. It blanks the tag fields, resets the scroll, clears the pending task and item,
 * and logs the AssetFileDescriptor error case to analytics.
 */
package com.mivorio.dev712412.app997895;

final class AssetErrorTask implements Runnable
{
    final Audio555013 owner;
    final AudioItem item;

    AssetErrorTask(Audio555013 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
