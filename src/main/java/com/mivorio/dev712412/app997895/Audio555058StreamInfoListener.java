/*
 * Binds one Audio555058 screen to one item and hands a successful result to showTrackInfo together
 * with that item.
 */
package com.mivorio.dev712412.app997895;

final class Audio555058StreamInfoListener implements StreamInfoTask.ResultListener {
   final Audio555058 activity;
   final AudioItem item;

   Audio555058StreamInfoListener(Audio555058 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(StreamMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String content, int errorCode) {
      // Only error codes -3 and -1 keep the returned content. Other codes are ignored.
      if(errorCode == -3 || errorCode == -1) {
         // A later error with code -3 or -1 overwrites any content stored here before.
         this.activity.lastBadHtml = content;
      }

   }
}
