package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;

import com.miberen.mapapp.util.AppLog;

import java.io.File;

/**
 * Helper class for loading tiles from the RAM cache, the storage cache, a local data source
 * or the network.
 */
public class TileLoader {

    final MemoryTileCache memoryCache;

    private final TileFileStore fileStore;

    /** Helps downloading the remote tiles. */
    private final NetworkTileLoader networkLoader;

    /** Helps loading and storing tiles from a local data source. */
    private FileTileLoader fileLoader;

    private final MapViewport listener;

    private final int maxThreads;

    private final File cacheDir;

    private final File externalCacheDir;

    private boolean paused;

    private boolean useFileLoader;

    private final Context appContext;

    /**
     * numTiles sizes the loaders. The memory cache gets it directly and the thread limit is three
     * times it, e.g. 4 gives 12.
     */
    TileLoader(Context ctx, int numTiles, File cacheDir, File externalCacheDir, MapViewport listener) {
        this.appContext = ctx.getApplicationContext();
        memoryCache = new MemoryTileCache(numTiles);
        fileStore = new TileFileStore(memoryCache, cacheDir, externalCacheDir);
        maxThreads = numTiles * 3;
        networkLoader = new NetworkTileLoader(ctx, cacheDir, externalCacheDir, maxThreads);
        this.listener = listener;
        this.cacheDir = cacheDir;
        this.externalCacheDir = externalCacheDir;
    }

    private void requestTile(Tile tile) {
        try {
            // Lookup order is disk, then local data source, then network.
            if (fileStore.isCached(tile)) {
                fileStore.enqueue(tile, listener);
                return;
            }

            if (tile.provider.createDataSource(appContext) != null ) {
                getFileLoader().enqueue(tile, listener);
                // Records which loader was used last. cancelAll, stopLoaders, setPaused and
                // getQueueSize act on that loader only.
                useFileLoader = true;
            }
            else if (!paused && tile.getUrl() != null) {
                networkLoader.enqueue(tile, listener);
                useFileLoader = false;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private FileTileLoader getFileLoader() {
        if (fileLoader == null) {
            fileLoader = new FileTileLoader(appContext, cacheDir, externalCacheDir, maxThreads);
        }
        return fileLoader;
    }

    /**
     * Request a tile asynchronous from outside this class instance. If the tile is already cached
     * in memory return the bitmap, otherwise return null.
     *
     * @param tile
     *            The {@link Tile} instance representing the tile to load.
     * @return if the tile is cached return the bitmap, otherwise null.
     */
    Bitmap getTile(Tile tile) {
        // The memory cache and the file store both key tiles by pathPrefix.
        final Bitmap b = memoryCache.getBitmap(tile.pathPrefix);
        if (b != null) {
            return b;
        }
        requestTile(tile);
        return null;
    }

    /**
     * Cancels all pending tile tasks.
     */
    final synchronized void cancelAll() {
        // useFileLoader is set only after getFileLoader ran, so fileLoader exists in this branch.
        if (!useFileLoader) {
            networkLoader.restart(false);
        } else {
            fileLoader.restart(false);
        }
    }

    void onViewChanged(int centerTX, int centerTY, int zoomLevel) {
        networkLoader.configure(centerTX, centerTY, zoomLevel);
        // Creates the file loader if it does not exist yet.
        getFileLoader().configure(centerTX, centerTY, zoomLevel);
    }

    /**
     * Stops pending loads of tiles.
     * @param recreateExecutor if true a new executor is created for further loads.
     */
    final synchronized void stopLoaders(boolean recreateExecutor) {
        if (!useFileLoader) {
            networkLoader.restart(recreateExecutor);
        } else {
            fileLoader.restart(recreateExecutor);
        }
    }

    final synchronized void clearMemory() {
        memoryCache.onComplete();
    }

    final synchronized void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }
        
        // Pausing cancels network tasks only. Local-source tasks continue.
        if (paused && !useFileLoader) {
            // Halt all operations in preparation for a pause.
            cancelAll();
        }
        this.paused = paused;
    }

    /**
     * Both executors are null afterwards. Later requests fail inside requestTile and are only
     * logged.
     */
    final synchronized void reset() {
        networkLoader.shutdown();
        if (fileLoader != null) {
            fileLoader.shutdown();
        }
        memoryCache.onComplete();
    }

    final int getQueueSize() {
        return useFileLoader ? fileLoader.getPendingCount() : networkLoader.getPendingCount();
    }

    void stop() {
        networkLoader.reset();
        getFileLoader().reset();
    }
}
