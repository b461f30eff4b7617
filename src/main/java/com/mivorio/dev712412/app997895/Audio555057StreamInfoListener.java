/*
 * Callback bound to one Audio555057 screen and one item. A result goes to showTrackInfo with that
 * item, and an error with code -3 or -1 is stored.
 */
package com.mivorio.dev712412.app997895;

final class Audio555057StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555057 outer;
    final AudioItem item;

    Audio555057StreamInfoListener(Audio555057 owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        // The item captured at construction is passed along, so the info is shown for it.
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 record the message in lastBadPage; all other codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadPage = errorMessage;
                break;
        }
    }
}
