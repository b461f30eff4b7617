/*
 * Shows dialog 2 for an item with just its title and description after removing dialog 3, and
 * blanks artist, album, year and shoutcast on Audio555010.
 */
package com.mivorio.dev712412.app997895;

final class Audio555020AssetErrorRunnable implements Runnable {

final Audio555010 audio;
final AudioItem item;

Audio555020AssetErrorRunnable(final Audio555010 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
}

    @Override
    public final void run() {

        // Always show some Track Info right away
        audio.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackItem leaves no reference to the lookup that
        // ended.
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;

        audio.trackInfoScrollY = 0;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Remember to show later
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        // Logged under the asset error label rather than MediaMetadata.
        Analytics
                .trackEvent("Audio",
                        "Show Track Info",
                        "Error (AssetFileDescriptor)");
    }
}
