/*
 * Fallback run on the path logged as an AssetFileDescriptor error. It closes dialog 3, clears
 * trackInfoTask and pendingTrackItem, and resets the scroll offset. It fills title and description
 * from the item, leaves artist, album, year and shoutcast empty, then opens dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555033AssetErrorRunnable
implements Runnable {
    final /* synthetic */ Audio555010 audio;
    final /* synthetic */ AudioItem item;

    Audio555033AssetErrorRunnable(Audio555010 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        // Every field is set before this call, so dialog 2 shows this item and not values left
        // from an earlier one.
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
