/*
 * Handles taps in the format dialog's item list by copying the tapped format into the dialog's
 * shared selection and onto the export task.
 */
package com.miberen.mapapp.export;

import android.app.Activity;
import android.content.DialogInterface;

import com.miberen.mapapp.ShareHelper.ExportFormat;

final class FormatClickListener implements DialogInterface.OnClickListener {

    final ExportFormat[] formats;
    final int msgResourceId;
    final BaseExportTask exportTask;
    final Activity activity;
    final DialogInterface.OnClickListener listener;

    FormatClickListener(
            ExportFormat[] supportedFormats,
            int i,
            BaseExportTask exportTask,
            Activity activity,
            DialogInterface.OnClickListener clickListener
    ) {
        this.formats = supportedFormats;
        this.msgResourceId = i;
        this.exportTask = exportTask;
        this.activity = activity;
        this.listener = clickListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which indexes the labels built from the same supportedFormats array, so formats[which]
        // is the tapped format. Reading it back through the getter keeps the task and the
        // remembered choice equal.
        ExportFormatDialog.setSelectedFormat(ExportFormatDialog.instance, formats[which]);
        exportTask.setFormat(ExportFormatDialog.getSelectedFormat(ExportFormatDialog.instance));
    }
}
