/*
 * On the path logged as an AssetFileDescriptor error, fills the activity's track info fields from
 * the track alone. Artist, album, year and shoutcast are empty. It closes dialog 3, clears the
 * pending task and item, resets the scroll offset and opens dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555028AssetErrorRunnable
  implements Runnable
{
  final Audio555010 activity;
  final AudioItem track;

  Audio555028AssetErrorRunnable(Audio555010 activity, AudioItem item)
  {
    this.activity = activity;
    this.track = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.track.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.track.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
