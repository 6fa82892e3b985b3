/*
 * Holds a path of geo points plus four progressively simplified copies, and picks one by zoom
 * level. The loaders copy or convert the points on a background thread, then call setPoints, set
 * the ready flag and call back. setPoints simplifies at tolerances 10, 100, 1000 and 10000, each
 * from the previous result. With a parent cache, the parent's lists are prepended and its bounds
 * merged in.
 */
package com.miberen.mapapp.util;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.GeoFix;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of points together with simplified copies for lower zoom levels.
 */
public final class ZoomPointCache {

    public interface Callback {
        void onComplete(ZoomPointCache zpc);
    }

    private final boolean useFullDetail;
    private final ZoomPointCache parent;

    private volatile ArrayList<AGeoPoint> fullPoints;
    private volatile ArrayList<AGeoPoint> pointsLevel10;
    private volatile ArrayList<AGeoPoint> pointsLevel100;
    private volatile ArrayList<AGeoPoint> pointsLevel1000;
    private volatile ArrayList<AGeoPoint> pointsLevel10000;

    private BBox bounds;

    private AGeoPoint firstPoint;
    private AGeoPoint lastPoint;

    private volatile boolean ready;
    private boolean loading;

    private Thread loaderThread;

    public ZoomPointCache() {
        this(null, false);
    }

    public ZoomPointCache(ZoomPointCache parent, boolean useFullDetail) {
        this.parent = parent;
        this.useFullDetail = useFullDetail;
    }

    public final AGeoPoint getFirstPoint() {
        return firstPoint;
    }

    /**
     * Adds the scaled zoom, rounded up, to the zoom level; for example, zoom 10 with scaled 0.3
     * gives 10 + 1 = 11, below 12, so the 100-tolerance list. Sums of 17 or more return the full
     * points only when useFullDetail is false; otherwise 12 and up use the 10-tolerance list.
     */
    public final ArrayList<AGeoPoint> getPointsForZoom(int zoomLevel, float zoomLevelScaled) {
        int intScale = (int) Math.ceil(zoomLevelScaled);

        if (zoomLevel + intScale < 6) return pointsLevel10000;
        if (zoomLevel + intScale < 9) return pointsLevel1000;
        if (zoomLevel + intScale < 12) return pointsLevel100;
        if (!useFullDetail && zoomLevel + intScale >= 17) return fullPoints;

        return pointsLevel10;
    }

    public final void setPoints(ArrayList<AGeoPoint> points) {
        List<AGeoPoint> pl = points;
        this.bounds = BBox.fromPoints(pl);

        // Each level is simplified from the one before, not from the full list.
        PathSimplifier<AGeoPoint> simplifier = new PathSimplifier<>(new PathSimplifier.PointOps.GeoPointOps(), new AGeoPoint(0.0, 0.0));
        ArrayList<AGeoPoint> level10 = simplifier.simplify(10f, points);
        ArrayList<AGeoPoint> level100 = simplifier.simplify(100f, level10);
        ArrayList<AGeoPoint> level1000 = simplifier.simplify(1000f, level100);
        ArrayList<AGeoPoint> level10000 = simplifier.simplify(10000f, level1000);

        if (parent != null) {
            // Needs fullPoints to already hold this cache's points, as both loaders set it before
            // calling setPoints; the parent's points come first.
            ArrayList<AGeoPoint> ownFull = new ArrayList<>(parent.fullPoints);
            ownFull.addAll(fullPoints);
            // When the argument is this cache's own full list, the first and last points are taken
            // from the combined list, so firstPoint is the parent's first.
            if (pl == fullPoints) {
                pl = ownFull;
            }
            fullPoints = ownFull;
            // Prepending keeps the parent's part before this cache's part at every level.
            level10.addAll(0, parent.pointsLevel10);
            level100.addAll(0, parent.pointsLevel100);
            level1000.addAll(0, parent.pointsLevel1000);
            level10000.addAll(0, parent.pointsLevel10000);

            if (bounds != null) {
                bounds.union(parent.bounds);
            }
        }

        pointsLevel10 = level10;
        pointsLevel100 = level100;
        pointsLevel1000 = level1000;
        pointsLevel10000 = level10000;

        // An empty list leaves the first and last points unchanged.
        if (pl.size() > 0) {
            firstPoint = pl.get(0);
            lastPoint = pl.get(pl.size() - 1);
        }
    }

    public final void loadPoints(final ArrayList<AGeoPoint> points, final Callback callback) {
        // A load in progress or a still-alive earlier loader thread makes the call return without
        // loading or calling back.
        if (loading) {
            return;
        }
        if (loaderThread != null) {
            if (loaderThread.isAlive()) {
                return;
            }
        }
        loading = true;
        loaderThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                // Copies the caller's list, so later changes to it do not reach the cache.
                fullPoints = new ArrayList<>(points);
                setPoints(fullPoints);
                loading = false;
                setReady(true);
                // The callback runs on the loader thread after ready is set.
                callback.onComplete(ZoomPointCache.this);
            }
        });
        loaderThread.start();
    }

    public final void loadTrackPoints(final ArrayList<GeoFix> trackPoints, final Callback callback) {
        if (loading) {
            return;
        }
        if (loaderThread != null) {
            if (loaderThread.isAlive()) {
                return;
            }
        }
        loading = true;
        loaderThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                ArrayList<AGeoPoint> built = new ArrayList<>();
                for (GeoFix tp : trackPoints) {
                    // Each fix contributes its geo point, in track order.
                    built.add(tp.getGeoPoint());
                }
                fullPoints = built;
                setPoints(built);
                loading = false;
                setReady(true);
                callback.onComplete(ZoomPointCache.this);
            }
        });
        loaderThread.start();
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final AGeoPoint getLastPoint() {
        return lastPoint;
    }

    public final boolean isReady() {
        return ready;
    }

    public final BBox getBounds() {
        return bounds;
    }
}
