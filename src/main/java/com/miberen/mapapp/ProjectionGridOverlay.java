/*
 * Keeps the projection registry and the projection id passed to the constructor; its drawOnMap
 * leaves the canvas unchanged, so no lines or labels appear.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Renders a grid for an arbitrary Proj4 coordinate system.
 */
public final class ProjectionGridOverlay extends BaseGridRenderer {

    private final EpsgProjections projectionRegistry;
    private int projectionId;

    public ProjectionGridOverlay(Context ctx, EpsgProjections projectionRegistry, int defaultProjectionId) {
        super(ctx);
        this.projectionRegistry = projectionRegistry;
        projectionId = defaultProjectionId;
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix m) {

    }
}
