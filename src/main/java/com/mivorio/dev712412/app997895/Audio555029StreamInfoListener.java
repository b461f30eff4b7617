/*
 * Forwards a stream info result for the captured item to the activity's showTrackInfo. On error it
 * may record the given string in lastBadHtml.
 */
package com.mivorio.dev712412.app997895;

final class Audio555029StreamInfoListener implements StreamInfoTask.ResultListener {
  final AudioItem item;
  final Audio555010 activity;

  Audio555029StreamInfoListener(Audio555010 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 record url in lastBadHtml. All other codes are ignored.
    if ((code != -3) && (code != -1))
    {
      return;
    }
    this.activity.lastBadHtml = url;
  }
}
