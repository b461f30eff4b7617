package com.mivorio.dev712412.app997895;

final class Audio555054AssetErrorRunnable implements Runnable {
    final Audio555010 this$0;
    final AudioItem val$ai;

    Audio555054AssetErrorRunnable(Audio555010 a, AudioItem paramAudioItem) {
        this$0 = a;
        val$ai = paramAudioItem;
    }

    /**
     * Error-path version of the track info dialog. Only the title and description are kept, and
     * the other fields are cleared so nothing from an earlier track remains.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$ai.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
