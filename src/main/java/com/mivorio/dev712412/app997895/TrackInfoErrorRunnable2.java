/*
 * Fallback for a failed track info lookup: clears the owner's pending request, fills the track
 * info fields from the AudioItem alone and shows dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoErrorRunnable2 implements Runnable {
    final Audio555042 owner;
    final AudioItem item;

    TrackInfoErrorRunnable2(Audio555042 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoScrollY = 0;

        // load anything we can get from the passed info
        owner.trackInfoTitle = item.title;
        // Fields the item cannot supply are set to empty strings, so nothing is left over from an
        // earlier track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
