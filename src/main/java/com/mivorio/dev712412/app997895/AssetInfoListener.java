/*
 * Metadata callback that finishes a track-info lookup on the Audio555026 instance: it clears the
 * pending task and item, copies the item's title and description plus the artist, album and year
 * from the metadata, resets the scroll position, then replaces dialog 3 with dialog 2 and records
 * an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class AssetInfoListener implements MetadataCallback
{
    private final Audio555026 outer;
    private final AudioItem finalItem;
    AssetInfoListener(Audio555026 parent, AudioItem item)
    {
        outer = parent;
        finalItem = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = finalItem.title;
        // A null metadata result still shows the dialog, with artist, album and year set to empty
        // strings rather than left null.
        if (metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else
        {
            outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = finalItem.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
