package com.miberen.mapapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

/**
 * Restarts the app, e.g. after a restore replaced the databases or a setting needs a fresh start:
 * the launcher activity is started in a new task and the current process ends.
 */
public final class ProcessPhoenix {

    private ProcessPhoenix() {
    }

    public static void triggerRebirth(Context ctx) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("No launch intent for " + ctx.getPackageName());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
        if (ctx instanceof Activity) {
            ((Activity) ctx).finish();
        }
        Process.killProcess(Process.myPid());
    }
}
