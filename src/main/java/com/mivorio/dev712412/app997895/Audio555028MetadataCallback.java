package com.mivorio.dev712412.app997895;

/**
 * Fills the track info fields from metadata for one track. A null metadata gives empty artist,
 * album and year rather than null. The shoutcast field is always cleared.
 */
final class Audio555028MetadataCallback
  implements MetadataCallback
{
  final Audio555010 this$0;
  final AudioItem track;

  Audio555028MetadataCallback(Audio555010 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.track = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.track.title;
    if (metadata != null)
    {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.track.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
