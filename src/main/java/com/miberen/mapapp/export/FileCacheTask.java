/*
 * Base export task that looks up the shared file directory once, in the constructor, and gives it
 * to subclasses as their output location. The shorter constructors default to GPX, KML and KMZ and
 * to the exporting progress message.
 */
package com.miberen.mapapp.export;

import android.support.v4.app.FragmentActivity;

import com.miberen.mapapp.FileSharing;
import com.miberen.mapapp.R;
import com.miberen.mapapp.ShareHelper.ExportFormat;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Extends the {@link BaseExportTask} with a target dir from {@link FileSharing}.
 *
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public abstract class FileCacheTask<Params, Progress> extends BaseExportTask<Params, Progress> {

    private File cacheDir;

    protected FileCacheTask(FragmentActivity ctx) {
        this(ctx, Arrays.asList(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ));
    }

    protected FileCacheTask(FragmentActivity ctx, List<ExportFormat> supportedFormats) {
        this(ctx, supportedFormats, R.string.pgr_exporting);
    }

    protected FileCacheTask(
            FragmentActivity ctx,
            List<ExportFormat> supportedFormats,
            int msgResourceId
    ) {
        super(ctx, supportedFormats, msgResourceId);
        // Fetched once at construction, so getCacheDir returns this same File for the whole life
        // of the task.
        cacheDir = FileSharing.INSTANCE.getSharedDir(ctx);
    }

    protected final File getCacheDir() {
        return cacheDir;
    }
}
