package com.miberen.mapapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Runnable task for actually reading a tile out of the cache file, and notifying
 * the loader that the operation is complete.
 */
class FileReadTask extends ResultHandler {

    /**
     * The file is fixed at construction. If it is null, run does nothing and the tile's key is
     * never removed from pending.
     */
    private final File file;

    /**
     * Set by dispatch, which must run before run.
     */
    TileFileStore loader;
    MapViewport listener;
    final Tile tile;

    FileReadTask(Tile tile, File file) {
        this.tile = tile;
        this.file = file;
    }

    @Override
    void dispatch(TileFileStore loader, MapViewport callback) {
        this.loader = loader;
        listener = callback;
    }

    @Override
    public void run() {
        if (file != null) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                // A file that does not decode is kept here, not deleted, and result 1 is still
                // reported.
                if (bitmap != null) {
                    loader.cacheBitmap(tile, bitmap);
                }
                loader.notifyListener(listener, 1, tile);
            } catch (FileNotFoundException e) {
                // File doesn't exist.
                AppLog.logException(e);
                loader.notifyListener(listener, 2, tile);
            } catch (OutOfMemoryError e) {
                // OOM while loading the bitmap, flush all cached memory and notify that
                // the operation failed.
                AppLog.logException(e);
                loader.notifyFailure(listener, tile);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        AppLog.logException(e);
                    }
                }
                // Notify the loader that it can reissue any pending tasks for this tile.
                loader.removePending(tile);
            }
        }
    }

}
