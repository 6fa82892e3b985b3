/*
 * Marks a geographic position with thin hairlines across the whole view and a small ring drawn in
 * two passes: first a wide translucent halo, then a narrow darker stroke on the same radius.
 * Nothing is drawn until a position is set, either by the constructor when visible is true or
 * later through setPosition. A single ring Paint is reused, and its stroke width and colour are
 * reset before each pass.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.miberen.mapapp.MapView;

import de.miberen.tilemapview.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Draws a point as crosshair to the map.
 */
public final class CrosshairOverlay extends Overlay {

    /**
     * Only meaningful once hasPosition is true.
     */
    private double latitude, longitude;
    /**
     * Reused on every draw to receive the projected pixel position.
     */
    private final PointF screenPoint = new PointF();
    private float outerRadius;
    private final float haloWidth;
    private final float ringWidth;
    private final int haloColor;
    private final int shadowColor;

    /**
     * Set by setPosition; no method here clears it, so once shown the crosshair stays drawn.
     */
    private boolean hasPosition;

    private final Paint ringPaint;
    private final Paint crossPaint;

    public CrosshairOverlay(Context ctx, boolean visible, double latitude, double longitude) {
        super();

        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#cc3333cc"));
        ringPaint.setAntiAlias(true);

        crossPaint = new Paint();
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setColor(Color.parseColor("#88888888"));
        crossPaint.setStrokeWidth(1f);

        haloColor = Color.parseColor("#99ffffff");
        shadowColor = Color.parseColor("#99000000");

        Resources res = ctx.getResources();
        // All sizes are pixel values read from dimension resources, so they scale with screen
        // density.
        outerRadius = res.getDimension(R.dimen.dp6);
        haloWidth = res.getDimension(R.dimen.dp3);
        ringWidth = res.getDimension(R.dimen.dp1);
        
        // With visible false the given coordinates are ignored and the crosshair stays hidden.
        if (visible) setPosition(latitude, longitude);
    }

    // Default-arguments constructor: set bits in defaultsMask select the default for that parameter.
    public CrosshairOverlay(Context ctx, boolean visible, double latitude, double longitude, int defaultsMask, DefaultConstructorMarker marker) {
        // Bits 2, 4 and 8 select the defaults false, 0.0 and 0.0; a mask of 14 creates a hidden
        // crosshair at 0,0.
        this(ctx, (defaultsMask & 2) != 0 ? false : visible, (defaultsMask & 4) != 0 ? 0.0 : latitude, (defaultsMask & 8) != 0 ? 0.0 : longitude);
    }

    /**
     * Sets the position and enables drawing of the crosshair.
     */
    public final void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.hasPosition = true;
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix matrix) {
        if (hasPosition) {
            // Projects the stored coordinates into screenPoint, which both lines and both circles
            // then use.
            mapView.toPixel(latitude, longitude, screenPoint, true);

            float w = mapView.getWidth();
            float h = mapView.getHeight();
            // Each hairline spans the whole view, from edge to edge, through the projected point.
            c.drawLine(0, screenPoint.y, w, screenPoint.y, crossPaint);
            c.drawLine(screenPoint.x, 0, screenPoint.x, h, crossPaint);

            // The stroke straddles the circle path, so a 3dp halo under a 1dp ring extends 1dp
            // past each side of the ring; the halo must be drawn first or it would cover the ring.
            ringPaint.setStrokeWidth(haloWidth);
            ringPaint.setColor(haloColor);
            c.drawCircle(screenPoint.x, screenPoint.y, outerRadius, ringPaint);

            ringPaint.setStrokeWidth(ringWidth);
            ringPaint.setColor(shadowColor);
            c.drawCircle(screenPoint.x, screenPoint.y, outerRadius, ringPaint);
        }
    }
}
