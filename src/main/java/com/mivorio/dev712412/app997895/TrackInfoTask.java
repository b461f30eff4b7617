package com.mivorio.dev712412.app997895;

import android.os.AsyncTask;

/**
 * Fetches what a track's info dialog shows on a background thread and hands it to its listener
 * on the main thread. A cancelled task hands over nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
