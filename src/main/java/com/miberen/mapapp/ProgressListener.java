/*
 * Package-private listener for progress text messages and a finish notice.
 */
package com.miberen.mapapp;

interface ProgressListener {
    void onMessage(String msg);
    void onFinished();
}
