/*
 * Draws the recorded track as a polyline on the map, with a marker at its start point. The track
 * is held in two parts: points collects the most recent raw fixes, while simplifier, a
 * ZoomPointCache, holds the older track simplified per zoom level. Once more than 100 raw points
 * pile up, rebuildLine folds them into a new cache, and onComplete swaps it in and trims points to
 * the last simplified point so the two parts still join. drawOnMap draws both parts, skipping
 * segments outside the visible box.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.ZoomPointCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay gfx to show the line the user has walked as line.
 */
public final class TrackLineOverlay extends AppContextComponent implements ZoomPointCache.Callback {

    public static final Companion Companion = new Companion();
    /**
     * Raw fixes not yet folded into simplifier; drawn and cleared under their own lock.
     */
    private final ArrayList<AGeoPoint> points = new ArrayList<>();
    private final GeoUtils segmentFilter = new GeoUtils();
    private final Paint linePaint;
    /**
     * Screen position of the previous segment end, made anew on each drawPoints call.
     */
    private PointF lastScreenPoint;
    private final PointF screenPoint = new PointF();
    private final BBox viewBBox = new BBox();
    private AGeoPoint startPoint;
    private final WaypointIcons.Icon marker;
    private ZoomPointCache simplifier;

    private final void drawPolyline(Canvas c, MapView mapView, BBox viewBbox) {
        synchronized (points) {
            drawPoints(c, mapView, viewBbox, points);
        }
    }

    private final void drawAtZoom(Canvas c, MapView mapView, BBox viewBbox, int atZoom) {
        if (simplifier == null) return;
        // Nothing is drawn until the cache reports ready and its bounds overlap the view.
        if (!simplifier.isReady() || !viewBbox.intersects(simplifier.getBounds())) return;
        synchronized (simplifier) {
            drawPoints(c, mapView, viewBbox, simplifier.getPointsForZoom(atZoom, mapView.getBaseScale()));
        }
    }

    private final void drawPoints(Canvas c, MapView mapView, BBox viewBbox, ArrayList trackPoints) {
        if (trackPoints == null) return;

        int len = trackPoints.size();
        if (len < 2) return;

        AGeoPoint fromPoint = (AGeoPoint) trackPoints.get(0);

        lastScreenPoint = new PointF();
        mapView.geoToPixel(fromPoint, lastScreenPoint);
        int index = 1;
        // lastScreenPoint is stale after a skipped segment; since this flag never resets, every
        // later visible segment re-projects its start point before drawing.
        boolean skipped = false;
        while (index < len) {
            AGeoPoint toPoint = (AGeoPoint) trackPoints.get(index);

            if (segmentFilter.isSegmentVisible(fromPoint, toPoint, viewBbox)) {
                if (skipped) {
                    mapView.geoToPixel(fromPoint, lastScreenPoint);
                }

                mapView.geoToPixel(toPoint, screenPoint);
                c.drawLine(lastScreenPoint.x, lastScreenPoint.y, screenPoint.x, screenPoint.y, linePaint);
                lastScreenPoint.x = screenPoint.x;
                lastScreenPoint.y = screenPoint.y;
            } else skipped = true;

            index++;
            // fromPoint advances on every step, visible or not, so each segment runs between
            // consecutive list points.
            fromPoint = toPoint;
        }
    }

    private final void rebuildLine() {
        // Passes the current simplifier and this overlay as callback; the result arrives in
        // onComplete, which replaces simplifier.
        ZoomPointCache zpCache = new ZoomPointCache(simplifier, true);
        zpCache.loadPoints(points, this);
    }

    @Override
    public void onScaleChanged(float scale) {
        // The scale value is used directly as the stroke width in pixels.
        linePaint.setStrokeWidth(scale);
    }

    @Override
    public void onModeChanged(int mode) {
        linePaint.setColor(mode);
    }

