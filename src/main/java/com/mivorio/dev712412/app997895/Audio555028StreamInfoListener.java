package com.mivorio.dev712412.app997895;

/**
 * Handles the stream-info result for one track. Error codes -1 and -3 store the message, and all
 * other codes are ignored.
 */
final class Audio555028StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Audio555010 this$0;
  final AudioItem track;

  Audio555028StreamInfoListener(Audio555010 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.track = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.this$0.lastBadHtml = message;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onResult(StreamMetadata metadata)
  {
    this.this$0.showTrackInfo(this.track, metadata);
  }
}
