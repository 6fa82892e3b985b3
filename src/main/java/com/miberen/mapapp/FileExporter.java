package com.miberen.mapapp;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Writes the given items of type T into a file inside targetDir.
 */
public interface FileExporter<T> {

    /**
     * Export the given items.
     * @return the created file of the export
     */
    File export(Context ctx, File targetDir, List<? extends T> items);
}
