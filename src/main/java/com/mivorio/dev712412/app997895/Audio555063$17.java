package com.mivorio.dev712412.app997895;

    /**
     * Fills the track info fields from metadata and shows dialog 2.
     */
    final class Audio555063$17 implements MetadataCallback {

        Audio555063$17(Audio555063 audio, AudioItem a1) {
            owner = audio;
            item = a1;
        }

        @Override
        public final void onMetadata(TrackMetadata m) {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
            Audio555063.access$4900(owner);
            owner.trackInfoTitle = item.title;
            // Null metadata leaves artist, album and genre empty rather than null. Title and
            // description always come from the item.
            if (m == null) {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoGenre = "";
            } else {
                owner.trackInfoArtist = m.artist;
                owner.trackInfoAlbum = m.album;
                owner.trackInfoGenre = m.genre;
            }
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            Audio555063.access$4700(owner);
            owner.showingTrackInfo = true;
            Audio555063.access$5200(owner);
            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        final Audio555063 owner;
        final AudioItem item;
    }
