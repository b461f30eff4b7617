/*
 * Runnable for Audio555041 and one AudioItem that, when run, clears the pending task and item and
 * fills track info from the item alone. It then shows dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555041AssetErrorRunnable implements Runnable {
   final Audio555041 outer;
   final AudioItem item;

   Audio555041AssetErrorRunnable(Audio555041 audio, AudioItem item) {
      outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      // Both pending references are cleared before the fields are written, so the host no longer
      // holds the finished request.
      outer.pendingTask = null; outer.pendingItem = null;
      outer.trackInfoScrollY = 0;
      outer.trackInfoTitle = item.title;
      // Fields with no source on this path are set to "" rather than left from an earlier track.
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
