/*
 * Handles a finished metadata lookup. It fills the owner's track-info fields from the item and the
 * metadata, clears the pending-lookup state, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev712412.app997895;

final class MetadataShowCallback2 implements MetadataCallback {
	final Audio555048 owner;
	final AudioItem item;
    
    MetadataShowCallback2(Audio555048 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
    	owner.removeDialog(3);
        
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        
        // With no metadata, artist, album and year are blanked so values from an earlier track do
        // not linger.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
      	owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Refresh dialog (if already displayed) and display it
        owner.showingTrackInfo = true;
        // The scroll is reset so the dialog opens at the top even when it was already showing.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2); 
        
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");        
    }
}
