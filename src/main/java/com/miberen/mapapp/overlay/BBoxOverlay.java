/*
 * Draws a geographic bounding box on the map canvas, either as a stroked outline with an optional
 * centred label or as a mask that fills everything outside the box. drawOnMap picks the drawing
 * path from the current DrawMode, which starts as CONTOUR and is changed through setMode. Both
 * paths project the box corners into screen pixels through the MapView. They reuse the same
 * scratch PointF and RectF fields, so drawing allocates no new objects.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.LineGeometry;

import de.miberen.tilemapview.R;

import java.util.Comparator;

public final class BBoxOverlay extends Overlay {

    /**
     * Replaced through setBBox; both drawing paths read its edges again on every draw, so a new
     * box shows on the next frame.
     */
    private BBox bbox;

    /**
     * Scratch output for every projection; each result is copied out before the next projection
     * overwrites it.
     */
    private final PointF projected = new PointF();

    private final Paint linePaint;

    private final String label;

    private final RectF screenRect = new RectF();

    private final AGeoPoint cornerA = new AGeoPoint();
    private final AGeoPoint cornerB = new AGeoPoint();
    private final AGeoPoint cornerC = new AGeoPoint();
    private final AGeoPoint cornerD = new AGeoPoint();

    public enum DrawMode {
        CONTOUR,
        MASK,
    }

    private DrawMode mode = DrawMode.CONTOUR;

    public BBoxOverlay(Context ctx, BBox bbox) {
        this(ctx, bbox, null);
    }

    public BBoxOverlay(Context ctx, BBox bbox, String label) {
        this(ctx, bbox, label, Color.parseColor("#cc0000cc"));
    }

    /**
     * One paint serves both the outline strokes and the label text, so the label is drawn in the
     * line colour and centred horizontally on its x.
     */
    public BBoxOverlay(Context ctx, BBox bbox, String label, int color) {
        this.bbox = bbox;
        this.label = label;

        Resources res = ctx.getResources();

        linePaint = new Paint();
        linePaint.setStrokeWidth(res.getDimension(R.dimen.dp2));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(color);
        linePaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setTextSize(res.getDimension(R.dimen.sp18));
        linePaint.setAntiAlias(true);

        // The mask starts white until setMaskColor changes it.
        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.WHITE);
    }

    private void drawOutline(Canvas c, MapView mapView) {
        double north = bbox.getNorth();
        double south = bbox.getSouth();
        double west = bbox.getWest();
        double east = bbox.getEast();

        // The corners are projected one after another into the shared projected point, so each x
        // and y is saved in a local before the next call.
        mapView.toPixel(north, west, projected, true);
        float x1 = projected.x;
        float y1 = projected.y;

        mapView.toPixel(north, east, projected, true);
        float x2 = projected.x;
        float y2 = projected.y;

        mapView.toPixel(south, west, projected, true);
        float x3 = projected.x;
        float y3 = projected.y;

        mapView.toPixel(south, east, projected, true);
        float x4 = projected.x;
        float y4 = projected.y;

        // Edges run NW to NE, NE to SE, SE to SW and back to NW from the four projected corners,
        // so the shape need not be an axis-aligned rectangle on screen.
        c.drawLine(x1, y1, x2, y2, linePaint);
        c.drawLine(x2, y2, x4, y4, linePaint);
        c.drawLine(x4, y4, x3, y3, linePaint);
        c.drawLine(x3, y3, x1, y1, linePaint);

        if (label != null) {
            // Only the NW and SE corners set the label rectangle; centerX and centerY are
            // midpoints, so they are the same whichever corner is larger.
            screenRect.set(x1, y1, x4, y4);
            c.drawText(label, screenRect.centerX(), screenRect.centerY(), linePaint);
        }
    }


    private final Paint maskPaint;

    private final float[] maskCoords = new float[2];

    private void drawMask(Canvas c, MapView mapView) {
        AGeoPoint nw = bbox.toNorthWest(cornerA);
        AGeoPoint se = bbox.toSouthEast(cornerB);

        mapView.geoToPixel(nw, projected);
        screenRect.left = projected.x;
        screenRect.top = projected.y;

        mapView.geoToPixel(se, projected);
        screenRect.right = projected.x;
        screenRect.bottom = projected.y;

        // Example with no canvas translation, a 1000x800 view and the box at left 200, top 100,
        // right 600, bottom 500: the bands are (0,0,1000,100) above, (0,500,1000,800) below,
        // (0,100,200,500) left and (600,100,1000,500) right. This leaves only the box itself
        // unfilled.
        int maxx = mapView.getWidth();
        int maxy = mapView.getHeight();

        float top = screenRect.top;
        float bottom = screenRect.bottom;
        float left = screenRect.left;
        float right = screenRect.right;

        // Mapping the origin through the canvas matrix gives its translation. Subtracting it moves
        // the mask's outer edges to the view's edges rather than to canvas zero.
        maskCoords[0] = maskCoords[1] = 0f;
        c.getMatrix(matrix);
        matrix.mapPoints(maskCoords);

        //top
        c.drawRect(-maskCoords[0], -maskCoords[1], maxx - maskCoords[0], top, maskPaint);
        //bottom
        c.drawRect(-maskCoords[0], bottom, maxx - maskCoords[0], maxy - maskCoords[1], maskPaint);
        //left
        c.drawRect(-maskCoords[0], top, left, bottom, maskPaint);
        //right
        c.drawRect(right, top, maxx - maskCoords[0], bottom, maskPaint);
    }


    @Override
    public String getLabel(Context ctx) {
        return "BBox";
    }

    /**
     * Takes effect on the next mask draw; the outline paint is unaffected.
     */
    public final void setMaskColor(int color) {
        this.maskPaint.setColor(color);
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix invertedMatrix) {
        // MASK draws only the mask; any other mode, CONTOUR included, draws the outline and label.
        switch (mode) {
            case MASK:
                drawMask(c, mapView);
                return;
            default:
                drawOutline(c, mapView);
                return;
        }

    }

    public final void setMode(DrawMode type) {
        this.mode = type;
    }

    private final Matrix matrix = new Matrix();

    public final void setBBox(BBox bbox) {
        synchronized (bbox) {
            this.bbox = bbox;
        }
    }

    /**
     * Compares points by their squared distance to a pivot point.
     *
     */
    private final class DistanceComparator implements Comparator<PointF> {

        private float pivotX;
        private float pivotY;

        /**
         * Returns the larger of the two squared distances, truncated to int: positive when lhs is
         * farther from the pivot and negative otherwise.
         */
        @Override
        public int compare(PointF lhs, PointF rhs) {

            float lhsDX = Math.abs(lhs.x - pivotX);
            float lhsDY = Math.abs(lhs.y - pivotY);
            float lhs2 = lhsDX * lhsDX + lhsDY * lhsDY;


            float rhsDX = Math.abs(rhs.x - pivotX);
            float rhsDY = Math.abs(rhs.y - pivotY);
            float rhs2 = rhsDX * rhsDX + rhsDY * rhsDY;

            float max = Math.max(lhs2, rhs2);

            return (int) (lhs2 > rhs2 ? max : -max);
        }
    }

    private final float[] tmpCoords = new float[2];

    private final LineGeometry lineGeometry = new LineGeometry();

    private final Path path = new Path();

    private final PointF scratchA = new PointF();
    private final PointF scratchB = new PointF();
    private final PointF scratchC = new PointF();
    private final PointF scratchD = new PointF();

    private final DistanceComparator sorter = new DistanceComparator();
}
