package com.miberen.mapapp.util;

/**
 * Receives the progress of a long file operation and can cancel it; the operation polls
 * isCancelled().
 */
public abstract class ProgressCallback {

    private volatile boolean cancelled;

    public abstract void onProgress(int progress, int total);

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
