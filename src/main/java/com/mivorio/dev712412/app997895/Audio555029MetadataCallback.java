/*
 * Applies metadata for one item to the activity and opens dialog 2. Title and description always
 * come from the item and shoutcast is always empty. Artist, album and year come from the metadata
 * when it is present.
 */
package com.mivorio.dev712412.app997895;

final class Audio555029MetadataCallback
  implements MetadataCallback
{
  final AudioItem item;
  final Audio555010 activity;

  Audio555029MetadataCallback(Audio555010 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackItem = null;

    this.activity.trackInfoTitle = this.item.title;
    // Null metadata gives "" for all three fields. A non-null object is copied as is, so a null
    // year stays null.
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
    this.activity.trackInfoDescription = this.item.description;

    this.activity.showingTrackInfo = true;
    this.activity.trackInfoScrollY = 0;
    // Called after every field and the scroll offset are set, so dialog 2 reads this item's
    // values. The MediaMetadata event is logged afterwards.
    this.activity.showDialog(2);

    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
