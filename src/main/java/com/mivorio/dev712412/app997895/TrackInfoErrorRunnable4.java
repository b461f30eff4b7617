package com.mivorio.dev712412.app997895;

final class TrackInfoErrorRunnable4 implements Runnable {
	final Audio555048 owner;
	final AudioItem item;
    
    TrackInfoErrorRunnable4(Audio555048 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    } 
    
    /*
     * Display what we have (title and description of the item)
     */
    @Override
    public final void run() {
        // Same order as MetadataShowCallback2, except the scroll is reset before the fields
        // are set.
        owner.removeDialog(3);
        // Reset and prepare the track info
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Update dialog (if open) and display
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // Track
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
