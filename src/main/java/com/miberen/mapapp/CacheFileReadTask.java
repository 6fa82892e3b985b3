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
class CacheFileReadTask extends ResultHandler {

    /**
     * loader and listener stay null until dispatch is called, and run needs both.
     */
    TileFileStore loader;
    MapViewport listener;
    final Tile tile;

    CacheFileReadTask(Tile tile) {
        this.tile = tile;
    }

    @Override
    void dispatch(TileFileStore loader, MapViewport callback) {
        this.loader = loader;
        listener = callback;
    }

    @Override
    public void run() {
        // If no file is found, result 2 is reported and removePending is called, so the tile
        // can be reissued.
        File file = loader.getTileFile(tile);
        if (file != null) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                // A null return value indicates corruption, so delete it.
                final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap != null) {
                    loader.cacheBitmap(tile, bitmap);
                } else {
                    // The bitmap is corrupt, so remove the file.
                    file.delete();
                    AppLog.logAppMessage("Deleted corrupted tile " + file.getAbsolutePath());
                }
                // Result 1 is also reported after a corrupt file was deleted, so a listener cannot
                // assume the bitmap is cached.
                loader.notifyListener(listener, 1, tile);
            } catch (FileNotFoundException e) {
                // File doesn't exist.
                AppLog.logException(e);
                // Result 2 covers a file removed between lookup and open.
                loader.notifyListener(listener, 2, tile);
            } catch (OutOfMemoryError e) {
                // OOM while loading the bitmap, flush all cached memory and notify that
                // the operation failed.
                AppLog.logException(e);
                // On OOM every cached bitmap is recycled and the memory cache emptied before
                // result 2 is reported.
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
        } else {
            loader.notifyListener(listener, 2, tile);
            loader.removePending(tile);
        }
    }

}
