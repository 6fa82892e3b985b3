/*
 * Callbacks reporting a start, progress as cur out of max, and a finish.
 */
package com.miberen.mapapp.ui;

public interface ProgressListener {

    void onStart();

    void onProgress(int cur, int max);

    void onFinish();

}
