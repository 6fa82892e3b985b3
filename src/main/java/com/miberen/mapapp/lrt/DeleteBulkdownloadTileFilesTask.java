/*
 * Deletes the tile files a bulk download produced. It enumerates the download's bounding box and
 * zoom range and builds each tile's path from the cache path, zoom, x, y and file extension. With
 * counting on, it sets a total of 100 and reports percent progress and finishing itself. With
 * skipCount it reports neither, leaving that to a parent task. The enumerator polls for
 * cancellation through the callback's isCancelled.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.BulkDownloadDatabase;
import com.miberen.mapapp.TextFormatter;
import com.miberen.mapapp.R;
import com.miberen.mapapp.TileEnumerator;

import java.io.File;

/**
 * Delete the tiles created by a bulkdownload.
 *
 */
public final class DeleteBulkdownloadTileFilesTask extends LongRunningTask {

	private final BulkDownloadDatabase.BulkDownloadInfo blkInfo;
	private final boolean skipCount;
	private final Context appContext;
	private int lastPercent;
	private long deletedCount;

	/**
	 * @param activity Activity
	 * @param bkdlInfo the downloads info to delete.
	 * @param skipCount if false, the number of entries to count, else set to 1
	 */
	public DeleteBulkdownloadTileFilesTask(
			Activity activity,
			BulkDownloadDatabase.BulkDownloadInfo bkdlInfo,
			boolean skipCount
	) {
		super(activity);
		this.blkInfo = bkdlInfo;
		this.skipCount = skipCount;
		this.appContext = activity.getApplicationContext();
		// A null download info is rejected at construction, before any run.
		if (blkInfo == null){
			throw new IllegalArgumentException("no bulkdownload with the given id found!");
		}
	}

	@SuppressWarnings("SpellCheckingInspection")
	@Override
	public String getDescription(Context ctx) {
		return TextFormatter.formatAppString(ctx, R.string.deleting_0, new Object[]{"\u2026"});
	}

	@Override
	public void run() {
		setRunning(true);
		
		TileEnumerator te = new TileEnumerator();
		
		// With skipCount the counting pass is skipped. The 1 is never used, because no percent is
		// computed in that mode.
		final long tileCount = skipCount ? 1 : te.countTiles(blkInfo.getBbox(), blkInfo.getFromZoom(), blkInfo.getToZoom(), blkInfo.getTileSize());
		if (!skipCount){
			// Progress is reported as a percent, so the total is 100 rather than the tile count.
			getTaskService().setTaskTotal(this, 100);
		}
		
		te.forEachTile(blkInfo.getBbox(), blkInfo.getFromZoom(), blkInfo.getToZoom(), blkInfo.getTileSize(), new TileEnumerator.TileCallback() {
			
			@Override
			public void onTile(long x, long y, int zoom) {
				// Example: cache path "/cache/tiles", zoom 12, x 2200, y 1343, extension ".png"
				// and no suffix give "/cache/tiles/12/2200/1343.png". A slash is added only when
				// the path does not already end with one.
				final StringBuilder sb = new StringBuilder(blkInfo.getTcCachePath());
				final String tcCachePath = blkInfo.getTcCachePath();
				if (!(tcCachePath == null || tcCachePath.endsWith("/"))){
					sb.append("/");
				}
				sb.append(Integer.toString(zoom));
				sb.append("/");
				sb.append(Long.toString(x));
				sb.append("/");
				sb.append(Long.toString(y));
				sb.append(blkInfo.getFileExt());
				if (blkInfo.getFileSfx() != null){
					sb.append(blkInfo.getFileSfx());
				}
				final String path = sb.toString();
				final File f = new File(path);
				if (f.exists()){
					f.delete();
					// Only tiles that exist are counted, so the count shown can stay below the
					// total.
					deletedCount++;
					if (!skipCount){
						// Example: 37 of 200 tiles gives 3700 / 200 = 18 percent. Updates are sent
						// only when the integer percent changes, not once per tile.
						int percent = (int) ((deletedCount * 100)/tileCount);
						if (percent != lastPercent){
							final String msg = TextFormatter.formatAppString(appContext, R.string.deleting_0, new Object[]{Long.toString(deletedCount) + " / " + Long.toString(tileCount)});
							getTaskService().updateProgress(DeleteBulkdownloadTileFilesTask.this, percent, msg);
							lastPercent = percent;
						}
					}
				}
			}
			
			@Override
			public void onFinished() {
				if (!skipCount){
					getTaskService().finishTaskWithResource(DeleteBulkdownloadTileFilesTask.this, R.string.op_finished_successfully, true);
				}
				setRunning(false);
			}

			@Override
			public boolean isCancelled() {
				return DeleteBulkdownloadTileFilesTask.this.getCancelled();
			}
		});
	}
}
