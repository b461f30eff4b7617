/*
 * Shows dialog 2 for an item with only its title and description, after removing dialog 3 and
 * clearing trackInfoTask and pendingTrackItem on Audio555010.
 */
package com.mivorio.dev712412.app997895;

final class Audio555014AssetErrorRunnable implements Runnable {
    final Audio555010 audio;
    final AudioItem item;
    
    Audio555014AssetErrorRunnable(Audio555010 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        // Tags and shoutcast are blanked so values from a previously shown track do not reappear.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
