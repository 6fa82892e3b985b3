/*
 * Builds a single-choice dialog listing the export formats a task supports, with the format chosen
 * last time preselected. The choice lives in one static field shared by every showing.
 * FormatClickListener updates that field on each tap. The task's format is set once before the
 * dialog opens and again on each tap.
 */
package com.miberen.mapapp.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.miberen.mapapp.ShareHelper;
import com.miberen.mapapp.ShareHelper.ExportFormat;

/**
 * A format selection dialog for the supported formats for the given export task.
 *
 */
public final class ExportFormatDialog {

    public final static ExportFormatDialog instance = new ExportFormatDialog();

    /**
     * Kept for the whole process across dialogs, starting at GPX.
     */
    private static ExportFormat selectedFormat = ExportFormat.GPX;

    private ExportFormatDialog() {

    }

    // accessors used by the FormatClickListener
    public static final ExportFormat getSelectedFormat(ExportFormatDialog dialog) {
        return selectedFormat;
    }

    public static final void setSelectedFormat(ExportFormatDialog dialog, ExportFormat format) {
        selectedFormat = format;
    }

    public final void showFormatDialog(
            final Activity activity,
            final BaseExportTask<?, ?> exportTask,
            final DialogInterface.OnClickListener onClickListener,
            final int msgResourceId
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(msgResourceId);

        ExportFormat[] supportedFormats = exportTask.getSupportedFormats();
        String[] labels = ShareHelper.INSTANCE.getFormatLabels(activity, supportedFormats);

        // Example: with KMZ remembered and a task offering only GPX and KML, an index outside the
        // array falls back to entry 0, so GPX becomes both the preselection and the remembered
        // format. The task must offer at least one format, or reading entry 0 fails.
        int selectIdx = ShareHelper.INSTANCE.indexOf(supportedFormats, selectedFormat);
        if (selectIdx > (supportedFormats.length - 1) || selectIdx < 0) {
            selectIdx = 0;
            selectedFormat = supportedFormats[selectIdx];
        }

        // Set before showing so the task has a format even when the user confirms without tapping
        // an item.
        exportTask.setFormat(selectedFormat);

        builder.setSingleChoiceItems(labels, selectIdx, new FormatClickListener(supportedFormats, msgResourceId, exportTask, activity, onClickListener));
        builder.setPositiveButton(msgResourceId, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }
}
