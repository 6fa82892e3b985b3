/*
 * STAND-IN: the map renderers for OZI, Garmin, Mapsforge and raster map files are outside code
 * that is not part of this build. This tile source stands in for them: it "renders" every tile of
 * a picked map file as a plain tile (light background, tile border and the tile's z/x/y), so such
 * layers can be added, listed, drawn and cached like real ones.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;

public final class PlainRenderedTileSource extends LocalRenderedTileSource {

    private TileWriter writer;

    @Override
    public String[] getExtensions() {
        // every file is accepted
        return null;
    }

    @Override
    public String getLayerName() {
        return file != null ? file.getName() : "Plain";
    }

    @Override
    public BBox computeBounds(Context ctx, File a, File b) {
        return BBox.WORLD;
    }

    @Override
    public TileWriter createDataSource(Context ctx) {
        if (writer == null) {
            writer = new PlainTileWriter();
        }
        return writer;
    }

    private static final class PlainTileWriter extends DownloadFileNamer {

        @Override
        public boolean writeTileFile(int x, int y, int zoomlevel, File outFile) {
            final int size = 256;
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.rgb(238, 234, 222));

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawRect(0, 0, size - 1, size - 1, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(20);
            canvas.drawText(zoomlevel + "/" + x + "/" + y, 8, 28, paint);

            File dlFile = toDownloadFile(outFile);
            File dir = outFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            boolean ok = false;
            try (FileOutputStream fos = new FileOutputStream(dlFile)) {
                ok = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                bmp.recycle();
            }
            return ok && dlFile.renameTo(outFile);
        }
    }
}
