/*
 * Fallback that shows track info from the item alone. It closes dialog 3, drops the pending task
 * and item and resets the scroll offset. It sets title and description from the item and empties
 * artist, album, year and shoutcast, then opens dialog 2 and logs an AssetFileDescriptor error
 * event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555029AssetErrorRunnable implements Runnable {
  final Audio555010 activity;
  final AudioItem item;

  Audio555029AssetErrorRunnable(Audio555010 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackItem = null;

    this.activity.trackInfoScrollY = 0;

    this.activity.trackInfoTitle = this.item.title;

    this.activity.trackInfoArtist = "";

    this.activity.trackInfoAlbum = "";

    this.activity.trackInfoYear = "";

    this.activity.trackInfoShoutcast = "";

    this.activity.trackInfoDescription = this.item.description;

    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);

    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
