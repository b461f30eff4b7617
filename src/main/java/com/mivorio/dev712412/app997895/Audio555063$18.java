package com.mivorio.dev712412.app997895;

    /**
     * Shows the item's title and description, with every metadata field blank.
     */
    final class Audio555063$18 implements Runnable {

        Audio555063$18(Audio555063 audio, AudioItem a1) {
            owner = audio;
            item = a1;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Audio555063.access$4900(owner);
            Audio555063.access$5200(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            Audio555063.access$4700(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        final Audio555063 owner;
        final AudioItem item;
    }
