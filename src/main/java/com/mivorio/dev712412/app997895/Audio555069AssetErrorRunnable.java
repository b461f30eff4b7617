/*
 * Clears the pending lookup state on Audio555010, fills its track info fields from the item, and
 * replaces dialog 3 with dialog 2. The outcome is logged under its own analytics label.
 */
package com.mivorio.dev712412.app997895;

/**
 * Fallback for the AssetFileDescriptor error path: shows the item's title and description with
 * every metadata field blank.
 */
final class Audio555069AssetErrorRunnable implements Runnable {
    final Audio555010 outer;
    final AudioItem item;
    
    Audio555069AssetErrorRunnable(Audio555010 outer, AudioItem item) {
	super();
	this.outer = outer;
	this.item = item;
    }
    
    @Override
    public final void run() {
	this.outer.removeDialog(3);
	// Both lookup references are cleared so nothing still points at the finished request.
	this.outer.trackInfoTask = null;
	this.outer.pendingTrackItem = null;
	this.outer.trackInfoScrollY = 0;
	this.outer.trackInfoTitle = this.item.title;
	this.outer.trackInfoArtist = "";
	this.outer.trackInfoAlbum = "";
	this.outer.trackInfoYear = "";
	this.outer.trackInfoShoutcast = "";
	this.outer.trackInfoDescription = this.item.description;
	// showingTrackInfo is set before showDialog(2), so it is already true when the dialog is
	// shown.
	this.outer.showingTrackInfo = true;
	this.outer.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info",
	    "Error (AssetFileDescriptor)");
    }
}
