package com.mivorio.dev712412.app997895;

final class TrackInfoResultCallback4 implements StreamInfoTask.ResultListener {

    final Audio555015 owner;
    final AudioItem item;

    TrackInfoResultCallback4(Audio555015 localOwner, AudioItem item) {
        owner = localOwner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String fileName, int result) {
        // Only codes -3 and -1 record the file name as invalid. Any other failure code is ignored
        // here.
        switch (result) {
            case -3:
            case -1:
                owner.lastInvalidUrl = fileName;
                break;
        }
    }

}
