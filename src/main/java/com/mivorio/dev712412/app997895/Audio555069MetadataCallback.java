/*
 * Callback that completes an Audio555010 metadata lookup. It closes dialog 3, clears trackInfoTask
 * and pendingTrackItem, and writes title and description from the captured item and artist, album
 * and year from the metadata. It then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555069MetadataCallback implements MetadataCallback {
    final Audio555010 outer;
    final AudioItem item;
    
    Audio555069MetadataCallback(Audio555010 outer, AudioItem item) {
	super();
	this.outer = outer;
	this.item = item;
    }
    
    /**
     * Null metadata leaves artist, album and year empty rather than keeping values from a track
     * shown earlier.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
	this.outer.removeDialog(3);
	// Both lookup references are dropped as soon as a result arrives, before any field is written.
	this.outer.trackInfoTask = null;
	this.outer.pendingTrackItem = null;
	this.outer.trackInfoTitle = this.item.title;
	if (metadata != null) {
	    this.outer.trackInfoArtist = metadata.artist;
	    this.outer.trackInfoAlbum = metadata.album;
	    this.outer.trackInfoYear = metadata.year;
	} else {
	    this.outer.trackInfoArtist = "";
	    this.outer.trackInfoAlbum = "";
	    this.outer.trackInfoYear = "";
	}
	// Shoutcast is always empty on this path, whatever the metadata holds.
	this.outer.trackInfoShoutcast = "";
	this.outer.trackInfoDescription = this.item.description;
	this.outer.showingTrackInfo = true;
	this.outer.trackInfoScrollY = 0;
	this.outer.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info",
	    "MediaMetadata");
    }
}
