/*
 * Asset-error fallback for an Audio555073: when run, it closes dialog 3, clears trackInfoTask and
 * gettingTrackInfoItem, resets the scroll offset and shows dialog 2 using only the item's title
 * and description.
 */
package com.mivorio.dev712412.app997895;

final class Audio555073AssetErrorRunnable implements Runnable {
    final Audio555073 activity;
    final AudioItem item;

    Audio555073AssetErrorRunnable(Audio555073 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
	public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings since no metadata exists
        // here, so an earlier track's values do not carry over.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
