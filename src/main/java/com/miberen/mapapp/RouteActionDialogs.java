/*
 * Singleton helper that opens the shared format-choice dialog, either to share one route or to
 * export several. Each method builds its task first and passes it to ExportFormatDialog with a
 * title string. The task is started only from the dialog's click listener, so nothing runs until
 * the user confirms.
 */
package com.miberen.mapapp;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.miberen.mapapp.export.ExportFormatDialog;

public final class RouteActionDialogs {
    public static final RouteActionDialogs INSTANCE = new RouteActionDialogs();

    private RouteActionDialogs() {
    }

    public final void showShareDialog(final FragmentActivity activity, final long routeId) {
        final RouteStore.ShareRouteTask task = new RouteStore.ShareRouteTask(activity);
        ExportFormatDialog.instance.showFormatDialog(activity, task, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Only the route id captured from the outer call is passed; the clicked button
                // index is ignored.
                task.execute(new Long[]{routeId});
            }
        }, R.string.share);
    }

    public final void showExportDialog(FragmentActivity activity, final long... routeIDs) {
        final RouteStore.ExportRoutesTask task = new RouteStore.ExportRoutesTask(activity, AppUtils.INSTANCE.getRoutesDir(activity), routeIDs);
        ExportFormatDialog.instance.showFormatDialog(activity, task, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The export task already holds the IDs and target directory from its constructor,
                // so it is started with no arguments.
                task.execute(new Void[0]);
            }
        }, R.string.export);
    }
}
