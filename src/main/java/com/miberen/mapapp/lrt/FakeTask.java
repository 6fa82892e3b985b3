/*
 * Simulates a long task by advancing a counter by step every delayMs milliseconds until it reaches
 * total or the task is cancelled. Each pass reports the counter to the task service. The
 * constructor attaches a one-shot pending intent that opens the maps activity. The masked
 * constructor fills in defaults for any argument whose bit is set.
 */
package com.miberen.mapapp.lrt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.miberen.mapapp.CachedMapsFragmentActivity;

public final class FakeTask extends LongRunningTask {
  private final int total;
  private final int step;
  private final int delayMs;
  public static final FakeTask.Companion companion = new FakeTask.Companion((DefaultConstructorMarker) null);

  @Override
  public String getDescription(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    return "A Fake...";
  }

  @Override
  public void run() {
    this.setRunning(true);
    LongRunningTaskService service = this.getTaskService();
    service.setTaskTotal(this, total);
    int p = 0;

    // With total 50000 and step 1000, progress is reported for p = 0, 1000, …, 49000, then p
    // becomes 50000 and the loop ends. A cancel is noticed only after the current sleep.
    while (p < total && !getCancelled()) {
      SystemClock.sleep(delayMs);
      String msg = "Fake " + p + " von " + total + " ...";
      service = this.getTaskService();
      service.updateProgress(this, p, msg);
      p += step;
    }

    // Needs p to land exactly on total: with total 10 and step 3, p runs 0, 3, 6, 9, 12 and ends
    // as "stopped" even without a cancel.
    boolean finished = p == total;
    service = this.getTaskService();
    String resultMsg = finished ? "Fake finished!" : "Fake stopped.";
    service.finishTaskWithMessage(this, resultMsg, p != total);
    this.setRunning(false);
  }

  public FakeTask(Activity startingActivity, int total, int step, int delayMs) {
    super(startingActivity, FakeTask.class.getName());
    Intrinsics.checkNotNullParameter(startingActivity, "startingActivity");
    this.total = total;
    this.step = step;
    this.delayMs = delayMs;
    Context context = startingActivity.getApplicationContext();
    // FLAG_ONE_SHOT makes the pending intent usable only once.
    PendingIntent pi = PendingIntent.getActivity(
            context, 0, new Intent(context, CachedMapsFragmentActivity.class),
            PendingIntent.FLAG_ONE_SHOT);
    this.setPendingIntent(pi);
  }

  // Uses the default value for each argument whose bit is set in mask.
  public FakeTask(Activity activity, int total, int step, int delayMs, int mask, DefaultConstructorMarker marker) {
    // The activity (bit 1) has no default. With mask 6, total becomes 50000 and step becomes 1000,
    // while delayMs keeps the caller's value.
    this(activity,
            (mask & 2) != 0 ? 50000 : total,
            (mask & 4) != 0 ? 1000 : step,
            (mask & 8) != 0 ? 1000 : delayMs);
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
