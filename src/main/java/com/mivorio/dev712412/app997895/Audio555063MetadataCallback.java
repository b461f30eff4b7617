/*
 * Completes a metadata lookup on Audio555010: the pending trackInfoTask and pendingTrackItem are
 * cleared, the track info fields are filled, dialog 2 is shown and a MediaMetadata analytics event
 * is logged.
 */
package com.mivorio.dev712412.app997895;

    final class Audio555063MetadataCallback implements MetadataCallback {

        Audio555063MetadataCallback(Audio555010 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            // The request is closed out first: dialog 3 goes and the pending task and item are
            // cleared.
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.pendingTrackItem = null;
            owner.trackInfoTitle = item.title;
            // Null metadata leaves artist, album and year empty rather than null. Title and
            // description always come from the item.
            if (metadata == null) {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            } else {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoYear = metadata.year;
            }
            // Shoutcast is always blanked, and the scroll offset is reset, before showDialog so
            // the dialog reads this item's values.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.trackInfoScrollY = 0;
            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        final Audio555010 owner;
        final AudioItem item;
    }
