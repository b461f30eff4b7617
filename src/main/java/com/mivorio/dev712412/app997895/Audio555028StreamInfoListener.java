/*
 * Routes a stream info lookup for one track back to the activity. A result is shown through
 * showTrackInfo, and an error message is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev712412.app997895;

final class Audio555028StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Audio555010 activity;
  final AudioItem track;

  Audio555028StreamInfoListener(Audio555010 activity, AudioItem item)
  {
    this.activity = activity;
    this.track = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.activity.lastBadHtml = message;
      break;
    // Any other code, such as 0, leaves lastBadHtml unchanged.
    default:
      break;
    }
  }

  @Override
  public final void onResult(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.track, metadata);
  }
}
