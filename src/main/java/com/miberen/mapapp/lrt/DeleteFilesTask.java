/*
 * Deletes regular files under a starting directory whose names end with a given suffix, and counts
 * each deletion that succeeds. run reports a start message to the task service, then hands a
 * consumer to FileUtils.walkFiles. The consumer deletes matching files, and the walk can stop
 * early on cancellation. Afterwards run reports the final count.
 */
package com.miberen.mapapp.lrt;

import kotlin.jvm.internal.Intrinsics;


import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.util.Consumer;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;

public final class DeleteFilesTask extends LongRunningTask {
  private final File startDir;
  private final MatchType matchType;
  private final String matchExpr;
  /**
   * Reset at the start of each run and raised only when File.delete returns true, so files that
   * could not be removed are left out of the count.
   */
  private int deletedCount;

  public DeleteFilesTask(Activity activity, File startDir, DeleteFilesTask.MatchType match, String matchExpr) {
    super(activity);
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intrinsics.checkNotNullParameter(startDir, "startDir");
    Intrinsics.checkNotNullParameter(match, "match");
    Intrinsics.checkNotNullParameter(matchExpr, "matchExpr");
    this.startDir = startDir;
    this.matchType = match;
    this.matchExpr = matchExpr;
  }

  @Override
  public String getDescription(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    return "Deleting files ending with " + matchExpr;
  }

  @Override
  public void run() {
    setRunning(true);
    deletedCount = 0;
    LongRunningTaskService service = this.getTaskService();
    service.updateProgress(this, -1L, "Started file deletion " + matchExpr);

    FileUtils.walkFiles(startDir, new Consumer<File>() {
      @Override
      public void accept(File t) {
        Intrinsics.checkNotNullParameter(t, "t");

        // Directories are visited by the walk but never matched or deleted.
        if (t.isFile()) {
          String name = t.getName();
          Intrinsics.checkNotNullExpressionValue(name, "t.name");
          if (name.endsWith(matchExpr)) {
            if (t.delete()) {
              deletedCount++;
            }
          }
        }
      }

      @Override
      public boolean isCancelled() {
        // Lets the walk stop early once the task is cancelled; the count gathered so far is still
        // reported below.
        return getCancelled();
      }
    });

    service = this.getTaskService();
    String msg = "Deleted " + deletedCount + " matching files.";
    // The finish is reported with true whether the walk completed or was cancelled.
    service.finishTaskWithMessage(this, msg, true);
    setRunning(false);
  }

  public static enum MatchType {
    ENDSWITH
  }
}
