/*
 * Writes a TrackMetadata result and the captured track's title and description into the track info
 * fields of Audio555018, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555019MetadataCallback implements MetadataCallback {
    final Audio555018 owner;
    final AudioItem track;

    Audio555019MetadataCallback(Audio555018 audio, AudioItem audioItem) {
        this.owner = audio;
        this.track = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // Nulling trackInfoTask and pendingTrackInfoItem releases the activity's hold on the
        // finished lookup.
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.track.title;
        // The metadata can be null, as AssetInfoTask returns when the retriever fails; the tags
        // then become empty strings.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
