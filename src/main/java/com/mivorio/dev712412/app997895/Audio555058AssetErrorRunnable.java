/*
 * Handles a failed asset read for Audio555058: the request in infoTask and pendingItem is cleared,
 * and dialog 2 opens with the item's title and description and every other field blank.
 */
package com.mivorio.dev712412.app997895;

final class Audio555058AssetErrorRunnable implements Runnable {
   final Audio555058 activity;
   final AudioItem item;

   Audio555058AssetErrorRunnable(Audio555058 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.infoTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoScrollY = 0;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      // Showing happens only after all fields are set; the error event label then marks this path.
      this.activity.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
