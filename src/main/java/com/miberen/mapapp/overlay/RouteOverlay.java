/*
 * Draws a route as a circle on each waypoint, joined by straight lines between consecutive
 * waypoints. Every geographic point is projected to screen pixels on each draw. The list is held
 * by reference from setPoints, and the previous projection is kept in a reusable PointF, so the
 * loop allocates nothing.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;

import de.miberen.tilemapview.R;

import java.util.ArrayList;

public final class RouteOverlay extends Overlay {

    private final Paint linePaint = new Paint();

    private final Paint waypointPaint;

    private final float waypointRadius;

    private final PointF lastPoint = new PointF();
    private final PointF currentPoint = new PointF();

    private ArrayList<AGeoPoint> points;

    public RouteOverlay(Context ctx) {
        super();
        Resources res = ctx.getResources();

        linePaint.setAntiAlias(true);
        linePaint.setColor(ContextCompat.getColor(ctx, R.color.blue_miberen));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(res.getDimension(R.dimen.dp2));

        // Copies linePaint's stroke settings, so waypoint circles are unfilled outlines of the
        // same width and only their colour differs.
        waypointPaint = new Paint(linePaint);
        waypointPaint.setColor(ContextCompat.getColor(ctx, R.color.waypoint_orange));

        waypointRadius = res.getDimension(R.dimen.dp6);
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix invertedMatrix) {
        // A null or empty list draws nothing.
        if (this.points != null && !this.points.isEmpty()) {
            int i = 0;
            for (AGeoPoint p : points) {
                mapView.geoToPixel(p, currentPoint);
                c.drawCircle(this.currentPoint.x, this.currentPoint.y, waypointRadius, waypointPaint);
                // The first point has no predecessor, so only its circle is drawn; each later
                // point also gets a line back to the previous projection.
                if (i > 0) {
                    c.drawLine(this.lastPoint.x, this.lastPoint.y, this.currentPoint.x, this.currentPoint.y, linePaint);
                }
                i++;
                lastPoint.set(this.currentPoint);
            }
        }
    }

    public final void setPoints(ArrayList<AGeoPoint> points) {
        this.points = points;
    }
}
