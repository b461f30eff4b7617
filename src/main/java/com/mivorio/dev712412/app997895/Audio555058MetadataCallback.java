/*
 * Fills Audio555058's track info fields once metadata for an item has been read and opens dialog
 * 2, logging a MediaMetadata event.
 */
package com.mivorio.dev712412.app997895;

final class Audio555058MetadataCallback implements MetadataCallback {
   final Audio555058 activity;
   final AudioItem item;

   Audio555058MetadataCallback(Audio555058 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      this.activity.infoTask = null;
      // Clearing infoTask and pendingItem marks the request as finished.
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // Artist, album and year come from the metadata when present and are empty strings
      // otherwise; title and description always come from the item.
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoScrollY = 0;
      this.activity.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