    /**
     * Draws a sample of the line on the given canvas.
     *
     * @param c
     */
    @Override
    public void drawScreen(Canvas c) {
        int w = c.getWidth();
        int h = c.getHeight();

        float centerX = w / 2f;
        float centerY = h / 2f;

        // Three segments zigzag from near the bottom-left corner, through two points offset
        // diagonally from the center by a quarter of the shorter side, to near the top-right
        // corner.
        float radius = Math.min(centerX, centerY) / 8f;
        float sRadius = Math.min(w, h) / 4f;
        float flippedX = centerX - sRadius;
        float flipedY = centerY - sRadius;
        float endX = centerX + sRadius;
        float endY = sRadius + centerY;
        float startY = h - radius;
        c.drawLine(radius, startY, flippedX, flipedY, this.linePaint);
        c.drawLine(flippedX, flipedY, endX, endY, this.linePaint);
        c.drawLine(endX, endY, w - radius, radius, this.linePaint);
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix matrix) {
        System.currentTimeMillis();
        mapView.zoomToBox(viewBBox);

        int atZoom = mapView.getZoomLevel();

        // Raw recent points are drawn first, then the simplified older track, and the start marker
        // last.
        drawPolyline(c, mapView, viewBBox);
        drawAtZoom(c, mapView, viewBBox, atZoom);

        if (startPoint != null && viewBBox.containsPoint(startPoint)) {
            mapView.geoToPixel(startPoint, screenPoint);
            marker.drawAtPoint(c, screenPoint);
        }
    }

    /**
     * Adds the location to the line while recording.
     *
     * @param loc
     * @param accuracy
     * @param isRecording
     */
    @Override
    public void onLocationUpdate(Location loc, float accuracy, boolean isRecording) {
        if (!getReady()) return;
        if (isRecording) {
            AGeoPoint pt = new AGeoPoint(loc.getLatitude(), loc.getLongitude());
            if (startPoint == null) startPoint = pt;
            points.add(pt);
            // Going past 100 raw points starts a rebuild, e.g. on the 101st recorded fix.
            if (points.size() > 100) rebuildLine();
        }
    }

    @Override
    public void onComplete(ZoomPointCache pdg) {
        synchronized (points) {
            points.clear();
            // Keeps only the last point of the zoom 0 simplification as the first raw point, so
            // new fixes continue the line from where the cache ends.
            ArrayList<AGeoPoint> zeroSimplifed = pdg.getPointsForZoom(0, 1.0f);
            if (zeroSimplifed != null && zeroSimplifed.size() > 0) {
                points.add(0, zeroSimplifed.get(zeroSimplifed.size() - 1));
            }
        }

        // The swap holds the old cache's lock, so it cannot happen while drawAtZoom is drawing
        // from that cache.
        if (simplifier != null) {
            synchronized (simplifier) {
                simplifier = pdg;
            }
        } else simplifier = pdg;
    }

    @Override
    public void onStop() {
        // Ready is cleared so live fixes are ignored while the whole track reloads on a background
        // thread, and it is restored in finally even if loading throws.
        setReady(false);
        (new Thread() {
            @Override
            public void run() {
                try {
                    TrackManager mgr = TrackManager.Companion.getInstance(getContext());
                    final long CURRENT_TR = 64558;
                    ArrayList trackPoints = mgr.getTrackPoints(CURRENT_TR);
                    if (trackPoints != null) {
                        // A fresh cache receives the full track and reports through onComplete,
                        // which then replaces simplifier and trims points.
                        ZoomPointCache pointCache = new ZoomPointCache();
                        pointCache.loadPoints(trackPoints, TrackLineOverlay.this);

                        // The first loaded point becomes the start marker, but only when at least
                        // two points exist.
                        if (trackPoints.size() > 1) {
                            TrackLineOverlay.this.startPoint = (AGeoPoint) kotlin.collections.CollectionsKt.first((List) trackPoints);
                        }
                    }
                } finally {
                    setReady(true);
                }
            }
        }).start();
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public TrackLineOverlay(Context ctx, int lineColor, float strokeWidth, int waypointIcon) {
        super(ctx);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(lineColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        linePaint = paint;

        ctx.getResources();

        WaypointIcons waypointIcons = new WaypointIcons(ctx);
        marker = waypointIcons.getIcon(waypointIcon);

    }
}
