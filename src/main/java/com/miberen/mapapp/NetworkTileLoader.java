package com.miberen.mapapp;

import android.content.Context;
import android.os.Build;

import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Downloads tiles on a bounded pool, keyed by tile URL so each URL has at most one pending task.
 */
class NetworkTileLoader extends BaseLayer {

    private boolean shuttingDown;

    /** Pending tasks, both active and queued, keyed by tile URL for reference and cancellation. */
    private LinkedHashMap<String, NetworkTileFuture> pendingTasks = new LinkedHashMap<String, NetworkTileFuture>();

    private final File cacheDir;
    private final File externalCacheDir;
    private final int maxThreads;

    private ThreadPoolExecutor executor;

    final String packageName;

    NetworkTileLoader(Context ctx, File cacheDir, File externalCacheDir, int maxThreads) {
        super(true);
        this.cacheDir = cacheDir;
        this.externalCacheDir = externalCacheDir;
        this.maxThreads = maxThreads;

        executor = createExecutor();
        packageName = ctx.getPackageName();

        // Below API level 8, HTTP keep-alive is turned off for every connection in the process.
        if (Integer.parseInt(Build.VERSION.SDK) < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    private final ThreadPoolExecutor createExecutor() {
        return ExecutorFactory.newBoundedExecutor(3, maxThreads, 8L);
    }

    /**
     * A task owning an associated {@link java.util.concurrent.Future} instance for cancellation. All
     * created instances are held in a map keyed by tile URL until they have
     * completed their runs.
     */
    private static class NetworkTileFuture extends FutureTask<Void> {

        private final TileDownloadTask task;

        private NetworkTileFuture(TileDownloadTask task) {
            super(task, null);
            this.task = task;
        }

        /**
         * The task's flag is set first so a running download suppresses its notification.
         * cancel(false) does not interrupt the thread.
         */
        @Override
        public boolean cancel(boolean interrupt) {
            task.cancel();
            return super.cancel(interrupt);
        }
    }

    void notifyTile(final MapViewport listener, final int result, final Tile tile) {
        if (!shuttingDown) {
            // Nothing is reported while restart is cancelling tasks.
            listener.onTileUpdate(result, tile);
        }
    }

    void removePending(Tile tile) {
        if (!shuttingDown) {
            synchronized (this) {
                // Remove the tile from the tracking set
                pendingTasks.remove(tile.getUrl());
            }
        }
    }

    File getTileFile(Tile tile) {
        return tile.resolveFile(tile.provider.isBaseLayer() ? externalCacheDir : cacheDir);
    }

    private void submitTask(Tile tile, MapViewport callback) {
        NetworkTileFuture future = new NetworkTileFuture(new TileDownloadTask(this, tile, callback));
        try {
            // The task is tracked only after execute succeeds. A rejected download is logged and
            // can be requested again.
            executor.execute(future);
            // Add the task to a backup queue so that it can be halted sometime later.
            pendingTasks.put(tile.getUrl(), future);
        } catch (RejectedExecutionException e) {
            AppLog.logException(e);
        }
    }

    /**
     * Begins and executes a request for a specific tile. Once the network IO is complete, the
     * supplied {@link MapViewport} is notified.
     *
     * @param tile
     *            The {@link Tile} to load
     * @param callback
     *            The {@link MapViewport} to notify when the tile has been downloaded and needs to be rendered.
     */
    public final synchronized void enqueue(Tile tile, MapViewport callback) {
        if (shuttingDown) {
            return;
        }

        if (pendingTasks.containsKey(tile.getUrl())) {
            return;
        }
        
        submitTask(tile, callback);
    }

    /**
     * Cancels all pending tasks, used primarily when reusing the loader.
     *
     * @param recreateExecutor
     *            if true a new executor is created for further downloads
     */
    public final synchronized void restart(boolean recreateExecutor) {
        // After shutdown the executor is null and restart does nothing.
        if (executor == null) {
            return;
        }

        try {
            shuttingDown = true;
            Collection<NetworkTileFuture> taskSet = pendingTasks.values();
            try {

                // A finishing download waits for this lock before removing its entry, so the
                // map is not changed during this loop.
                for (NetworkTileFuture nextTask : taskSet) {
                    nextTask.cancel(false);
                    executor.remove(nextTask);
                }
            } catch (ConcurrentModificationException e) {
                AppLog.logException(e);
            }

            pendingTasks.clear();
            executor.purge();

            // Without recreateExecutor the existing executor is kept.
            if (recreateExecutor) {
                executor = createExecutor();
            }
        } finally {
            shuttingDown = false;
        }
    }

    /**
     * Cancels all pending tasks and terminates all worker threads.  This should only be called
     * if the instance is going to be abandoned.
     */
    public final synchronized void shutdown() {
        // shutdownNow interrupts running downloads. With executor null afterwards, a later enqueue
        // throws NullPointerException.
        executor.shutdownNow();
        executor.purge();
        executor = null;
    }

    /**
     * @return the number of currently preparing tasks, including those actively downloading.
     */
    public final int getPendingCount() {
        // Read without synchronization, so the count may be slightly stale.
        return pendingTasks.size();
    }

}
