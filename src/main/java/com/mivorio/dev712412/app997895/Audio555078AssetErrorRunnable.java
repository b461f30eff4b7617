/*
 * Replaces dialog 3 with the track info dialog when the track's asset file descriptor fails,
 * showing only the track's own title and description.
 */
package com.mivorio.dev712412.app997895;

final class Audio555078AssetErrorRunnable implements Runnable {
    final Audio555078 audio;
    final AudioItem item;

    Audio555078AssetErrorRunnable(Audio555078 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Both are cleared before the dialog opens, so no lookup stays marked as pending for this
        // item.
        this.audio.infoTask = null;
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        // These are blanked so that values left from an earlier track are not shown.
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
