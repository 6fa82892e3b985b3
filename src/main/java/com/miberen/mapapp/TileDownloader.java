/*
 * Fetches or renders the map tiles covering a bounding box over a range of zoom levels into a
 * directory tree. startDownload starts a walk thread (RunnableImpl) that turns the box corners
 * into tile ranges per zoom, counts tiles already on disk and submits the rest as jobs to a small
 * fixed pool; the jobs report back through onTileDownloaded and onTileFailed. The walk and the
 * pool's threads share the counters under counterLock, and progress goes to an optional
 * DownloadListener. stopDownload cancels and joins the walk and shuts the pool down, and the next
 * startDownload builds a fresh pool.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TileDownloader implements TileDownloadJob.DownloadCallback {

    public static final Companion Companion = new Companion(null);

    /**
     * Supplies the tile size, per-tile file names and, when it can render tiles itself, a data
     * source.
     */
    private final TileProvider tileCacheInfo;
    private final BBox bbox;
    private final File rootDir;
    /**
     * Block size of the file system under rootDir, used to round sizes up while roundToBlocks is
     * on.
     */
    private final long blockSize;
    private final TileMath tileMath = new TileMath();
    /**
     * Reused holders for the box corners, written by both countTiles and the walk.
     */
    private final AGeoPoint upperLeftPoint = new AGeoPoint();
    private final AGeoPoint lowerRightPoint = new AGeoPoint();
    /**
     * While false, a tile whose file exists is counted as existing instead of being fetched again.
     */
    private boolean skipExisting;
    /**
     * Always true, set in the constructor.
     */
    private final boolean roundToBlocks;
    /**
     * Grows only for tiles stored by jobs, while bytesWritten also includes the files found on
     * disk.
     */
    private long estimatedBytes;
    private long bytesWritten;

    private int tilesDone;
    /**
     * Tiles the walk has handled, whether counted as existing or submitted; isFinished compares it
     * with tilesDone.
     */
    private int totalTiles;
    private int tilesCreated;
    private int tilesSkipped;
    private int tilesExisting;
    private final Context appContext;

    private DownloadListener listener;

    private boolean running;
    private boolean cancelled;
    /**
     * Set when the walk ends, whether it finished, was cancelled or hit an exception.
     */
    private boolean done;
    private Thread downloadThread;
    private ThreadPoolExecutor executor;
    /**
     * 1 when tiles are rendered locally, otherwise 4; core and max are equal, so the pool size is
     * fixed.
     */
    private final int maxPoolSize;
    private final int corePoolSize;

    /**
     * The walk and the pool's threads count at the same time, so the counters change under this
     * lock (not the instance's, which stopDownload holds while it waits for the walk).
     */
    private final Object counterLock = new Object();

    @Override
    public void onTileFailed(Tile tile) {
        Intrinsics.checkParameterIsNotNull(tile, "tile");
        synchronized (counterLock) {
        tilesSkipped++;
        tilesDone++;
        }
        if (listener != null) {
            DownloadListener listener = this.listener;
            if (listener == null) {
                Intrinsics.throwNpe();
            }
            listener.onTileDone(tile.tileX, tile.tileY, tile.zoom);
        }
    }

    @Override
    public void onTileDownloaded(Tile tile, int tileSize, int dirsCreated) {
        Intrinsics.checkParameterIsNotNull(tile, "tile");
        synchronized (counterLock) {
        if (roundToBlocks) {
            // Sizes are rounded up to whole file-system blocks, plus one block per created
            // directory. With blockSize 4096: a 5000-byte tile gives 2 blocks = 8192, and an exact
            // 4096 gives 1 block.
            long blocks = (tileSize + blockSize - 1) / blockSize;
            // The directory blocks are added on top of the tile's own blocks; e.g. 2 tile blocks
            // and 1 new directory at 4096 give 12288.
            int blockRoundedTileSize = (int) (blocks * blockSize + dirsCreated * blockSize);
            estimatedBytes += blockRoundedTileSize;
            bytesWritten += blockRoundedTileSize;
            if (dirsCreated > 0) {
                AppLog.logAppMessage("dirs created: " + dirsCreated);
            }
        } else {
            estimatedBytes += tileSize;
            bytesWritten += tileSize;
        }
        tilesCreated++;
        tilesDone++;
        }
        if (listener != null) {
            DownloadListener listener = this.listener;
            if (listener == null) {
                Intrinsics.throwNpe();
            }
            listener.onTileStored(tile.tileX, tile.tileY, tile.zoom);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The walk run on downloadThread: one pass over zoomStart..zoomEnd inclusive, stopping early
     * on cancel.
     */
    private final class RunnableImpl implements Runnable {
        private final int zoomStart;
        private final int zoomEnd;

        @Override
        public void run() {
            // yStart comes from the north edge and yEnd from the south, so rows run in ascending
            // order from the north edge down.
            AGeoPoint upperLeftPoint = bbox.toNorthWest(TileDownloader.this.upperLeftPoint);
            AGeoPoint lowerRightPoint = bbox.toSouthEast(TileDownloader.this.lowerRightPoint);
            try {
                int tileSize = tileCacheInfo.getTileSize();
                // The label lets a cancel seen in the column or row loop leave every level at
                // once.
                levels:
                for (int zoom = zoomStart; zoom <= zoomEnd; zoom++) {
                    // cancelled is set by stopDownload and checked per level, column and tile, so
                    // a stop takes effect within one tile.
                    if (cancelled) {
                        break;
                    }
                    long yStart = tileMath.latToTileYClamped(upperLeftPoint.getLatitude(), zoom, tileSize);
                    long yEnd = tileMath.latToTileYClamped(lowerRightPoint.getLatitude(), zoom, tileSize);
                    long xStart = tileMath.lonToTileX(upperLeftPoint.getLongitude(), zoom, tileSize);
                    long xEnd = tileMath.lonToTileX(lowerRightPoint.getLongitude(), zoom, tileSize);
                    if (listener != null) {
                        DownloadListener listener = TileDownloader.this.listener;
                        if (listener == null) {
                            Intrinsics.throwNpe();
                        }
                        listener.onLevelStart(zoom, (int) xStart, (int) yStart, (int) xEnd, (int) yEnd);
                    }
                    for (long x = xStart; x <= xEnd; x++) {
                        if (cancelled) {
                            break levels;
                        }
                        for (long y = yStart; y <= yEnd; y++) {
                            if (cancelled) {
                                break levels;
                            }
                            int tileX = (int) x;
                            int tileY = (int) y;
                            String tileFileName = tileCacheInfo.getTileFileName(tileX, tileY, zoom);
                            File file = new File(rootDir, tileFileName);
                            if (file.exists() && !isSkipExisting()) {
                                // already stored: only count it
                                long length = file.length();
                                synchronized (counterLock) {
                                    if (roundToBlocks) {
                                        // Same rounding as for stored tiles but with no directory
                                        // blocks; e.g. a 100-byte file with 4096-byte blocks
                                        // counts as 4096.
                                        long blocks = (length + blockSize - 1) / blockSize;
                                        int blockRoundedSize = (int) (blockSize * blocks);
                                        setBytesWritten(getBytesWritten() + blockRoundedSize);
                                    } else {
                                        setBytesWritten(getBytesWritten() + length);
                                    }
                                    setTilesExisting(getTilesExisting() + 1);
                                    setTilesDone(getTilesDone() + 1);
                                    totalTiles++;
                                }
                                if (listener != null) {
                                    DownloadListener listener = TileDownloader.this.listener;
                                    if (listener == null) {
                                        Intrinsics.throwNpe();
                                    }
                                    listener.onTileStored(tileX, tileY, zoom);
                                }
                            } else {
                                Tile tile = new Tile(tileCacheInfo, tileX, tileY, zoom);
                                // A new data source is asked for on every tile; non-null means the
                                // tile is rendered locally with RenderTileJob, null means
                                // TileDownloadJob fetches it.
                                TileWriter dataSource = tileCacheInfo.createDataSource(appContext);
                                TileDownloadJob job = dataSource != null
                                        ? new RenderTileJob(tile, rootDir, dataSource, TileDownloader.this)
                                        : new TileDownloadJob(tile, rootDir, TileDownloader.this);
                                ThreadPoolExecutor executor = TileDownloader.this.executor;
                                if (executor == null) {
                                    Intrinsics.throwNpe();
                                }
                                // Once all pool threads are busy and the queue is full, the
                                // queue's blocking offer makes this call wait, so the walk keeps
                                // pace with the pool.
                                executor.submit(job);
                                // totalTiles counts submitted jobs and (above) tiles found on disk.
                                totalTiles++;
                                if (listener != null) {
                                    DownloadListener listener = TileDownloader.this.listener;
                                    if (listener == null) {
                                        Intrinsics.throwNpe();
                                    }
                                    listener.onTileSubmitted(tile.tileX, tile.tileY, tile.zoom);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
            // Reached after a normal end, a cancel or a caught exception, so running drops and
            // done is set in each of these cases.
            setRunning(false);
            done = true;
        }

        public RunnableImpl(int zoomStart, int zoomEnd) {
            this.zoomStart = zoomStart;
            this.zoomEnd = zoomEnd;
        }
    }

    /**
     * The application context is kept, not the one passed in, and the pool is built here already.
     */
    public TileDownloader(Context ctx, TileProvider tcInfo, BBox bbox, File fRoot) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(tcInfo, "tcInfo");
        Intrinsics.checkParameterIsNotNull(bbox, "bbox");
        Intrinsics.checkParameterIsNotNull(fRoot, "fRoot");
        tileCacheInfo = tcInfo;
        this.bbox = bbox;
        rootDir = fRoot;
        blockSize = FileUtils.getBlockSizeForPath(rootDir);
        roundToBlocks = true;
        Context applicationContext = ctx.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull((Object) applicationContext, "ctx.applicationContext");
        appContext = applicationContext;
        // A data source is created here only to choose the pool size: one thread for local
        // rendering, four for downloads.
        maxPoolSize = tileCacheInfo.createDataSource(appContext) != null ? 1 : 4;
        corePoolSize = maxPoolSize;
        executor = createExecutor();
    }

    /**
     * Counts without looking at the disk: for each zoom, columns times rows of the box. Example: x
     * from 3 to 5 and y from 10 to 11 give 3 × 2 = 6 tiles at that level.
     */
    public final long countTiles(int zoomStart, int zoomEnd) {
        AGeoPoint upperLeftPoint = bbox.toNorthWest(this.upperLeftPoint);
        AGeoPoint lowerRightPoint = bbox.toSouthEast(this.lowerRightPoint);
        int tilesize = tileCacheInfo.getTileSize();
        long countTiles = 0;
        for (int z = zoomStart; z <= zoomEnd; z++) {
            long ytStart = tileMath.latToTileYClamped(upperLeftPoint.getLatitude(), z, tilesize);
            long ytEnd = tileMath.latToTileYClamped(lowerRightPoint.getLatitude(), z, tilesize);
            long xtStart = tileMath.lonToTileX(upperLeftPoint.getLongitude(), z, tilesize);
            long xtEnd = tileMath.lonToTileX(lowerRightPoint.getLongitude(), z, tilesize);
            countTiles += (xtEnd - xtStart + 1) * (ytEnd - ytStart + 1);
        }
        return countTiles;
    }

    public final void setTilesDone(int tilesDone) {
        this.tilesDone = tilesDone;
    }

    public final void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final boolean isRunning() {
        return running;
    }

    public final void setTilesExisting(int tilesExisting) {
        this.tilesExisting = tilesExisting;
    }

    /**
     * Ignored while a walk is running; otherwise zeroes every counter and both flags, then starts
     * a new walk thread.
     */
    public final synchronized void startDownload(int zoomStart, int zoomEnd) {
        if (!running) {
            cancelled = false;
            bytesWritten = 0;
            estimatedBytes = bytesWritten;
            tilesSkipped = 0;
            tilesExisting = tilesSkipped;
            tilesCreated = tilesExisting;
            tilesDone = tilesCreated;
            totalTiles = tilesDone;
            // Null only after stopDownload has shut the previous pool down.
            if (executor == null) {
                executor = createExecutor();
            }
            downloadThread = new Thread(new RunnableImpl(zoomStart, zoomEnd));
            done = false;
            // done was just set false, so this clears cancelled again.
            cancelled = done;
            Thread thread = this.downloadThread;
            if (thread == null) {
                Intrinsics.throwNpe();
            }
            // Set before the start: a short walk ends (and clears it) before the next line runs.
            running = true;
            thread.start();
        }
    }

    public final boolean isSkipExisting() {
        return skipExisting;
    }

    public final long getEstimatedBytes() {
        return estimatedBytes;
    }

    public final long getBytesWritten() {
        return bytesWritten;
    }

    public final int getTilesDone() {
        return tilesDone;
    }

    public final int getTilesCreated() {
        return tilesCreated;
    }

    public final int getTilesSkipped() {
        return tilesSkipped;
    }

    public final int getTilesExisting() {
        return tilesExisting;
    }

    /**
     * While the walk runs, true unless cancelled or stopped; once it has ended, true while any
     * counted tile is not yet done. Example: done with totalTiles 10 and tilesDone 8 gives true,
     * and false once tilesDone reaches 10.
     */
    public final boolean isFinished() {
        return !this.done ? !this.cancelled && this.running : this.totalTiles > this.tilesDone;
    }

    /**
     * Sets the cancel flag and interrupts the walk, which also wakes it if it is waiting on a full
     * queue in submit. The join means no job is submitted after the pool goes down; shutdownNow
     * then drops queued jobs and interrupts running ones. If the join is interrupted,
     * downloadThread keeps its value.
     */
    public final synchronized void stopDownload() {
        if (this.downloadThread != null) {
            this.cancelled = true;
            Thread thread = this.downloadThread;
            if (thread == null) {
                Intrinsics.throwNpe();
            }
            thread.interrupt();
            try {
                Thread thread2 = this.downloadThread;
                if (thread2 == null) {
                    Intrinsics.throwNpe();
                }
                thread2.join();
                this.downloadThread = null;
            } catch (InterruptedException e) {
                AppLog.logException(e);
            }
            ThreadPoolExecutor threadPoolExecutor = this.executor;
            if (threadPoolExecutor == null) {
                Intrinsics.throwNpe();
            }
            threadPoolExecutor.shutdownNow();
            this.executor = null;
        }
        // Cleared even when no walk was ever started.
        this.running = false;
    }

    /**
     * With core equal to max, the queue holds at most maxPoolSize waiting jobs; e.g. for
     * downloads, 4 running and 4 queued before submit waits.
     */
    private final ThreadPoolExecutor createExecutor() {
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, 7, TimeUnit.SECONDS, new BoundedTileQueue(maxPoolSize));
    }

    /**
     * Bounded to the pool size; offer is turned into a blocking put so the executor waits for room
     * instead of rejecting a job.
     */
    private static final class BoundedTileQueue<E> extends LinkedBlockingQueue<E> {
        public BoundedTileQueue(int maxSize) {
            super(maxSize);
        }

        public int baseSize() {
            return super.size();
        }

        @Override
        public final int size() {
            return baseSize();
        }

        // blocks while the queue is full instead of rejecting the element
        @Override
        public boolean offer(E e) {
            try {
                put(e);
                return true;
            } catch (InterruptedException ex) {
                // put clears the interrupt status when it throws, so it is set again here for the
                // calling thread.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Progress callbacks. The walk calls onLevelStart, onTileSubmitted and onTileStored for files
     * already on disk, while the job callbacks call onTileStored after a store and onTileDone
     * after a failure.
     */
    public interface DownloadListener {
        void onLevelStart(int zoom, int xStart, int yStart, int xEnd, int yEnd);

        void onTileDone(int x, int y, int zoom);

        void onTileStored(int x, int y, int zoom);

        void onTileSubmitted(int x, int y, int zoom);
    }
}
