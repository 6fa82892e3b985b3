package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import de.miberen.tilemapview.R;

/**
 * MGRS grid overlay. The MGRS squares are the UTM grid squares, so the UTM renderer draws the
 * lines, zones and labels.
 */
public final class MgrsGridOverlay extends BaseGridRenderer {

    private final UtmGridOverlay utmGrid;

    public MgrsGridOverlay(Context ctx) {
        super(ctx);
        utmGrid = new UtmGridOverlay(ctx);
    }

    @Override
    public void updateBaseSize(float baseSize) {
        super.updateBaseSize(baseSize);
        utmGrid.updateBaseSize(baseSize);
    }

    @Override
    public String getLabel(Context ctx) {
        return ctx.getString(R.string.overlay_grid_mgrs);
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix m) {
        utmGrid.drawOnMap(c, mapView, m);
    }
}
