/*
 * Fallback that fills the owner's track info fields from the track alone and opens dialog 2. It
 * clears the task, pending item and scroll offset first, and logs the event as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app997895;

final class Audio555027AssetErrorRunnable
    implements Runnable
{

    Audio555027AssetErrorRunnable(Audio555027 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    /**
     * Both fields are set once in the constructor. The owner receives every write, and the track
     * supplies title and description.
     */
    final Audio555027 owner;
    final AudioItem track;
}
