/*
 * Draws the recorded track as a trail of heading arrows, or dots for slow fixes, over the map,
 * plus a marker at the anchor point. Fixes are kept newest first: onLocationUpdate inserts each
 * recorded fix at the front of trackPoints, and onStop reloads up to 500 newest fixes from the
 * track database on a background thread, clearing the ready flag meanwhile so live fixes are
 * dropped. drawOnMap walks at most 500 of them from the newest, spacing the symbols at least
 * arrowStep pixels apart and fading the oldest ten. drawScreen renders a fixed sample path instead
 * of track data.
 */
package com.miberen.mapapp;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.animation.DecelerateInterpolator;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.GeoFix;
import com.miberen.mapapp.util.LineGeometry;

import java.util.ArrayList;

/**
 * Overlay gfx to show the track the user has walked as arrows.
 */
public final class TrackArrowOverlay extends AppContextComponent {

    public static final Companion Companion = new Companion();

    /**
     * The step length between the arrows in px.
     */
    private final int arrowStep;

    /**
     * The base set of the track points.
     */
    private volatile ArrayList<GeoFix> trackPoints = new ArrayList<>();

    /**
     * Use this point an anchor(start) point for the track.
     */
    private AGeoPoint anchorPoint;

    /**
     * Scratch pixel buffers reused on every draw; lastDrawnPixel holds the screen position of the
     * last symbol drawn, or of the first visible fix.
     */
    private final PointF fixPixel = new PointF();
    private final PointF lastDrawnPixel = new PointF();

    private final BBox bbox = new BBox();

    private final WaypointIcons.Icon marker;

    /**
     * Square of arrowStep, compared against squared pixel distances so no square root is needed; a
     * 28 px step would give 784.
     */
    private final int minDistanceSquared;

    /**
     * The paint object for the arrow painting
     */
    private final Paint strokePaint, fillPaint;

    /**
     * The radius of the dot drawn for slow track points.
     */
    private final float dotRadius;

    private final Path arrowPath;

    private final boolean fadeEnabled = true;
    private final DecelerateInterpolator interpolator = new DecelerateInterpolator();

    /**
     * Creates the LineGeometry helper on the first getGfxUtils call, which only drawScreen makes.
     */
    private final Lazy gfxUtils$delegate = LazyKt.lazy((Function0) GfxUtilsFactory.INSTANCE);

    /**
     * The UI render points
     */
    private PointF[] pathPoints;

    /**
     * Cache for the pathlength to use
     */
    private double pathLength;
    /**
     * Receives the point and bearing that interpolateAlongLine computes for each arrow in
     * drawScreen.
     */
    private LineGeometry.LinePosition pathState;

    private LineGeometry getGfxUtils() {
        return (LineGeometry) this.gfxUtils$delegate.getValue();
    }

