/*
 * A Runnable that shows the track info dialog for an item whose metadata could not be read. It
 * fills the owner's fields from the item's title and description, blanks the rest, and logs an
 * analytics event.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoErrorRunnable3 implements Runnable {

    final Audio555015 owner;
    final AudioItem item;

    TrackInfoErrorRunnable3(Audio555015 localOwner, AudioItem item) {
        owner = localOwner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);    // track info progress dialog
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackTitle = item.title;
        // Blanking these fields keeps an earlier track's values from showing.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);    // track info dialog

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
