/*
 * Runs on an Audio555010 screen when a track's file cannot be opened for metadata. It still opens
 * track-info dialog 2, filled only from the AudioItem's title and description, and then logs an
 * analytics event labelled as the asset error path.
 */
package com.mivorio.dev712412.app997895;

final class Audio555021AssetErrorRunnable implements Runnable {
    final Audio555010 activity;
    final AudioItem track;

    Audio555021AssetErrorRunnable(Audio555010 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        // Both request fields are nulled on every ending path in these callbacks, whether metadata
        // was read or this fallback ran.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        // Here the dialog is prepared before the fields are set. Only the track's title and
        // description are shown.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
