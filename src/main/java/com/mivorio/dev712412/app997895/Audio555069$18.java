package com.mivorio.dev712412.app997895;

/**
 * Fallback for the AssetFileDescriptor error path: shows the item's title and description with
 * every metadata field blank.
 */
final class Audio555069$18 implements Runnable {
    final Audio555069 outer;
    final AudioItem item;
    
    Audio555069$18(Audio555069 outer, AudioItem item) {
	super();
	this.outer = outer;
	this.item = item;
    }
    
    @Override
    public final void run() {
	this.outer.removeDialog(3);
	Audio555069.access$4900(this.outer);
	Audio555069.access$5200(this.outer);
	this.outer.trackInfoTitle = this.item.title;
	this.outer.trackInfoArtist = "";
	this.outer.trackInfoAlbum = "";
	this.outer.trackInfoGenre = "";
	this.outer.trackInfoComments = "";
	this.outer.trackInfoDescription = this.item.description;
	Audio555069.access$4700(this.outer);
	this.outer.showingTrackInfo = true;
	this.outer.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info",
	    "Error (AssetFileDescriptor)");
    }
}
