package com.mivorio.dev712412.app997895;

final class Audio555058AssetErrorRunnable implements Runnable {
   final Audio555058 this$0;
   final AudioItem val$item;

   Audio555058AssetErrorRunnable(Audio555058 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // This is the fallback when no metadata is available. Every field except title and
      // description is blanked before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      // The event label distinguishes this path from the MediaMetadata one.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
