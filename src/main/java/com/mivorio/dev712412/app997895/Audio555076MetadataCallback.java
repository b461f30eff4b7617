/*
 * Callback that receives the metadata read for one AudioItem and moves the Audio555076 activity
 * from dialog 3 to dialog 2. It clears the activity's pending request, writes the title, artist,
 * album, year and description fields, and resets trackInfoScrollY. Only then does it show the
 * dialog and log the event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555076MetadataCallback implements MetadataCallback
{
    final Audio555076 activity;
    final AudioItem item;

    Audio555076MetadataCallback(final Audio555076 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Swaps dialog 3 for dialog 2 after filling the track fields. Null metadata blanks artist,
     * album and year, and the shoutcast field is always cleared.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // pendingItem is cleared together with trackInfoTask, so the activity holds no request for
        // this item once the result is in.
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        }
        else {
            // Empty strings rather than null, so no value from a previous track is left in these
            // fields.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
        // Logged only after the dialog is requested, with a label that tells this source apart
        // from the asset error path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
