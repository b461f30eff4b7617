/*
 * Shows the track-info dialog on the outer Audio555017 for one item, filling only its title and
 * description, then logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class AssetOpenFailedRunnable implements Runnable {
    final Audio555017 outer;
    final AudioItem item;

    AssetOpenFailedRunnable(Audio555017 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // The pending metadata task and item are cleared, and every track-info field is assigned
        // before showDialog(2). Artist, album, year and shoutcast are left empty.
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
