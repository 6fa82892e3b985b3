package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

/**
 * An app specific extra item that the start handles with the app root directory
 * (see {@link MapAppSpecifics#getExtraItems()}).
 */
public interface FileConsumer {

    /**
     * Called once at start, off the UI thread.
     *
     * @param ctx        the application context.
     * @param appRootDir the app root directory.
     */
    void handleFile(Context ctx, File appRootDir);
}
