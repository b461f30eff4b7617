/*
 * Listener for one AudioItem's StreamInfoTask. A result goes to Audio555041.showTrackInfo with the
 * item, and an error only updates lastBadHtml for two codes.
 */
package com.mivorio.dev712412.app997895;

final class Audio555041StreamInfoListener implements StreamInfoTask.ResultListener {
   final Audio555041 outer;
   final AudioItem item;

   Audio555041StreamInfoListener(Audio555041 audio, AudioItem item) {
      outer = audio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamMetadata trackInfo) {
      outer.showTrackInfo(item, trackInfo);
   }

   @Override
   public final void onError(String result, int responseCode) {
      // Cases -3 and -1 do the same thing and store result in lastBadHtml. Any other responseCode
      // matches no case, so nothing changes.
      switch (responseCode) {
         case -3:
            outer.lastBadHtml = result;
            return;
         case -1:
            outer.lastBadHtml = result;
            return;
      }
   }
}
