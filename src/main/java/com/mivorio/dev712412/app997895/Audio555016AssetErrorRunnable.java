package com.mivorio.dev712412.app997895;

final class Audio555016AssetErrorRunnable implements Runnable {

    final Audio555010 audio555016;
    final AudioItem item;

    Audio555016AssetErrorRunnable(Audio555010 audio555016, AudioItem item) {
        this.audio555016 = audio555016;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: track info loading dialog
        audio555016.removeDialog(3);
        audio555016.trackInfoTask = null;
        audio555016.pendingTrackItem = null;
        audio555016.trackInfoScrollY = 0;
        // This is the fallback when reading the file failed. Only the title and description come
        // from the item, and every other field is blanked.
        audio555016.trackInfoTitle = item.title;
        audio555016.trackInfoArtist = "";
        audio555016.trackInfoAlbum = "";
        audio555016.trackInfoYear = "";
        audio555016.trackInfoShoutcast = "";
        audio555016.trackInfoDescription = item.description;
        audio555016.showingTrackInfo = true;
        // 2: track info dialog
        audio555016.showDialog(2);
        // The label records this as the error path.
        Analytics.trackEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
