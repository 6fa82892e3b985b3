/*
 * Runnable base class holding a cancelled flag that cancel sets to true.
 */
package com.miberen.mapapp;

abstract class CancellableRunnable implements Runnable {
    protected boolean cancelled = false;

    /**
     * Set the cancelled flag
     */
    void cancel() {
        cancelled = true;
    }
}
