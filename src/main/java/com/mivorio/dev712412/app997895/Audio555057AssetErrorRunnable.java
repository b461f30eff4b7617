/*
 * Runnable for Audio555057 that answers a failed asset read: it ends the request held in
 * pendingTask and pendingItem, fills only title and description from the item, and opens dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555057AssetErrorRunnable implements Runnable {
    final Audio555057 outer;
    final AudioItem item;

    Audio555057AssetErrorRunnable(Audio555057 owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        // The scroll offset is reset so the new item does not reuse the old position.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
