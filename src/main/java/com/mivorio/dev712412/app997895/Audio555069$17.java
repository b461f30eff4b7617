package com.mivorio.dev712412.app997895;

final class Audio555069$17 implements MetadataCallback {
    final Audio555069 outer;
    final AudioItem item;
    
    Audio555069$17(Audio555069 outer, AudioItem item) {
	super();
	this.outer = outer;
	this.item = item;
    }
    
    /**
     * Null metadata leaves artist, album and genre empty rather than keeping values from a track
     * shown earlier.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
	this.outer.removeDialog(3);
	Audio555069.access$4900(this.outer);
	this.outer.trackInfoTitle = this.item.title;
	if (metadata != null) {
	    this.outer.trackInfoArtist = metadata.artist;
	    this.outer.trackInfoAlbum = metadata.album;
	    this.outer.trackInfoGenre = metadata.genre;
	} else {
	    this.outer.trackInfoArtist = "";
	    this.outer.trackInfoAlbum = "";
	    this.outer.trackInfoGenre = "";
	}
	this.outer.trackInfoComments = "";
	this.outer.trackInfoDescription = this.item.description;
	Audio555069.access$4700(this.outer);
	this.outer.showingTrackInfo = true;
	Audio555069.access$5200(this.outer);
	this.outer.showDialog(2);
	// The label records that the values came from media metadata.
	Analytics.trackEvent("Audio", "Show Track Info",
	    "MediaMetadata");
    }
}
