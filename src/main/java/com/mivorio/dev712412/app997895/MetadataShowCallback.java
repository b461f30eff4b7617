/*
 * Turns a metadata result into the owner's track info dialog. It closes the progress dialog,
 * clears the pending task and item, fills artist, album and year from the metadata, takes title
 * and description from the item, resets the scroll, then shows the dialog and logs the event.
 */
package com.mivorio.dev712412.app997895;

final class MetadataShowCallback implements MetadataCallback
{
    final Audio555035 owner;
    final AudioItem   item;

    MetadataShowCallback(final Audio555035 owner, final AudioItem item)
    {
        super();

        this.owner     = owner;
        this.item      = item;
    }


    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // track info progress dialog
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle       = item.title;

        // Null metadata still shows the dialog, with artist, album and year left blank.
        if (metadata != null)
        {
            owner.trackInfoArtist  = metadata.artist;
            owner.trackInfoAlbum   = metadata.album;
            owner.trackInfoYear    = metadata.year;
        }
        else
        {
            owner.trackInfoArtist  = "";
            owner.trackInfoAlbum   = "";
            owner.trackInfoYear    = "";
        }

        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        // track info dialog
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