    public TrackArrowOverlay(Context ctx, int arrowColor, float scale, int waypointIcon) {
        super(ctx);
        this.arrowStep = ctx.getResources().getDimensionPixelSize(R.dimen.dip28);
        this.minDistanceSquared = arrowStep * arrowStep;

        Resources res = ctx.getResources();
        WaypointIcons waypointIcons = new WaypointIcons(ctx);
        marker = waypointIcons.getIcon(waypointIcon);
        // A missing icon fails construction at once rather than at draw time.
        if (marker == null) {
            throw new NullPointerException();
        }
        dotRadius = 3f * scale;

        // Arrow outline with its tip at the origin pointing toward negative y, wings at plus and
        // minus 6 across and 14 down, and a notch at 11, all times scale; rotating the canvas
        // turns it.
        Path m = new Path();
        m.moveTo(0, 0);
        m.lineTo(6f * scale, 14f * scale);
        m.lineTo(0, 11f * scale);
        m.lineTo(-6f * scale, 14f * scale);
        m.close();
        arrowPath = m;

        Paint fillPaint = new Paint();
        fillPaint.setColor(arrowColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(255);
        this.fillPaint = fillPaint;

        Paint strokePaint = new Paint();
        strokePaint.setColor(ContextCompat.getColor(ctx, R.color.outline_on_map));
        // Drawn beneath the fill with FILL_AND_STROKE at dp1 width, so it shows as an outline with
        // a drop shadow reaching half the stroke width past the fill on each side.
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(res.getDimension(R.dimen.dp1));
        strokePaint.setShadowLayer(res.getDimension(R.dimen.overlay_shadow_radius),
                res.getDimension(R.dimen.overlay_shadow_dx),
                res.getDimension(R.dimen.overlay_shadow_dy),
                ContextCompat.getColor(ctx, R.color.shadow));
        this.strokePaint = strokePaint;
    }

    private final double distanceSquared(PointF pFrom, PointF pTo) {
        float x = pTo.x - pFrom.x;
        float y = pTo.y - pFrom.y;

        return (x * x) + (y * y);
    }

    /**
     * Fades out the last points before the drawing limit of 500 points.
     */
    private final void updateAlpha(Paint p, int index) {
        // Maps the last ten indices onto a decelerating fade: index 490 gives (500-490)/10 = 1.0
        // and full alpha 255, index 499 gives 0.1, which the default decelerate curve 1-(1-t)^2
        // turns into 0.19 and alpha 48.
        if (index >= 490) {
            int alpha = (int) (255 * interpolator.getInterpolation((500 - index) / 10f));
            p.setAlpha(alpha);
        } else p.setAlpha(255);
    }

    @Override
    public synchronized void onScaleChanged(float scale) {
    }

    @Override
    public void onModeChanged(int mode) {
        // The mode value is used directly as the fill color; the outline color stays fixed.
        fillPaint.setColor(mode);
    }

    @Override
    public void restoreState(Context ctx, Bundle savedInstanceState, String prefix) {
        super.restoreState(ctx, savedInstanceState, prefix);
    }

    /**
     * Draws a sample line of arrows on the given canvas.
     */
    @Override
    public void drawScreen(Canvas c) {
        // Sample buffers are allocated once on the first call and reused after that.
        if (pathPoints == null) {
            PointF[] pointFs = new PointF[4];
            int i = 0;
            for (int length = pointFs.length; i < length; i++) {
                pointFs[i] = new PointF();
            }
            pathPoints = pointFs;
            pathState = new LineGeometry.LinePosition();
        }

        int w = c.getWidth();
        int h = c.getHeight();

        float centerX = w / 2f;
        float centerY = h / 2f;

        float radius = Math.min(centerX, centerY) / 8f;
        float sRadius = Math.min(w, h) / 4f;

        // Four points zigzag from near the bottom-left corner, through two points offset
        // diagonally from the center by a quarter of the shorter side, to near the top-right
        // corner.
        this.pathPoints[0].set(radius, h - radius);
        this.pathPoints[1].set(centerX - sRadius, centerY - sRadius);
        this.pathPoints[2].set(centerX + sRadius, centerY + sRadius);
        this.pathPoints[3].set(w - radius, radius);

        this.pathLength = this.getGfxUtils().polylineLength(this.pathPoints);
        float lineWalkDist = 0;
        // The do-while places at least one arrow even for a zero-length path; each arrow sits
        // arrowStep px further along the polyline, rotated by the bearing plus 90 degrees.
        do {
            this.getGfxUtils().interpolateAlongLine(this.pathPoints, lineWalkDist, this.pathState);
            c.save();
            c.translate(this.pathState.point.x, this.pathState.point.y);
            c.rotate((float) this.pathState.bearing + 90f);
            c.drawPath(this.arrowPath, this.strokePaint);
            c.drawPath(this.arrowPath, this.fillPaint);
            c.restore();
            lineWalkDist += arrowStep;
        } while (lineWalkDist < pathLength);
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix matrix) {
        // Nothing is drawn, not even the anchor marker, when the list is null or empty.
        if (this.trackPoints != null) {
            if (this.trackPoints.size() < 1) {
                return;
            }
        } else return;

        mapView.zoomToBox(this.bbox);

        AGeoPoint fromPoint = null;
        ArrayList<GeoFix> points = this.trackPoints;
        // Only the 500 newest fixes are considered, matching the fade window in updateAlpha and
        // the limit used when reloading.
        int size = Math.min(points.size(), 500);
        int index = 0;
        while (index < size) {
            GeoFix tPoint = points.get(index);
            AGeoPoint tPt = tPoint.getGeoPoint();

            // Fixes outside bbox are skipped without touching lastDrawnPixel, so the next visible
            // fix is measured against the last symbol drawn before the gap.
            if (this.bbox.containsPoint(tPt)) {
                // The first visible fix only sets the reference point in lastDrawnPixel. No arrow is
                // drawn for it.
                if (fromPoint != null) {
                    mapView.geoToPixel(tPt, this.fixPixel);

                    // A fix is drawn only when it lies more than arrowStep px from the last drawn
                    // one. lastDrawnPixel moves only when something is drawn, so arrows never crowd
                    // together when zoomed out.
                    if (this.distanceSquared(this.lastDrawnPixel, this.fixPixel) > this.minDistanceSquared) {
                        if (this.fadeEnabled) {
                            this.updateAlpha(this.strokePaint, index);
                            this.updateAlpha(this.fillPaint, index);
                        }

                        // Fixes with a speed below 2 get a dot of radius dotRadius instead of a
                        // heading arrow.
                        if (tPoint.speed < 2) {
                            c.drawCircle(this.fixPixel.x, this.fixPixel.y, this.dotRadius, this.strokePaint);
                            c.drawCircle(this.fixPixel.x, this.fixPixel.y, this.dotRadius, this.fillPaint);
                        } else {
                            c.save();
                            c.translate(this.fixPixel.x, this.fixPixel.y);
                            // The heading is applied as a clockwise rotation in degrees of the
                            // upward-pointing arrow path.
                            c.rotate(tPoint.heading);
                            c.drawPath(this.arrowPath, this.strokePaint);
                            c.drawPath(this.arrowPath, this.fillPaint);
                            c.restore();
                        }
                        this.lastDrawnPixel.x = this.fixPixel.x;
                        this.lastDrawnPixel.y = this.fixPixel.y;
                    }
                } else {
                    mapView.geoToPixel(tPt, this.lastDrawnPixel);
                }
                fromPoint = tPt;
            }
            index++;
        }

        // The anchor marker is drawn last so it sits on top of the symbols.
        if (anchorPoint != null) {
            if (bbox.containsPoint(anchorPoint)) {
                mapView.geoToPixel(anchorPoint, fixPixel);
                this.marker.drawAtPoint(c, fixPixel);
            }
        }
    }

    /**
     * Adds the location to the track points while recording.
     */
    @Override
    public void onLocationUpdate(Location loc, float accuracy, boolean isRecording) {
        // Fixes are dropped while onStop's reload runs, since that reload replaces the list.
        if (!this.getReady()) return;
        if (isRecording) {
            GeoFix nPt = new GeoFix(loc, accuracy);
            // The first recorded fix becomes the anchor only when none was loaded earlier.
            if (anchorPoint == null) anchorPoint = nPt.getGeoPoint();
            this.trackPoints.add(0, nPt);
        }
    }

    @Override
    public void onStop() {
        this.setReady(false);
        (new Thread() {
            @Override
            public void run() {
                try {
                    TrackManager mgr = TrackManager.Companion.getInstance(getContext());
                    final long CURRENT_TR = 64558;
                    // Orders by _id descending with LIMIT 500, giving the newest fixes first, the
                    // same order onLocationUpdate builds.
                    StringBuilder stringBuilder = new StringBuilder("_id");
                    stringBuilder.append(" DESC");
                    stringBuilder.append(" LIMIT ");
                    stringBuilder.append(500);
                    ArrayList trackPoints = mgr.getTrackPoints(CURRENT_TR, stringBuilder.toString());
                    if (trackPoints == null) trackPoints = new ArrayList();

                    // Selects the fix with the smallest time on the track; both placeholders
                    // receive the same track id.
                    StringBuilder where = new StringBuilder("track_id");
                    where.append("=? and ");
                    where.append("time");
                    where.append("=(select min(");
                    where.append("time");
                    where.append(") from ");
                    where.append("trackpoints");
                    where.append(" where ");
                    where.append("track_id");
                    where.append("=?)");
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append(CURRENT_TR);
                    StringBuilder stringBuilder3 = new StringBuilder();
                    stringBuilder3.append(CURRENT_TR);
                    String[] whereArgs = new String[]{stringBuilder2.toString(), stringBuilder3.toString()};
                    ArrayList sPoints = mgr.queryTrackPoints(where.toString(), whereArgs, null);
                    if (sPoints != null && sPoints.size() > 0) {
                        TrackArrowOverlay.this.anchorPoint = ((GeoFix) sPoints.get(0)).getGeoPoint();
                    }
                    // The loaded list replaces the old one as a whole, dropping fixes that were
                    // recorded before the reload.
                    TrackArrowOverlay.this.trackPoints = trackPoints;
                } finally {
                    TrackArrowOverlay.this.setReady(true);
                }
            }
        }).start();
    }

    /**
     * Empty holder exposed through the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }

}
