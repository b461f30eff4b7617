package com.mivorio.dev712412.app997895;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a web address or a path on the device.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    public RemoteTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(uris[0])) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // The address can't be reached or its file is not a media file.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
