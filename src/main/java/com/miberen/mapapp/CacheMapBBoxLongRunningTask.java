/*
 * Downloads every tile of one tile provider inside a bounding box across a zoom range, as a
 * long-running task with progress reporting and a database record of the outcome. run counts the
 * tiles, publishes the total and then walks them. Tiles already in the cache directory are counted
 * with their on-disk size; the others are fetched synchronously by a TileDownloadJob, which
 * reports back through onTileDownloaded or onTileFailed. Network changes reported by
 * NetworkChangeReceiver cancel the task and set a status message. When the walk finishes, the
 * counters are inserted as a new download record or update an existing one, and the task service
 * receives the final result.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.miberen.mapapp.lrt.CurrentState;
import com.miberen.mapapp.lrt.LongRunningTask;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;

public final class CacheMapBBoxLongRunningTask extends LongRunningTask implements TileDownloadJob.DownloadCallback, NetworkChangeReceiver.NetworkListener {

    private static final String TAG = CacheMapBBoxLongRunningTask.class.getName();
    public static final Companion companion = new Companion();
    /**
     * Block size of the cache directory's file system, so byte totals reflect disk usage rather
     * than raw file length.
     */
    private long blockSize;
    /**
     * Counters shared by the tile walk and the download callbacks; downloaded plus existing must
     * equal filesTotal for the run to count as successful.
     */
    private long filesTotal;
    private long filesDownloaded;
    private long filesExisting;
    private boolean cancelled2;
    private long bytesDownloaded;

    private final TileProvider tileCacheInfo;

    private final BBox bbox;

    private final int minZoom;
    private final int maxZoom;
    private final float scale;
    /**
     * Database id of an earlier download to update, or -1 to insert a new record.
     */
    private final long downloadId;

    private final Context appContext;

    private final CacheMapBBoxLongRunningTask.CacheMapBBoxState state;
    private final File cacheDir;
    private long filesFailed;

    private final NetworkChangeReceiver networkWatcher;

    /**
     * Reason stored with the download record; the network callbacks set it, and otherwise it is
     * filled in when the walk finishes.
     */
    private String statusMessage;
    /**
     * Time of the last progress report; because it starts at 0, the first tile reports
     * immediately.
     */
    private long lastNotifyTime;

    @Override
    public String getDescription(Context ctx) {
        return ctx.getString(R.string.caching_map) + " " + this.tileCacheInfo.getDisplayName(ctx);
    }

    @Override
    public void onConnectionDowngraded(NetworkInfo netInfo) {
        // A downgrade stops the whole task, and the message is kept so onFinished does not replace
        // it with the generic cancelled text.
        this.statusMessage = this.appContext.getString(R.string.stopped_due_to_network_change);
        this.setCancelled(true);
    }

    @Override
    public void onTileFailed(Tile tile) {
        ++this.filesFailed;
    }

    @Override
    public void onTileDownloaded(Tile tile, int tileSize, int sumBytesPerSecond) {
        ++this.filesDownloaded;
        // Downloads are counted at their block-rounded size, matching what existing tiles add in
        // onTile.
        this.bytesDownloaded += this.roundUpToBlock(tileSize);
    }

    /**
     * An upgraded connection needs no action; only a downgrade or lost connectivity stops the
     * task.
     */
    @Override
    public void onConnectionUpgraded(NetworkInfo netInfo) {
    }

    @Override
    public void onConnectivityLost() {
        this.statusMessage = this.appContext.getString(R.string.stopped_due_to_network_change);
        this.setCancelled(true);
    }

    @Override
    public void run() {
        try {
            this.setRunning(true);
            final TileEnumerator enumerator = new TileEnumerator();
            // Counted with the same bbox, zoom range and tile size that the walk below uses.
            this.filesTotal = enumerator.countTiles(this.bbox, this.minZoom, this.maxZoom, this.tileCacheInfo.getTileSize());

            // The total goes to both the task state and the task service before any progress is
            // reported.
            this.state.setProgressValue(this.filesTotal);
            this.getTaskService().setTaskTotal(this, this.filesTotal);

            final long startTime = System.currentTimeMillis();

            enumerator.forEachTile(this.bbox, this.minZoom, this.maxZoom, this.tileCacheInfo.getTileSize(), new TileEnumerator.TileCallback() {

                @Override
                public boolean isCancelled() {
                    // Reports the task's cancel flag, which the network callbacks set.
                    return CacheMapBBoxLongRunningTask.this.getCancelled();
                }

                @Override
                public void onTile(long xLong, long yLong, int zoomLevel) {

                    // Tile indices are narrowed to int for the provider and Tile APIs.
                    int x = (int) xLong;
                    int y = (int) yLong;
                    String tileFileName = CacheMapBBoxLongRunningTask.this.tileCacheInfo.getTileFileName(x, y, zoomLevel);
                    // A tile for which the provider returns no file name is skipped entirely: it
                    // is not counted, not downloaded and not reported.
                    if (tileFileName != null) {
                        File file = new File(CacheMapBBoxLongRunningTask.this.cacheDir, tileFileName);
                        // An existing file (with cancelled2 false) counts as already present and
                        // adds its block-rounded size, e.g. a 5000-byte file on 4096-byte blocks
                        // adds 8192; otherwise the tile is downloaded.
                        if (file.exists() && !CacheMapBBoxLongRunningTask.this.cancelled2) {
                            CacheMapBBoxLongRunningTask.this.filesExisting++;
                            long roundedSize = CacheMapBBoxLongRunningTask.this.roundUpToBlock(file.length());
                            CacheMapBBoxLongRunningTask.this.bytesDownloaded = CacheMapBBoxLongRunningTask.this.bytesDownloaded + roundedSize;
                        } else {
                            com.miberen.mapapp.Tile tileInfo = new com.miberen.mapapp.Tile(CacheMapBBoxLongRunningTask.this.tileCacheInfo, x, y, zoomLevel);
                            TileDownloadJob td = new TileDownloadJob(tileInfo, CacheMapBBoxLongRunningTask.this.cacheDir, CacheMapBBoxLongRunningTask.this);
                            // Runs on this thread, so the walk waits for each download, and its
                            // callbacks update the counters before the progress check below.
                            td.run();
                        }

                        // report progress at most once per second
                        long now = System.currentTimeMillis();
                        if (now - CacheMapBBoxLongRunningTask.this.lastNotifyTime >= 1000) {
                            Context context = CacheMapBBoxLongRunningTask.this.appContext;
                            int msgResId = R.string.blk_prg_msg_0_0_0;
                            Object[] args = new Object[]{Long.toString(CacheMapBBoxLongRunningTask.this.filesDownloaded), Long.toString(CacheMapBBoxLongRunningTask.this.filesExisting), Long.toString(CacheMapBBoxLongRunningTask.this.filesFailed)};
                            CharSequence msg = TextFormatter.formatHtml(context, msgResId, args);
                            // Failed tiles are left out of the progress count: with 5 downloaded,
                            // 3 existing and 2 failed, progress is 8 of the total.
                            long filesProcessed = CacheMapBBoxLongRunningTask.this.filesDownloaded + CacheMapBBoxLongRunningTask.this.filesExisting;
                            CacheMapBBoxLongRunningTask.this.getTaskService().updateProgress(CacheMapBBoxLongRunningTask.this, filesProcessed, msg);
                            CacheMapBBoxLongRunningTask.this.lastNotifyTime = now;
                        }
                    }
                }

                @Override
                public void onFinished() {
                    // Marks the task stopped before the database write and the final report.
                    CacheMapBBoxLongRunningTask.this.setRunning(false);
                    BulkDownloadDatabase db = BulkDownloadDatabase.Companion.getDatabase(CacheMapBBoxLongRunningTask.this.appContext);
                    CoordinateFormat coordFormatter = CoordinateFormatFactory.instance.formatFromPreferences(CacheMapBBoxLongRunningTask.this.getMapApplication());
                    AGeoPoint center = new AGeoPoint();
                    CacheMapBBoxLongRunningTask.this.bbox.center(center);
                    String desc = coordFormatter.formatPoint(center, " ");
                    // A message set earlier by a network callback wins; otherwise a cancelled run
                    // records the cancelled text and a normal run records no message.
                    if (CacheMapBBoxLongRunningTask.this.statusMessage == null) {
                        CacheMapBBoxLongRunningTask.this.statusMessage = CacheMapBBoxLongRunningTask.this.getCancelled() ? CacheMapBBoxLongRunningTask.this.appContext.getString(R.string.op_cancelled) : null;
                    }

                    // -1 marks a new download, so the full request, including bbox, scale and the
                    // centre description, is inserted; otherwise only the counters and message of
                    // the existing record are updated.
                    if (CacheMapBBoxLongRunningTask.this.downloadId == -1L) {
                        db.insertBboxDownload(CacheMapBBoxLongRunningTask.this.appContext, desc, CacheMapBBoxLongRunningTask.this.statusMessage, CacheMapBBoxLongRunningTask.this.tileCacheInfo, CacheMapBBoxLongRunningTask.this.bbox, CacheMapBBoxLongRunningTask.this.minZoom, CacheMapBBoxLongRunningTask.this.maxZoom, CacheMapBBoxLongRunningTask.this.scale, CacheMapBBoxLongRunningTask.this.filesTotal, CacheMapBBoxLongRunningTask.this.filesDownloaded, CacheMapBBoxLongRunningTask.this.filesExisting, CacheMapBBoxLongRunningTask.this.filesFailed, CacheMapBBoxLongRunningTask.this.bytesDownloaded);
                    } else {
                        db.updateDownloadStats(CacheMapBBoxLongRunningTask.this.appContext, CacheMapBBoxLongRunningTask.this.downloadId, CacheMapBBoxLongRunningTask.this.statusMessage, CacheMapBBoxLongRunningTask.this.tileCacheInfo,  CacheMapBBoxLongRunningTask.this.minZoom, CacheMapBBoxLongRunningTask.this.maxZoom, CacheMapBBoxLongRunningTask.this.filesTotal, CacheMapBBoxLongRunningTask.this.filesDownloaded, CacheMapBBoxLongRunningTask.this.filesExisting, CacheMapBBoxLongRunningTask.this.filesFailed, CacheMapBBoxLongRunningTask.this.bytesDownloaded);
                    }

                    // Success requires every counted tile to be downloaded or already present, so
                    // a single failed or skipped tile makes it false.
                    boolean successful = CacheMapBBoxLongRunningTask.this.filesTotal == CacheMapBBoxLongRunningTask.this.filesDownloaded + CacheMapBBoxLongRunningTask.this.filesExisting;
                    // Cancellation takes priority over success when the final message is chosen.
                    int resId = CacheMapBBoxLongRunningTask.this.getCancelled() ? R.string.op_cancelled : (successful ? R.string.op_finished_successfully : R.string.op_finished_with_errors);
                    CacheMapBBoxLongRunningTask.this.getTaskService().finishTaskWithResource(CacheMapBBoxLongRunningTask.this, resId, !successful);
                }
            });
        } finally {
            // The finally block unregisters the network watcher and clears the running flag even
            // if counting or the walk throws.
            if(this.networkWatcher != null) {
                this.networkWatcher.unregister();
            }
            this.setRunning(false);
        }
    }

    // size occupied on disk, counted in whole file system blocks
    private final long roundUpToBlock(long size) {
        // The quotient is rounded up to whole blocks: with blockSize 4096, 5000 gives 8192, 0
        // gives 0, and 8192 gives 8192. blockSize must not be zero.
        return ((size + this.blockSize - 1) / this.blockSize) * this.blockSize;
    }

    /**
     * Captures the request, the application context for later string and database use, and the
     * cache directory's block size, which roundUpToBlock depends on.
     */
    public CacheMapBBoxLongRunningTask(Activity activity, TileProvider tcInfo, BBox bbox, int minZoom, int maxZoom, float scale, long downloadId) {
        super(activity);

        this.tileCacheInfo = tcInfo;
        this.bbox = bbox;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.scale = scale;
        this.downloadId = downloadId;
        appContext = activity.getApplicationContext();
        this.state = new CacheMapBBoxLongRunningTask.CacheMapBBoxState();
        this.cacheDir = AppUtils.getAppRootDir(appContext);
        this.blockSize = FileUtils.getBlockSizeForPath(this.cacheDir);
        // The task's pending intent opens CachedMapsFragmentActivity; it is one-shot and
        // immutable.
        this.setPendingIntent(PendingIntent.getActivity(this.appContext, 0, new Intent(this.appContext, CachedMapsFragmentActivity.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        // The watcher reports network changes to this task's listener methods; run unregisters it
        // when the walk ends.
        this.networkWatcher = new NetworkChangeReceiver(activity, this);
    }

    /**
     * Empty subtype of CurrentState whose progress value holds the tile total.
     */
    public static final class CacheMapBBoxState extends CurrentState {

    }

    public static final class Companion {
        /**
         * Exposes the class name used as the task's log tag.
         */
        public final String getTag() {
            return CacheMapBBoxLongRunningTask.TAG;
        }

        private Companion() {
        }

    }
}
