package com.mivorio.dev712412.app997895;

final class Audio555033$18
implements Runnable {
    final /* synthetic */ Audio555033 audio;
    final /* synthetic */ AudioItem item;

    Audio555033$18(Audio555033 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio555033.access$4900(this.audio);
        Audio555033.access$5200(this.audio);
        // Without metadata, only the item's title and description are shown; the other fields are
        // left empty.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio555033.access$4700(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
        // This label keeps this fallback distinct from the metadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
