/*
 * Removes empty directories below a start directory by depth-first recursion. A child is deleted
 * only after its own subdirectories have been handled, so a chain of nested empty folders goes in
 * one pass. The start directory itself is never deleted. A run on a path that is not a directory
 * does nothing, not even report finishing.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;

/**
 * Deletes all empty dirs.
 *
 */
public final class DeleteEmptyDirsTask extends LongRunningTask {

	private final File startDir;
	private final boolean silent;

	/**
	 * @param activity Activity
	 * @param startDir the directory to start.
	 * @param silent set to true to not report the finished state to the long-running manager.
	 */
	public DeleteEmptyDirsTask(Activity activity, File startDir, boolean silent) {
		super(activity);
		this.startDir = startDir;
		this.silent = silent;
	}

	/**
	 * Recursive part.
	 * 
	 * @param dir dir
	 */
	private void deleteEmptySubdirs(File dir){
		for (File subDir : FileUtils.listDirectories(dir)){
			// Recursing first means a child that held only empty folders is already empty by the
			// time it is checked.
			deleteEmptySubdirs(subDir);
			if (isEmptyDir(subDir)){
				AppLog.logAppMessage("Deleting dir " + subDir.getAbsolutePath());
				subDir.delete();
			}
		}
	}

	private boolean isEmptyDir(File dir) {
		if (FileUtils.listDirectories(dir).length != 0){
			return false;
		}

		File[] filesList = FileUtils.listRegularFiles(dir);
		if (filesList.length > 1){
			return false;
		} else if (filesList.length == 1) {
			// A lone ".nomedia" file is deleted so its directory can then be removed.
			if (".nomedia".equals(filesList[0].getName())){
				filesList[0].delete();
			}
		}

		return true;
	}

	@Override
	public String getDescription(Context ctx) {
		return ctx.getString(R.string.removing_empty_folder);
	}

	@Override
	public void run() {
		if (startDir.isDirectory()) {
			setRunning(true);
			try{
				deleteEmptySubdirs(startDir);
			} finally {
				if (!silent){
					getTaskService().finishTaskWithResource(DeleteEmptyDirsTask.this, getCancelled()? R.string.op_cancelled : R.string.op_finished_successfully, true);
				}
				setRunning(false);
			}
		}
	}
}
