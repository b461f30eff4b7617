/*
 * Runs on an Audio555010 screen when the track's file cannot be opened. It closes the loading
 * dialog, clears the request state and fills the shared track-info fields from the AudioItem
 * alone, then shows dialog 2 and logs the asset error label.
 */
package com.mivorio.dev712412.app997895;

final class Audio555025AssetErrorRunnable implements Runnable {
    final Audio555010 audio;
    final AudioItem item;

    Audio555025AssetErrorRunnable(Audio555010 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the same track info dialog with only the item's title and description. All other
     * fields are blanked.
     */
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
        // Setting showingTrackInfo before showDialog means the flag is already true when dialog 2
        // is requested.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
