/*
 * Runnable for when a track's file can't be opened to read its metadata. It ends the pending
 * track-info request on the Audio555076 activity and shows dialog 2 with a fixed set of field
 * values. Every trackInfo field is written before showDialog(2) is called.
 */
package com.mivorio.dev712412.app997895;

final class Audio555076AssetErrorRunnable implements Runnable
{
    final Audio555076 activity;
    final AudioItem item;

    Audio555076AssetErrorRunnable(final Audio555076 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Shows the same info dialog as the metadata path, but only the item's title and description
     * are filled in.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both request references are set to null here, as in the metadata path, because this
        // request has now ended.
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // The event label marks this as the error path, apart from the "MediaMetadata" label of
        // the callback.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
