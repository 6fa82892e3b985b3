/*
 * Acts as one overlay that forwards labelling, drawing and base-size changes to a concrete grid
 * renderer chosen by GridType. The renderer is built lazily: the constructor hides the overlay, so
 * setGridType only records the type until setVisible(true) or an already existing renderer makes
 * createOverlay build one. The base size is stored here as well, so a renderer built later still
 * receives it.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * The grid caller class which sits on the overlay stack and calls the corresponding renderer.
 */
public final class GridOverlay extends BaseGridRenderer {

    public enum GridType {
        LATLON,
        UTM,
        MGRS,
        PROJ4,
    }

    private BaseGridRenderer overlay;

    private GridType gridType;

    public GridOverlay(Context ctx, GridType type) {
        super(ctx.getApplicationContext());
        setVisible(false);
        setGridType(type);
    }

    private void createOverlay(GridType type) {
        switch (type) {
            case LATLON:
                overlay = new LatLonGridOverlay(getAppContext());
                break;
            case UTM:
                overlay = new UtmGridOverlay(getAppContext());
                break;
            case PROJ4:
                // Only the projection grid needs the projection registry, fetched from the
                // app-wide holder with the application context.
                EpsgProjections projectionRegistry = MapAppSpecificsHolder.getInstance(getAppContext()).getInfoProvider(getAppContext());
                overlay = new ProjectionGridOverlay(getAppContext(), projectionRegistry, -1);
                break;
            case MGRS:
                overlay = new MgrsGridOverlay(getAppContext());
                break;
        }
        // The stored size is passed on only when it differs from Float.MIN_VALUE; otherwise the
        // new renderer keeps the size it set itself.
        if (getBaseSize() != Float.MIN_VALUE) {
            overlay.updateBaseSize(getBaseSize());
        }
    }

    @Override
    public String getLabel(Context ctx) {
        if (overlay != null) {
            return overlay.getLabel(ctx);
        }
        return ctx.getString(R.string.grid);
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix m) {
        if (overlay != null) overlay.drawOnMap(c, mapView, m);
    }

    public synchronized void setGridType(GridType type) {
        // Asking for the type already shown keeps the existing renderer. While hidden and never
        // shown, only the type is stored.
        if (overlay != null && gridType != null && gridType == type) return;
        this.gridType = type;
        // Once a renderer exists, a type change replaces it even while hidden, so the new grid is
        // ready when shown again.
        if (isVisible() || overlay != null) createOverlay(type);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The first show builds the renderer for the stored type; hiding later keeps it.
        if (visible && overlay == null) createOverlay(gridType);
    }

    @Override
    public void updateBaseSize(float newBaseSize) {
        if (overlay != null) overlay.updateBaseSize(newBaseSize);
        // Stored after forwarding so createOverlay can hand it to renderers built later.
        setBaseSize(newBaseSize);
    }

    @Override
    public boolean isVisible() {
        return super.isVisible();
    }
}
