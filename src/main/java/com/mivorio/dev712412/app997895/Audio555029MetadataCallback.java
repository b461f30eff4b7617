package com.mivorio.dev712412.app997895;

final class Audio555029MetadataCallback
  implements MetadataCallback
{
  final AudioItem val$item;
  final Audio555010 this$0;

  Audio555029MetadataCallback(Audio555010 paramAudio555029, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio555029;
    this.val$item = paramAudioItem;
  }

  /**
   * Removes dialog 3, fills the track info fields and shows dialog 2. With null metadata, artist,
   * album and year become empty strings. Title and description always come from the item, and the
   * Shoutcast field is always cleared.
   */
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;

    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }

    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;

    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showDialog(2);

    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
