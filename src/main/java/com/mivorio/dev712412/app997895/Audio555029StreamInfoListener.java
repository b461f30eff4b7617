package com.mivorio.dev712412.app997895;

/**
 * Result listener tied to a single item.
 */
final class Audio555029StreamInfoListener implements StreamInfoTask.ResultListener {
  final AudioItem item;
  final Audio555010 activity;

  Audio555029StreamInfoListener(Audio555010 paramAudio555029, AudioItem paramAudioItem)
  {
    this.activity = paramAudio555029;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamMetadata paramStreamMetadata)
  {
    this.activity.showTrackInfo(this.item, paramStreamMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record paramString in lastBadHtml. All other codes are ignored.
    if ((paramInt != -3) && (paramInt != -1))
    {
      return;
    }
    this.activity.lastBadHtml = paramString;
  }
}
