/*
 * Deletes a directory tree in the background and reports progress through the task service. run
 * builds a progress callback that sets the total on its first call and updates the count on each
 * call. It passes the callback to FileUtils.deleteWithProgress and reports finishing after the
 * running flag is cleared. cancel acts only once run has created that callback, and it forwards
 * the request to it.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.TextFormatter;
import com.miberen.mapapp.R;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.ProgressCallback;

import java.io.File;

/**
 * Delete dirs and all their sub-folders and files.
 */
public final class DeleteDirTask extends LongRunningTask {

    private final File dirToDelete;
    private ProgressCallback deleter;

    public DeleteDirTask(Activity activity, File dir2Delete) {
        // The class name serves as the default task id.
        this(activity, DeleteDirTask.class.getName(), dir2Delete);
    }

    @SuppressWarnings("WeakerAccess")
    public DeleteDirTask(Activity activity, String id, File dir2Delete) {
        super(activity, id);
        dirToDelete = dir2Delete;
    }

    @Override
    public String getDescription(Context ctx) {
        return TextFormatter.formatAppString(ctx, R.string.deleting_0, new Object[]{dirToDelete.getAbsolutePath()});
    }

    @Override
    public void cancel() {
        // Before run creates the callback, cancel does nothing and the cancelled flag stays false.
        if (deleter != null) {
            deleter.cancel();
            setCancelled(true);
        }
    }

    @Override
    public void run() {
        try {
            setRunning(true);
            deleter = new ProgressCallback() {

                private boolean firstCall = true;

                @Override
                public void onProgress(int progress, int total) {
                    // The total is known only once deletion starts, so it is taken from the first
                    // callback's total.
                    if (firstCall) {
                        getTaskService().setTaskTotal(DeleteDirTask.this, total);
                        firstCall = false;
                    }

                    getTaskService().updateProgress(DeleteDirTask.this, progress, null);
                }
            };

            FileUtils.deleteWithProgress(dirToDelete, deleter);
        } catch (Exception e) {
            // The exception is stored rather than thrown, and finally clears the running flag
            // before the finish is reported.
            setException(e);
        } finally {
            setRunning(false);
        }
        getTaskService().finishTaskWithResource(DeleteDirTask.this, R.string.op_finished_successfully, getException() != null);
    }
}
