/*
 * Runnable bound to an Audio555049 and an AudioItem that, when run, clears infoTask and
 * pendingAudioItem and fills track info from the item alone. It then shows dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555049AssetErrorRunnable implements Runnable {
    final Audio555049 outer;
    final AudioItem item;

    Audio555049AssetErrorRunnable(Audio555049 audio, final AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // These references are cleared before the fields are written, so the host stops holding
        // the request this runnable ends.
        outer.infoTask = null;
        outer.pendingAudioItem = null;

        outer.trackInfoScrollY = 0;

        outer.trackInfoTitle = item.title;
        // Without metadata on this path, artist, album, year and shoutcast are blanked instead of
        // left from a previous track.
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
