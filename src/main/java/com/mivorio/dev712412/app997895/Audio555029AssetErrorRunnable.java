package com.mivorio.dev712412.app997895;

final class Audio555029AssetErrorRunnable implements Runnable {
  final Audio555010 this$0;
  final AudioItem val$item;

  Audio555029AssetErrorRunnable(Audio555010 paramAudio555029, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio555029;
    this.val$item = paramAudioItem;
  }

  /**
   * Shows the same track info dialog as the metadata path, but only title and description come
   * from the item. Artist, album, year and Shoutcast are cleared, and the event label marks this
   * as the error path.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;

    this.this$0.trackInfoScrollY = 0;

    this.this$0.trackInfoTitle = this.val$item.title;

    this.this$0.trackInfoArtist = "";

    this.this$0.trackInfoAlbum = "";

    this.this$0.trackInfoYear = "";

    this.this$0.trackInfoShoutcast = "";

    this.this$0.trackInfoDescription = this.val$item.description;

    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);

    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
