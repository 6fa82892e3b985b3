/*
 * Adapts the list-based export to a single item: write wraps it in a one-element list, hands it to
 * export and returns its file.
 */
package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.FileExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class SingleItemWriter<T> implements FileExporter<T> {

    public File write(Context ctx, File outFile, T track) {
        List<T> tracks = new ArrayList<>();
        tracks.add(track);
        return export(ctx, outFile, tracks);
    }
}
