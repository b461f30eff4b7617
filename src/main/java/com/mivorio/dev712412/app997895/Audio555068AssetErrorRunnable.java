/*
 * Fallback for an Audio555015 when reading through an asset fails: when run, it closes dialog 3,
 * clears infoTask and pendingItem, resets the scroll offset and shows dialog 2 with only the
 * item's title and description.
 */
package com.mivorio.dev712412.app997895;

final class Audio555068AssetErrorRunnable implements Runnable {
    final Audio555015 audio;
    final AudioItem item;

    Audio555068AssetErrorRunnable(Audio555015 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackTitle = this.item.title;
        // The remaining text fields are emptied so nothing from a previously shown track is
        // displayed.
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
