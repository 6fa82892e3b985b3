/*
 * Serves map tiles from an MBTiles SQLite file. configure opens the file read-only and reads its
 * metadata, which then supplies the bounds and zoom limits; without metadata, bounds fall back to
 * the whole world and zoom limits to 0. createDataSource builds one exporter over the same
 * database and metadata. The exporter answers each tile request by reading the stored image for
 * that column, row and zoom, re-encoding it as PNG into a download file and renaming that onto the
 * target path.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tile cache backed by a mbtile database.
 */
public final class MBTilesCache extends LocalRenderedTileSource {

    private TileWriter tileSource;
    private File mbTilesFile;
    private SQLiteDatabase database;

    private MbTilesMetadata fileInfo;

    private static final String[] FILE_EXTENSIONS = new String[]{".mbtiles"};

    @Override
    public void configure(Context ctx, ProviderConfig ic, MessageLog errorReport) {
        super.configure(ctx, ic, errorReport);

        // Other config types are ignored, leaving the database and metadata unset.
        if (ic instanceof LocalRenderedInitConfig) {
            LocalRenderedInitConfig lric = (LocalRenderedInitConfig) ic;
            mbTilesFile = new File(lric.sourceName);
            if (!mbTilesFile.exists()) {
                if (errorReport != null) {
                    errorReport.addError("An error occurred", "The give file does not exist!");
                }
                // Returning here leaves database and fileInfo null, so the zoom getters return 0,
                // computeBounds returns BBox.WORLD, and tile writes from the exporter fail inside
                // their try block and return false.
                return;
            }
            database = SQLiteDatabase.openDatabase(mbTilesFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

            fileInfo = new MbTilesMetadata(database);
            // Sets the inherited bounds from the metadata, the same value computeBounds returns
            // later.
            bounds = fileInfo.getTileBounds();
        }
    }

    @Override
    public BBox computeBounds(Context ctx, File vectorMapFileOrFolder, File cacheRoot) {
        // Uses only the metadata read in configure; the file, folder and context arguments are not
        // consulted.
        if (fileInfo != null) {
            return fileInfo.getTileBounds();
        } else {
            return BBox.WORLD;
        }
    }

    @Override
    public void onPrepare() {
        // ignore
    }

    @Override
    public String[] getExtensions() {
        return FILE_EXTENSIONS;
    }

    @Override
    public TileWriter createDataSource(Context ctx) {
        // Built once and reused; if construction throws, the error is logged, null is returned and
        // the next call tries again.
        if (tileSource == null) {
            try {
                tileSource = new MBTilesTileExporter(database, fileInfo);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return tileSource;
    }

    @Override
    public String getLayerName() {
        return "MBTiles";
    }

    @Override
    public int getMaxZoom() {
        return fileInfo != null ? fileInfo.getMaxZoom() : 0;
    }

    @Override
    public int getMinZoom() {
        return fileInfo != null ? fileInfo.getMinZoom() : 0;
    }

    /**
     * Returns the same value as getMaxZoom.
     */
    @Override
    public int getMaxZoom2() {
        return fileInfo != null ? fileInfo.getMaxZoom() : 0;
    }

    private static final class MBTilesTileExporter extends DownloadFileNamer {

        private final SQLiteDatabase database;
        private final MbTilesMetadata fileInfo;

        public MBTilesTileExporter(SQLiteDatabase db, MbTilesMetadata mbTilesFileInfo) {
            this.database = db;
            this.fileInfo = mbTilesFileInfo;
        }

        @Override
        public boolean writeTileFile(int tx, int ty, int zl, File outFile) {
            // Converts the requested y into the row numbering of the tiles table, which counts
            // from the south. For example, zl 3 and ty 2 give row 8 - 1 - 2 = 5.
            int y = ((int) Math.pow(2, zl)) - 1 - ty;
            // The PNG is written to a separate download file first, so outFile appears only
            // through the rename below.
            File dlFile = toDownloadFile(outFile);
            FileOutputStream fos = null;

            Cursor c = null;
            boolean written = false;
            try {
                c = database.rawQuery("select tile_data from tiles where tile_column=? AND tile_row=? AND zoom_level=?", new String[]{String.valueOf(tx), String.valueOf(y), String.valueOf(zl)});
                // With no matching row, written stays false and no file is created.
                if (c.moveToFirst()) {
                    byte[] blob = c.getBlob(c.getColumnIndex("tile_data"));
                    // decodeByteArray returns null for data it cannot decode; then nothing is
                    // written and the method returns false.
                    Bitmap b = BitmapFactory.decodeByteArray(blob, 0, blob.length);

                    if (b != null) {
                        fos = new FileOutputStream(dlFile);

                        written = b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        b.recycle();

                        //everything worked fine, rename the file
                        written = written && dlFile.renameTo(outFile);
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                // The cursor and stream are closed on every path, including after an exception; a
                // failure while closing is logged and does not change the result.
                try {
                    if (c != null) {
                        c.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }

            return written;
        }

    }

    /**
     * Companion object.
     */
    public static final MBTilesCacheFactory Companion = new MBTilesCacheFactory();

    public static final class MBTilesCacheFactory {
        private MBTilesCacheFactory() {
        }
    }
}
