/*
 * Runnable for Audio555047 and one AudioItem that, when run, clears the pending request and shows
 * dialog 2 filled only from the item's title and description.
 */
package com.mivorio.dev712412.app997895;

final class Audio555047AssetErrorRunnable implements Runnable {
    final Audio555047 audio;
    final AudioItem item;

    Audio555047AssetErrorRunnable(Audio555047 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Both pending references are cleared before any field is written, so the host no longer
        // holds the finished request.
        this.audio.trackInfoTask = null; this.audio.pendingItem = null;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        // The fields this path cannot fill are set to "", so no earlier track's values remain in
        // them.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
