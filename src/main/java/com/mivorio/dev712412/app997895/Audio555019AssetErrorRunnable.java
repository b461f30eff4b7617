/*
 * Fallback for Audio555018: removes dialog 3, clears trackInfoTask and pendingTrackInfoItem, fills
 * the track info from the item's title and description alone, and shows dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555019AssetErrorRunnable implements Runnable {
    final Audio555018 owner;
    final AudioItem track;

    Audio555019AssetErrorRunnable(Audio555018 audio, AudioItem audioItem) {
        this.owner = audio;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.track.title;
        // Tags and shoutcast are set to empty strings so a previous track's values do not carry
        // over.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
