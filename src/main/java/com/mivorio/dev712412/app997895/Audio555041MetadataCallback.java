/*
 * Callback that writes one AudioItem's track info into Audio555041 from a metadata result and then
 * shows dialog 2. The title and description come from the item, and artist, album and year come
 * from the metadata when present.
 */
package com.mivorio.dev712412.app997895;

final class Audio555041MetadataCallback implements MetadataCallback {
   final Audio555041 outer;
   final AudioItem item;

   Audio555041MetadataCallback(Audio555041 audio, AudioItem item) {
      outer = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      outer.removeDialog(3);
      outer.pendingTask = null; outer.pendingItem = null;
      outer.trackInfoTitle = item.title;
      // For null metadata the three fields become "". Otherwise they are copied directly, so a
      // null inside the metadata carries over.
      if (metadata != null) {
         outer.trackInfoArtist = metadata.artist;
         outer.trackInfoAlbum = metadata.album;
         outer.trackInfoYear = metadata.year;
      } else {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.showingTrackInfo = true;
      // The scroll value is reset to 0 and all fields are set before showDialog(2) is called.
      outer.trackInfoScrollY = 0;
      outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
