/*
 * Compound task that removes a bulk download. It combines subtasks that delete the download's tile
 * files and the empty directories under its tile cache path, and it can update cached map info as
 * well. Once super.run() returns, the download's database record is deleted.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;

import com.miberen.mapapp.BulkDownloadDatabase;
import com.miberen.mapapp.R;

import java.io.File;

/**
 * The bulkdownload delete task.
 *
 *
 */
public final class DeleteBulkdownloadTask extends CompoundTask {
	
	public static final Companion Companion = new Companion();
	
	private final BulkDownloadDatabase manager;
	private final BulkDownloadDatabase.BulkDownloadInfo blkInfo;
	
	public static final class Companion {
		private Companion(){}
	}

	public DeleteBulkdownloadTask(
			Activity activity,
			BulkDownloadDatabase.BulkDownloadInfo bkdlInfo,
			long[] chartIds
		) {
		// Both subtasks run with skipCount and silent set to true, so neither reports finishing
		// itself.
		super(activity, "com.miberen.mapapp.lrt.DeleteBulkdownloadTask", activity.getString(R.string.delete_cached_data),
				new DeleteBulkdownloadTileFilesTask(activity, bkdlInfo, true),
				new DeleteEmptyDirsTask(activity, new File(bkdlInfo.getTcCachePath()), true));
		this.blkInfo = bkdlInfo;
		// A null or empty id array adds no update task.
		if (chartIds != null && chartIds.length > 0){
			addTask(new UpdateCachedMapInfoTask(activity, chartIds));
		}
		manager = BulkDownloadDatabase.Companion.getDatabase(activity);
	}

	@Override
	public void run() {
		super.run();
		manager.deleteDownload(blkInfo.getId());
	}
}
