package com.mivorio.dev712412.app997895;

/**
 * Used when no metadata can be read. Artist, album, year and shoutcast are cleared to empty
 * strings, while title and description still come from the track.
 */
final class Audio555028AssetErrorRunnable
  implements Runnable
{
  final Audio555010 this$0;
  final AudioItem track;

  Audio555028AssetErrorRunnable(Audio555010 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.track = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoTitle = this.track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.track.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
