package com.mivorio.dev712412.app997895;

final class Audio555058MetadataCallback implements MetadataCallback {
   final Audio555058 this$0;
   final AudioItem val$item;

   Audio555058MetadataCallback(Audio555058 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      // Dialog 3 is closed and the wait thread cancelled first, so the timeout path cannot also
      // show track info.
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // With null metadata the fields are set to empty strings rather than null.
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
