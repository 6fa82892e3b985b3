package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import de.miberen.tilemapview.R;

/**
 * MGRS grid overlay; it draws nothing.
 */
public final class MgrsGridOverlay extends BaseGridRenderer {

    /**
     * Draws nothing, so choosing MGRS shows no grid lines.
     */
    public MgrsGridOverlay(Context ctx) {
        super(ctx);
    }

    @Override
    public String getLabel(Context ctx) {
        return ctx.getString(R.string.overlay_grid_mgrs);
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix m) {
    }
}
