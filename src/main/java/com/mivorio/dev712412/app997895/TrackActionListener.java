/*
 * Receives a StreamInfoTask result for one AudioItem and hands the metadata to the owner's
 * showTrackInfo.
 */
package com.mivorio.dev712412.app997895;

final class TrackActionListener implements StreamInfoTask.ResultListener {
    final Audio555042 owner;
    final AudioItem item;

    TrackActionListener(Audio555042 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String invalidHtml, int errCode) {
        // Only error codes -3 and -1 keep the invalid HTML on the owner; other errors are ignored.
        if (errCode == -3 || errCode == -1) {
            owner.lastInvalidHtml = invalidHtml;
        }
    }
}
