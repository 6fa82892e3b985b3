package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Writes tiles from a local data source into cache files on a bounded pool, at most one task per
 * tile path prefix.
 */
class FileTileLoader extends BaseLayer {

    /**
     * -1 until the first configure, which therefore never cancels anything.
     */
    private int zoomLevel = -1;

    private boolean shuttingDown;

    private LinkedHashMap<String, FileTileFuture> pendingTasks = new LinkedHashMap<String, FileTileFuture>();

    private final Context appContext;
    private final File cacheDir;
    private final File externalCacheDir;
    private final int maxThreads;

    private ThreadPoolExecutor executor;

    FileTileLoader(Context ctx, File cacheDir, File externalCacheDir, int maxThreads) {
        super(true);
        appContext = ctx.getApplicationContext();
        this.cacheDir = cacheDir;
        this.externalCacheDir = externalCacheDir;
        this.maxThreads = maxThreads;

        executor = createExecutor();
    }

    @Override
    void configure(int centerTX, int centerTY, int zoom) {
        // A zoom change cancels all queued and running tasks.
        if (zoomLevel != -1 && zoomLevel != zoom){
            cancelPendingTasks();
        }

        zoomLevel = zoom;
    }

    private final ThreadPoolExecutor createExecutor() {
        return ExecutorFactory.newBoundedExecutor(1, maxThreads, 30L);
    }

    /**
     * A task owning an associated {@link java.util.concurrent.Future} instance for cancellation. All
     * created instances are held in a map keyed by tile path until they have
     * completed their runs.
     */
    static class FileTileFuture extends FutureTask<Void> {

        final FileTileTask task;

        FileTileFuture(FileTileTask task) {
            super(task, null);
            this.task = task;
        }

        /**
         * The task's own flag is set first, so a run already in progress suppresses its
         * notification. super.cancel(false) does not interrupt it.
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
        // During restart entries are left alone, because restart clears the whole map itself.
        if (!shuttingDown) {
            synchronized (this) {
                // Remove the tile from the tracking set
                pendingTasks.remove(tile.pathPrefix);
            }
        }
    }

    private File getTileFile(Tile tile) {
        return tile.resolveFile(tile.provider.isBaseLayer() ? externalCacheDir : cacheDir);
    }

    private void submitTask(Tile tile, MapViewport callback) {
        FileTileTask task = new FileTileTask(appContext, this, tile, getTileFile(tile), callback);
        FileTileFuture future = new FileTileFuture(task);
        try {
            // The task is tracked only after submit succeeds. A rejected task is logged and the
            // tile can be requested again.
            executor.submit(future);
            // Add the task to a backup queue so that it can be halted sometime later.
            pendingTasks.put(tile.pathPrefix, future);
        } catch (RejectedExecutionException e) {
            AppLog.logException(e);
        }
    }

    /**
     * Begins and executes a request for a specific tile. Once the tile file is written, the
     * supplied {@link com.miberen.mapapp.MapViewport} is notified.
     *
     * @param tile
     *            The {@link com.miberen.mapapp.Tile} to load
     * @param callback
     *            The {@link com.miberen.mapapp.MapViewport} to notify when the tile has been loaded and needs to be rendered.
     */
    public final synchronized void enqueue(Tile tile, MapViewport callback) {
        if (shuttingDown) {
            return;
        }

        // A tile with a pending task is ignored.
        if (pendingTasks.containsKey(tile.pathPrefix)) {
            return;
        }

        submitTask(tile, callback);
    }

    private synchronized void cancelPendingTasks() {
        try {
            final Collection<FileTileFuture> taskSet = pendingTasks.values();
            try {

                // A task finishing on a worker can remove its entry during this loop, which the
                // ConcurrentModificationException catch covers. The map is cleared anyway.
                for (FileTileFuture nextTask : taskSet) {
                    nextTask.cancel(false);
                    executor.remove(nextTask);
                }
            } catch (ConcurrentModificationException e) {
                AppLog.logException(e);
            }

            pendingTasks.clear();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Cancels all pending tasks, used primarily when reusing the loader.
     *
     * @param recreateExecutor
     *            if true a new executor is created for further tasks
     */
    public final synchronized void restart(boolean recreateExecutor) {
        try {
            // While true, notifyTile and removePending do nothing. The finally block always resets
            // it.
            shuttingDown = true;
            Collection<FileTileFuture> taskSet = pendingTasks.values();
            try {

                for (FileTileFuture nextTask : taskSet) {
                    nextTask.cancel(false);
                    executor.remove(nextTask);
                }
            } catch (ConcurrentModificationException e) {
                AppLog.logException(e);
            }

            pendingTasks.clear();
            // purge drops cancelled futures still waiting in the queue.
            executor.purge();

            // Without recreateExecutor the existing executor is kept for later tasks.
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
        // executor is null afterwards, so a later enqueue or restart throws NullPointerException.
        executor.shutdownNow();
        executor.purge();
        executor = null;
    }

    /**
     * @return the number of currently preparing tasks, including those actively running.
     */
    public final int getPendingCount() {
        // Read without synchronization, so the count may be slightly stale.
        return pendingTasks.size();
    }

}
