package com.mivorio.dev712412.app997895;

final class Audio555058StreamInfoListener implements StreamInfoTask.ResultListener {
   final Audio555058 this$0;
   final AudioItem val$item;

   Audio555058StreamInfoListener(Audio555058 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onResult(StreamMetadata metadata) {
      this.this$0.showTrackInfo(this.val$item, metadata);
   }

   @Override
   public final void onError(String content, int errorCode) {
      // Only error codes -3 and -1 keep the returned content. Other codes are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = content;
      }

   }
}
