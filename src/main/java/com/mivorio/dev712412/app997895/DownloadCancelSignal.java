package com.mivorio.dev712412.app997895;

/**
 * Volatile because cancel is called on the main thread while the work reads the flag on a
 * worker thread.
 */
public class DownloadCancelSignal implements CancelableTask {
    private volatile boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
