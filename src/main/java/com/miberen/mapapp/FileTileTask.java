/*
 * Writes one tile's file from its provider's local data source on a FileTileLoader worker and
 * reports the outcome to the viewport: result 3 when the write succeeds, 4 when it returns false
 * or throws. The loader wraps the task in a future whose cancel sets the cancelled flag, which
 * suppresses the report.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;

import java.io.File;

/**
 * The Runnable task for writing a tile from the local data source into its file.
 */
class FileTileTask extends CancellableRunnable {

    final Tile tile;
    private final TileWriter source;
    private final FileTileLoader owner;
    private final MapViewport listener;
    private final File file;

    FileTileTask(Context ctx, FileTileLoader loader, Tile tile, File targetFile, MapViewport callback) {
        owner = loader;
        source = tile.provider.createDataSource(ctx);
        this.tile = tile;
        file = targetFile;
        listener = callback;
    }

    @Override
    public void run() {
        try {
            boolean written = source.writeTileFile(tile.tileX, tile.tileY, tile.zoom, file);

            if (!cancelled) {
                if (written) {
                    owner.notifyTile(listener, 3, tile);
                } else {
                    owner.notifyTile(listener, 4, tile);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
            if (!cancelled) {
                owner.notifyTile(listener, 4, tile);
            }
        } finally {
            // Runs even after cancellation or an exception, so the same path prefix can be
            // enqueued again.
            owner.removePending(tile);
        }
    }

}
