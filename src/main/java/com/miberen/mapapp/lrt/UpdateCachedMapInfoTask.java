/*
 * Recomputes the stored statistics for saved bulk-download areas of map tiles. For each given id,
 * run loads the download record and its tile provider and counts the tiles in the area's bounding
 * box over its zoom range. It then walks every tile and checks whether the tile file exists under
 * the app root directory, summing the existing files' sizes in whole file system blocks. When the
 * walk ends, the record gets the new counts if at least one tile exists and is deleted otherwise.
 * Records or providers that cannot be found are logged and skipped.
 */
package com.miberen.mapapp.lrt;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;

import com.miberen.mapapp.BulkDownloadDatabase;
import com.miberen.mapapp.AppUtils;
import com.miberen.mapapp.R;
import com.miberen.mapapp.TileEnumerator;
import com.miberen.mapapp.TileProvider;
import com.miberen.mapapp.util.AppLog;

import java.io.File;

public final class UpdateCachedMapInfoTask extends LongRunningTask {
  private final Context appContext;
  private final BulkDownloadDatabase infoStore;
  /**
   * Ids of the download records to refresh, in the order run processes them.
   */
  private final long[] blockIds;

  @Override
  public String getDescription(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    String description = ctx.getString(R.string.updating);
    Intrinsics.checkNotNullExpressionValue(description, "ctx.getString(R.string.updating)");
    return description;
  }

  @Override
  public void run() {
    // Tile file names are resolved against this directory, and StatFs on the same path supplies
    // the block size used for size rounding.
    final File cacheDir = AppUtils.getAppRootDir(appContext);
    StatFs statFs = new StatFs(cacheDir.getAbsolutePath());
    final int blockSize = statFs.getBlockSize();
    int count = blockIds.length;

    for (int idx = 0; idx < count; ++idx) {
      final BulkDownloadDatabase.BulkDownloadInfo blkInfo = this.infoStore.getDownloadById(blockIds[idx]);
      // A missing record or provider only logs a message; the loop goes on with the next id.
      if (blkInfo == null) {
        AppLog.logAppMessage("blkInfo is null!");
      } else {
        final TileProvider tcInfo = this.infoStore.getTileCacheInfo(appContext, blkInfo);
        if (tcInfo == null) {
          AppLog.logAppMessage("tcInfo is null!");
        } else {
          TileEnumerator enu = new TileEnumerator();
          // Counted before the walk so onFinished can store the expected tile count next to the
          // counts of existing and missing tiles.
          final long total = enu.countTiles(blkInfo.getBbox(), blkInfo.getFromZoom(), blkInfo.getToZoom(), blkInfo.getTileSize());
          // A new callback per record starts its counters at zero, so figures never carry over
          // between ids.
          enu.forEachTile(blkInfo.getBbox(), blkInfo.getFromZoom(), blkInfo.getToZoom(), blkInfo.getTileSize(), new TileEnumerator.TileCallback() {
            private int existingCount;
            private int missingCount;
            private long totalSize;

            @Override
            public void onTile(long x, long y, int zoom) {
              // The long tile coordinates are narrowed to int for the provider's file-name lookup.
              String fn = tcInfo.getTileFileName((int) x, (int) y, zoom);
              File tFile = new File(cacheDir, fn);
              if (tFile.exists()) {
                this.existingCount++;
                // size on disk, rounded up to whole file system blocks
                int blocks = (int) ((tFile.length() + (long) blockSize - 1L) / (long) blockSize);
                // A partial block counts as a whole one. 5000 bytes with 4096-byte blocks gives 2
                // blocks (8192). An exact 8192 gives 2 blocks (8192), and an empty file counts as
                // no block.
                this.totalSize += (long) (blocks * blockSize);
              } else {
                // Tiles whose file is absent are only counted and add nothing to totalSize.
                this.missingCount++;
              }

            }

            @Override
            public void onFinished() {
              // The total tile count is narrowed to int for storage. If the area has 120 tiles and
              // none exists on disk, the record is deleted instead of updated.
              if (this.existingCount > 0) {
                infoStore.updateDownloadStats(appContext, blkInfo.getId(), "", tcInfo, blkInfo.getFromZoom(), blkInfo.getToZoom(), (int) total, 0L, this.existingCount, this.missingCount, this.totalSize);
              } else {
                infoStore.deleteDownload(blkInfo.getId());
              }

            }

            @Override
            public boolean isCancelled() {
              // Each record's tile walk checks cancellation, but the loop over ids does not, so
              // later ids still start a walk.
              return getCancelled();
            }
          });
        }
      }
    }

  }

  /**
   * Ids are varargs; with none given, run only reads the block size and returns.
   */
  public UpdateCachedMapInfoTask(Activity activity, long... blkIds) {
    super(activity);
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intrinsics.checkNotNullParameter(blkIds, "blkIds");
    Context appCtx = activity.getApplicationContext();
    Intrinsics.checkNotNullExpressionValue(appCtx, "activity.applicationContext");
    this.appContext = appCtx;
    this.blockIds = blkIds;
    // The database instance and all file lookups use the application context rather than the
    // activity.
    this.infoStore = BulkDownloadDatabase.Companion.getInstance(this.appContext);
  }
}
