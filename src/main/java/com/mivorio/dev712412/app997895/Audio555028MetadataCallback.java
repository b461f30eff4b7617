/*
 * Shows metadata for one track. Dialog 3 is closed and the request state cleared first. Title and
 * description come from the track and artist, album and year from the metadata. Dialog 2 opens
 * only after every field is set, and a MediaMetadata event is logged last.
 */
package com.mivorio.dev712412.app997895;

final class Audio555028MetadataCallback
  implements MetadataCallback
{
  final Audio555010 activity;
  final AudioItem track;

  Audio555028MetadataCallback(Audio555010 activity, AudioItem item)
  {
    this.activity = activity;
    this.track = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.track.title;
    // For example, null metadata yields "" for all three. A non-null object whose album is null
    // leaves trackInfoAlbum null.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.track.description;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
