package com.mivorio.dev712412.app997895;

/**
 * A cancellation token handed to long loads and saves, which check it as they go.
 */
public interface CancelableTask {
    boolean isCancelled();

    void cancel();
}
