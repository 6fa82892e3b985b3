package com.miberen.mapapp;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads tile files from disk on a fixed pool of two threads and passes decoded bitmaps to the
 * memory cache.
 */
public class TileFileStore {

    private final BitmapCallback memoryCache;

    private final ExecutorService executor;

    private final File cacheDir;

    private final File externalCacheDir;

    /** Keys of the tiles whose read is still pending. */
    private HashSet<String> pendingKeys = new HashSet<String>();

    TileFileStore(BitmapCallback memoryCache, File cacheDir, File externalCacheDir) {
        this.memoryCache = memoryCache;
        executor = Executors.newFixedThreadPool(2);
        this.cacheDir = cacheDir;
        this.externalCacheDir = externalCacheDir;
    }

    void notifyListener(final MapViewport listener, final int result, final Tile tile) {
        listener.onTileUpdate(result, tile);
    }

    void notifyFailure(final MapViewport listener, final Tile tile) {
        memoryCache.onComplete();
        // Flush the memory cache and report the failure.
        listener.onTileUpdate(2, tile);
    }

    void cacheBitmap(Tile tile, Bitmap bitmap) {
        memoryCache.onBitmapLoaded(tile.pathPrefix, bitmap);
    }

    public final boolean isCached(Tile tile) {
        return tile.needsDownload(getDirFor(tile));
    }

    final void enqueue(Tile tile, MapViewport callback) {
        // A tile already being read is not queued again. Its key stays in the set until the read
        // task calls removePending.
        synchronized (pendingKeys) {
            if (!pendingKeys.add(tile.pathPrefix)) {
                return;
            }
        }

        // If the provider returns no handler, nothing is read and the key added above stays
        // pending.
        ResultHandler handler = tile.provider.createRequest(tile);
        if (handler != null) {
            // Add the handler and pass it to an executor to return the bitmap and notify the listener.
            handler.dispatch(this, callback);
            executor.execute(handler);
        }
    }

    void removePending(Tile tile) {
        synchronized (pendingKeys) {
            // Remove the tile from the tracking set
            pendingKeys.remove(tile.pathPrefix);
        }
    }

    File getTileFile(Tile tile) {
        return tile.findExistingFile(getDirFor(tile));
    }

    File getDirFor(Tile tile) {
        // Base-layer tiles live in the external cache directory and all others in the internal
        // one.
        return tile.provider.isBaseLayer() ? externalCacheDir : cacheDir;
    }

}
