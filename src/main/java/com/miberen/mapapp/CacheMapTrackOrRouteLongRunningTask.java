/*
 * Caches the map tiles along one track (type 0) or route (type 1) as a long-running task. The
 * constructor loads the polyline points, the tile provider, the display name and the block size of
 * the cache directory, and builds a TilePolylineWalker over the points. run() sets the task total
 * from the walker's tile count, stores the bounding box and walks every tile in the zoom range
 * into onTile. onTile counts a tile already on disk or runs a render or download job with this
 * task as its callback. The counters that onTile, onTileDownloaded and onTileFailed update feed
 * the progress message and the record that onFinished stores. bbox is assigned only in run(), so
 * onFinished throws if run() has not set it.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;

import com.miberen.mapapp.lrt.LongRunningTask;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Locatable;
import com.miberen.mapapp.model.NamedPlace;
import com.miberen.mapapp.model.RouteSummary;
import com.miberen.mapapp.model.TrackSet;

import java.io.File;
import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CacheMapTrackOrRouteLongRunningTask extends LongRunningTask implements TileDownloadJob.DownloadCallback, TileEnumerator.TileCallback {

    public static final Companion companion = new Companion(null);
    private boolean overwrite;
    /**
     * Number of tiles handled so far, whether they existed, were downloaded or failed, so it
     * climbs toward the total that run() passes to setTaskTotal.
     */
    private int progress;
    private int downloaded;
    private int existing;
    private int failed;
    private final int type;
    private final int minZoom;
    private final int maxZoom;
    private final float scale;
    private final long trackOrRouteId;
    /**
     * Estimated disk use of every tile in the area, rounded up to whole filesystem blocks;
     * downloadedBytes adds only the tiles fetched in this run.
     */
    private long totalBytes;
    private long downloadedBytes;
    private String name;
    private final Context context;
    private final TileProvider tileProvider;
    private final int tileSize;
    private final File rootDir;
    /**
     * Block size of the filesystem holding rootDir, used to round tile sizes to whole blocks.
     */
    private final int blockSize;
    private final ArrayList<? extends Locatable> points;
    private final TilePolylineWalker walker;
    /**
     * Stays null until run() computes it from the points.
     */
    private BBox bbox;

    /**
     * type must be 0 or 1, otherwise IllegalArgumentException is thrown. Construction fails with
     * an exception when the tile provider, the points, the track or the route cannot be found.
     */
    public CacheMapTrackOrRouteLongRunningTask(Activity activity, int type, long tileProviderId, int minZoom, int maxZoom, float scale, long trackOrRouteId) {
        super(activity);
        this.type = type;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.scale = scale;
        this.trackOrRouteId = trackOrRouteId;

        switch (this.type) {
            case 0:
            case 1:
                Context applicationContext = activity.getApplicationContext();
                Intrinsics.checkExpressionValueIsNotNull(applicationContext, "activity.applicationContext");
                this.context = applicationContext;
                this.rootDir = AppUtils.getAppRootDir(this.context);
                StatFs sf = new StatFs(this.rootDir.getAbsolutePath());
                this.blockSize = sf.getBlockSize();
                // The tile provider must exist; a null result ends construction with an NPE.
                TileProvider tileProvider = LayerManager.Companion.getInstance(this.context).getTileCacheInfo(activity, tileProviderId);
                if (tileProvider == null) {
                    Intrinsics.throwNpe();
                }
                this.tileProvider = tileProvider;
                this.tileSize = tileProvider.getTileSize();
                // getPoints returns null when the track has no segments or the route has no
                // points, and construction then stops with an IllegalStateException.
                this.points = companion.getPoints(this.context, this.type, this.trackOrRouteId);
                ArrayList<? extends Locatable> trackPoints = this.points;
                if (trackPoints == null) {
                    throw new IllegalStateException("no points for the given track/route!");
                }
                // The name is taken from the stored track or route, and onFinished requires it to
                // be non-null.
                switch (this.type) {
                    case 0:
                        NamedPlace trackInfo = TrackManager.Companion.getInstance(this.context).getTrack(this.trackOrRouteId);
                        if (trackInfo == null) {
                            Intrinsics.throwNpe();
                        }
                        this.name = trackInfo.name;
                        break;
                    case 1:
                        RouteSummary routeSummary = RouteStore.Companion.getInstance(this.context).getRoute(this.trackOrRouteId);
                        if (routeSummary == null) {
                            Intrinsics.throwNpe();
                        }
                        this.name = routeSummary.name;
                        break;
                    default:
                        // no other possibility
                        break;
                }


                this.walker = new TilePolylineWalker(trackPoints, 0, tileProvider.getTileSize(), this.scale);
                // Tapping the task notification opens the cached maps list; the intent is
                // immutable and one-shot.
                setPendingIntent(PendingIntent.getActivity(activity.getApplicationContext(), 0, new Intent(activity.getApplicationContext(), CachedMapsFragmentActivity.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
                return;
            default:
                throw new IllegalArgumentException("unsupported type!");
        }
    }

    /**
     * Formats the downloaded, existing and failed counts into the message and pushes it with the
     * current progress; it runs after every tile.
     */
    private final void reportProgress() {
        String strDownloaded = Integer.toString(this.downloaded);
        Intrinsics.checkExpressionValueIsNotNull(strDownloaded, "Integer.toString(downloaded)");
        String strExisting = Integer.toString(this.existing);
        Intrinsics.checkExpressionValueIsNotNull(strExisting, "Integer.toString(existing)");
        String strFailed = Integer.toString(this.failed);
        Intrinsics.checkExpressionValueIsNotNull(strFailed, "Integer.toString(failed)");
        String msg = TextFormatter.formatAppString(this.context, R.string.blk_prg_msg_0_0_0, strDownloaded, strExisting, strFailed);
        getTaskService().updateProgress(this, this.progress, msg);
    }

    @Override
    public String getDescription(Context ctx) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getString(R.string.cache_map)).append(" (");
        switch (this.type) {
            case 0:
                sb.append(ctx.getString(R.string.track));
                break;
            case 1:
                sb.append(ctx.getString(R.string.route));
                break;
            default:
                // nothing to do here
                break;
        }
        String id = sb.append(")").toString();
        Intrinsics.checkExpressionValueIsNotNull(id, "sb.append(\")\").toString()");

        return id;
    }

    @Override
    public boolean isCancelled() {
        return getCancelled();
    }

    /**
     * Called by the walker once for each tile on the path within the zoom range.
     */
    @Override
    public void onTile(long x, long y, int z) {
        // Tile coordinates are narrowed to int because the provider and Tile take int
        // coordinates.
        int tileX = (int) x;
        int tileY = (int) y;
        String fileName = this.tileProvider.getTileFileName(tileX, tileY, z);
        File f = new File(this.rootDir, fileName);
        // An existing file is counted and not fetched again, because overwrite is never set in
        // this class.
        if (f.exists() && !this.overwrite) {
            this.existing++;
            this.progress++;
            // Rounds up to whole blocks plus one. With a blockSize of 4096, a 5000-byte file gives
            // 5000/4096 = 1, plus 1 is 2 blocks, so 8192 bytes. A file of exactly 4096 bytes also
            // counts as 2 blocks.
            this.totalBytes += ((int) (f.length() / this.blockSize) + 1) * this.blockSize;
            reportProgress();
            return;
        }

        // If the provider supplies a data source, the tile is rendered locally, otherwise it is
        // downloaded. The job runs synchronously on the calling thread and gets this task as its
        // callback.
        Tile tileInfo = new Tile(this.tileProvider, tileX, tileY, z);
        TileWriter dataSource = this.tileProvider.createDataSource(this.context);
        (dataSource != null ? new RenderTileJob(tileInfo, this.rootDir, dataSource, this) : new TileDownloadJob(tileInfo, this.rootDir, this)).run();
    }

    /**
     * A failed tile still advances progress, so progress can reach the total.
     */
    @Override
    public void onTileFailed(Tile tile) {
        Intrinsics.checkParameterIsNotNull(tile, "tile");

        this.failed++;
        this.progress++;
        reportProgress();
    }

    @Override
    public void onTileDownloaded(Tile tile, int networkSize, int diskSize) {
        Intrinsics.checkParameterIsNotNull(tile, "tile");

        this.downloaded++;
        this.progress++;
        // The network size is rounded up to blocks plus one, and diskSize is treated as a block
        // count. With a blockSize of 4096, a networkSize of 10000 and a diskSize of 1: (2 + 1) *
        // 4096 = 12288, plus 4096, gives 16384.
        int size = (networkSize / this.blockSize + 1) * this.blockSize + diskSize * this.blockSize;
        this.downloadedBytes += size;
        this.totalBytes += size;
        reportProgress();
    }

    /**
     * Stores the run in the bulk download database under the track or route name and bounding box,
     * with zoom range, scale, tile counts and total bytes, then ends the task.
     */
    @Override
    public void onFinished() {
        BulkDownloadDatabase downloadDb = BulkDownloadDatabase.Companion.getInstance(this.context);
        String name = this.name;
        if (name == null) {
            Intrinsics.throwNpe();
        }
        BBox bbox = this.bbox;
        if (bbox == null) {
            Intrinsics.throwNpe();
        }
        // The record's kind is "route_min" for type 1 and "track_min" otherwise.
        downloadDb.insertTileDownload(this.context, name, this.tileProvider, bbox, this.type == 1 ? "route_min" : "track_min", this.trackOrRouteId, this.minZoom, this.maxZoom, this.scale, this.progress, this.downloaded, this.existing, this.failed, this.totalBytes);
        // The task counts as failed exactly when an exception was recorded.
        getTaskService().finishTaskWithResource(this, R.string.op_finished_successfully, getException() != null);
    }

    @Override
    public void run() {
        // The total is set before walking so that progress updates have a denominator.
        long tileCount = this.walker.countTiles(this.minZoom, this.maxZoom);
        getTaskService().setTaskTotal(this, tileCount);
        // The bounding box must be set before the walk ends, because onFinished reads it.
        this.bbox = BBox.fromPoints(this.points);
        this.walker.walkRange(this.minZoom, this.maxZoom, this);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Loads the polyline for a track or route id. For a track, only the points of its first
         * segment are used. The result is null when the track is missing or has no segments, or
         * when type is neither 0 nor 1.
         */
        public final ArrayList<? extends Locatable> getPoints(Context ctx, int type, long id) {
            Intrinsics.checkParameterIsNotNull(ctx, "ctx");
            ArrayList<? extends Locatable> list = (ArrayList<? extends Locatable>) null;
            switch (type) {
                case 0:
                    TrackSet trackSet = TrackManager.Companion.getInstance(ctx).loadTrack(id);
                    if (trackSet != null) {
                        ArrayList<TrackSet.TrackSegment> trackSegments = trackSet.getSegments();
                        if (trackSegments != null && trackSegments.size() > 0) {
                            list = trackSegments.get(0).getPoints();
                        }
                    }
                    break;
                case 1:
                    list = RouteStore.Companion.getInstance(ctx).getPoints(id);
                    break;
                default:
                    break;

            }

            return list;
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
