/*
 * Runnable tied to one Audio555036 and one AudioItem that, when run, shows dialog 2 built only
 * from the item's title and description. It also records the event under the AssetFileDescriptor
 * error label.
 */
package com.mivorio.dev712412.app997895;

final class Audio555036AssetErrorRunnable implements Runnable {
    final Audio555036 audio;
    final AudioItem item;

    Audio555036AssetErrorRunnable(final Audio555036 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The host's task and pending-item references are cleared before any field is written, so
        // the host stops holding this finished request.
        this.audio.trackInfoTask = null; this.audio.pendingItem = null;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackTitle = this.item.title;
        // Fields this path has no data for get "", so dialog 2 never shows values from a previous
        // track.
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
