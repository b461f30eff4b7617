/*
 * Shows the track info dialog with only the item's title and description after track details could
 * not be read. It closes the progress dialog, clears the pending task and item, blanks every other
 * field and resets the scroll, then shows the dialog and logs an error event.
 */
package com.mivorio.dev712412.app997895;

final class ShowTrackInfoErrorRunnable implements Runnable
{
    final Audio555035 owner;
    final AudioItem   item;

    ShowTrackInfoErrorRunnable(final Audio555035 owner, final AudioItem item)
    {
        super();

        this.owner     = owner;
        this.item      = item;
    }


    @Override
    public final void run()
    {
        // track info progress dialog
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoScrollY = 0;

        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        // track info dialog
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
