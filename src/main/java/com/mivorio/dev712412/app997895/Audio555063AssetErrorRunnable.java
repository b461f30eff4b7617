/*
 * Fallback for one item on Audio555010. It closes dialog 3, clears trackInfoTask and
 * pendingTrackItem, resets the scroll and opens dialog 2, then records an analytics event whose
 * label marks this path.
 */
package com.mivorio.dev712412.app997895;

    /**
     * Shows the item's title and description, with every metadata field blank.
     */
    final class Audio555063AssetErrorRunnable implements Runnable {

        Audio555063AssetErrorRunnable(Audio555010 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // Clearing these matches what the metadata callback does, so both paths leave the same
            // state.
            owner.trackInfoTask = null;
            owner.pendingTrackItem = null;
            owner.trackInfoScrollY = 0;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            // This label differs from the MediaMetadata label that the metadata callback sends.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        final Audio555010 owner;
        final AudioItem item;
    }
