package com.mivorio.dev712412.app997895;

/**
 * Receives the tags read by an AssetInfoTask or a RemoteTrackInfoTask, on the main thread.
 */
public interface MetadataCallback {
    /**
     * metadata is null when the tags could not be read.
     */
    void onMetadata(TrackMetadata metadata);
}
