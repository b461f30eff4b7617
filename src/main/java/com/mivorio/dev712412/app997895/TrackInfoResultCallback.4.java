package com.mivorio.dev712412.app997895;

final class TrackInfoResultCallback implements TrackInfoLoader.ResultCallback {

    final Audio555046 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio555046 localOwner, AudioItem item) {
        owner = localOwner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        owner.handleTrackInfo(item, result);
    }

    @Override
    public final void onTrackInfoFailed(String fileName, int result) {
        // Only codes -3 and -1 record the file name as pending. Any other failure code is ignored
        // here.
        switch (result) {
            case -3:
            case -1:
                owner.pendingTrackInfoFileName = fileName;
                break;
        }
    }

}
