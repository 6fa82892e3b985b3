/*
 * Walks a directory tree and collects entries whose names end with a suffix, optionally limited to
 * files or to folders, then reports how many were found. The found list is filled by the walk
 * consumer and read only for its size in the final message. The walk cannot be cut short, because
 * the consumer never reports cancellation.
 */
package com.miberen.mapapp.lrt;

import kotlin.jvm.internal.Intrinsics;


import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.util.Consumer;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public final class FindFilesTask extends LongRunningTask {
  private final File startDir;
  private final FindFilesTask.TargetType type;
  private final FindFilesTask.MatchType matchType;
  private final String matchExpr;

  public FindFilesTask(Activity activity, File startDir, FindFilesTask.TargetType type, FindFilesTask.MatchType match, String matchExpr) {
    super(activity);
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intrinsics.checkNotNullParameter(startDir, "startDir");
    Intrinsics.checkNotNullParameter(type, "type");
    Intrinsics.checkNotNullParameter(match, "match");
    Intrinsics.checkNotNullParameter(matchExpr, "matchExpr");
    this.startDir = startDir;
    this.type = type;
    this.matchType = match;
    this.matchExpr = matchExpr;
  }

  @Override
  public String getDescription(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    return "Searching for matching files...";
  }

  @Override
  public void run() {
    this.setRunning(true);
    LongRunningTaskService service = this.getTaskService();
    service.updateProgress(this, -1L, "Started searching for " + matchExpr);
    final ArrayList found = new ArrayList();
    FileUtils.walkFiles(startDir, new Consumer<File>() {
      @Override
      public void accept(File t) {
        Intrinsics.checkNotNullParameter(t, "t");
        // For FILE only regular files pass; for FOLDER only directories pass. A file named "a.map"
        // fails when type is FOLDER even though its suffix matches.
        if (type != TargetType.FILE || t.isFile()) {
          if (type != TargetType.FOLDER || t.isDirectory()) {
            String name = t.getName();
            Intrinsics.checkNotNullExpressionValue(name, "t.name");
            if (name.endsWith(matchExpr)) {
              found.add(t);
            }
          }
        }
      }

      @Override
      public boolean isCancelled() {
        // Always false, so the whole tree is walked even if the task is cancelled.
        return false;
      }
    });
    // The message names the absolute start path in both cases and gives the count only when at
    // least one entry matched.
    String msg = found.size() > 0 ? "Found " + found.size() + " files in " + startDir.getAbsolutePath() : "No matching files found in dir " + startDir.getAbsolutePath();
    // Here the running flag is cleared before the finish is reported.
    this.setRunning(false);
    service = this.getTaskService();
    service.finishTaskWithMessage(this, msg, true);
  }

  public static enum MatchType {
    ENDSWITH
  }

  public static enum TargetType {
    FILE,
    FOLDER
  }
}
