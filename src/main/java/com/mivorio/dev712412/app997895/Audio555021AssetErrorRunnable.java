package com.mivorio.dev712412.app997895;

final class Audio555021AssetErrorRunnable implements Runnable {
    final Audio555010 this$0;
    final AudioItem val$track;

    Audio555021AssetErrorRunnable(Audio555010 audio555021, AudioItem audioItem) {
        this.this$0 = audio555021;
        this.val$track = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        // Here the dialog is prepared before the fields are set. Only the track's title and
        // description are shown.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
