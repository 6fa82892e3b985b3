/*
 * Enumerates the map tiles a polyline passes through at each zoom of a range and reports them to a
 * TileEnumerator.TileCallback. walkRange loops over the zooms, walkSegments over consecutive point
 * pairs, and walkSegment steps from a segment's start tile towards its end tile, handing off to
 * walkAxisAligned once both lie in one row or column. All output goes through emitTile, which
 * drops a tile equal to the one just reported. The scratch objects and the last-reported tile are
 * instance fields shared by every call, so one walker runs one walk at a time.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Locatable;
import com.miberen.mapapp.util.GeoUtils;

import java.util.ArrayList;

/**
 * Walks along a polyline and reports every tile it crosses for a range of zoom levels.
 */
/* package */ class TilePolylineWalker {

    private final ArrayList<? extends Locatable> points;
    private final int pointCount;
    private MercatorProjection projection = new MercatorProjection();
    private Segment segment = new Segment();
    private long[] startTile = new long[2];
    private long[] endTile = new long[2];
    private double[] coords = new double[2];
    private BBox bounds = new BBox();
    private AGeoPoint pointA = new AGeoPoint();
    private AGeoPoint pointB = new AGeoPoint();
    private AGeoPoint hitPoint = new AGeoPoint();
    private AGeoPoint anchor = new AGeoPoint();
    private ArrayList<Locatable> polyline = new ArrayList<>();
    /**
     * Start values of the last-reported tile; a lastZoom of -1 matches no zoom of 0 or more, so
     * the first tile always goes out. They are never reset, so only back-to-back repeats are
     * dropped, even across segments and walkRange calls.
     */
    private long lastX = Long.MAX_VALUE;
    private long lastY = Long.MIN_VALUE;
    private int lastZoom = -1;

    /**
     * Holds targetZoomMin and is passed as the extra zoom argument of every projection call.
     */
    private int zoomLevel;

    /**
     * Fewer than two points throws IllegalArgumentException; polyline gets two entries so that
     * slots 0 and 1 can later be replaced with set.
     */
    TilePolylineWalker(ArrayList<? extends Locatable> points, int sourceZoom, int targetZoomMin, float ignored) {
        if (points == null || points.size() < 2) {
            throw new IllegalArgumentException();
        }
        this.points = points;
        this.zoomLevel = targetZoomMin;
        this.pointCount = points.size();
        polyline.add(points.get(0));
        polyline.add(points.get(1));
    }

    private void walkSegments(int z, TileEnumerator.TileCallback cb) {
        for (int i = 1; i < pointCount; i++) {
            segment.set(points.get(i - 1), points.get(i));
            walkSegment(segment, z, cb);
        }
    }

    /**
     * Example at one zoom: emitting (3,4), (3,4), (4,4), (3,4) reports (3,4), (4,4), (3,4).
     */
    private void emitTile(long tx, long ty, int z, TileEnumerator.TileCallback cb) {
        if (lastX != tx || lastY != ty || lastZoom != z) {
            cb.onTile(tx, ty, z);
            lastX = tx;
            lastY = ty;
            lastZoom = z;
        }
    }

    private void walkSegment(Segment seg, int z, TileEnumerator.TileCallback cb) {
        tileOf(seg.start, z, startTile);
        tileOf(seg.end, z, endTile);

        long x = startTile[0];
        long y = startTile[1];
        long endX = endTile[0];
        long endY = endTile[1];

        // Start and end in the same tile: that tile is the whole output for this segment.
        if (x == endX && y == endY) {
            emitTile(x, y, z, cb);
            return;
        }
        if (walkAxisAligned(x, y, endX, endY, z, cb)) {
            return;
        }

        emitTile(x, y, z, cb);

        // Four times the ground resolution at the segment's start latitude; updateAnchor uses it
        // to move the anchor on from each edge crossing.
        double minDistGU = projection.groundResolution(seg.start.getLatitude(), z, zoomLevel) * 4;

        long ox;
        long oy;
        // polyline now holds the pair (anchor, segment end) that updateAnchor measures along.
        polyline.set(1, seg.end);

        anchor.assign(seg.start);

        // Each pass finds the edge through which the line from anchor to end leaves the current
        // tile, emits that neighbour, then re-locates the tile from the moved anchor. It ends on
        // reaching the end tile or once the rest lies in one row or column.
        while (true) {
            projection.tileXYToLonLat(x, y, z, zoomLevel, coords);
            double lon1 = coords[0];
            double lat1 = coords[1];

            ox = x;
            oy = y;

            // Tile (x,y) gives the top-left corner and (x+1,y+1) the bottom-right, so together
            // they bound the current tile.
            projection.tileXYToLonLat(x + 1, y + 1, z, zoomLevel, coords);
            double lon2 = coords[0];
            double lat2 = coords[1];

            // move on to the neighbour tile whose shared edge is crossed by the segment
            bounds.set(lon1, lat2, lon2, lat1);
            // Edges are tried north, east, south, west and the first crossing wins, with the
            // crossing written to hitPoint. Going north lowers y and going south raises it.
            if (GeoUtils.intersect(bounds.toNorthWest(pointA), bounds.toNorthEast(pointB), anchor, seg.end, false, hitPoint)) {
                y = oy - 1;
            } else if (GeoUtils.intersect(bounds.toNorthEast(pointA), bounds.toSouthEast(pointB), anchor, seg.end, false, hitPoint)) {
                x = ox + 1;
            } else if (GeoUtils.intersect(bounds.toSouthWest(pointA), bounds.toSouthEast(pointB), anchor, seg.end, false, hitPoint)) {
                y = oy + 1;
            } else if (GeoUtils.intersect(bounds.toSouthWest(pointA), bounds.toNorthWest(pointB), anchor, seg.end, false, hitPoint)) {
                x = ox - 1;
            }

            emitTile(x, y, z, cb);
            ox = x;
            oy = y;

            if (walkAxisAligned(ox, oy, endX, endY, z, cb)) {
                return;
            }

            updateAnchor(hitPoint, minDistGU);

            // The moved anchor can lie past the neighbour just emitted, as when the line cuts a
            // tile corner, so that tile is emitted as well.
            tileOf(anchor, z, startTile);
            x = startTile[0];
            y = startTile[1];
            if (x != ox || y != oy) {
                emitTile(x, y, z, cb);
                ox = x;
                oy = y;
            }

            if (ox == endX && oy == endY) {
                return;
            }
        }
    }

    /**
     * anchor becomes hitPoint and slot 0 of polyline, and walked is the distance left to the
     * segment end. Both go with minDistGU to GeoUtils.pointAtDistance, which writes its result
     * into anchor.
     */
    private void updateAnchor(AGeoPoint hitPoint, double minDistGU) {
        anchor = hitPoint;
        polyline.set(0, anchor);

        double walked = GeoUtils.distance(anchor, polyline.get(1));
        GeoUtils.pointAtDistance(polyline, walked, minDistGU, anchor);
    }

    private void tileOf(Locatable p, int z, long[] out) {
        projection.lonLatToTileXY(p.getLatitude(), p.getLongitude(), z, zoomLevel, out);
    }

    /**
     * Emits every tile from start to end inclusive when they share a column or row. Example: x1 =
     * x2 = 5, y from 6 to 3 gives step -1 and emits y = 6, 5, 4, 3, stopping at 2.
     */
    private boolean walkAxisAligned(long x1, long y1, long x2, long y2, int z, TileEnumerator.TileCallback cb) {
        if (x1 == x2 && y1 != y2) {
            long step = (y1 < y2) ? 1 : -1;
            for (long y = y1; y != y2 + step; y += step) {
                emitTile(x1, y, z, cb);
            }
            return true;
        }
        if (y1 == y2 && x1 != x2) {
            long step = (x1 < x2) ? 1 : -1;
            for (long x = x1; x != x2 + step; x += step) {
                emitTile(x, y1, z, cb);
            }
            return true;
        }
        return false;
    }

    /* package */
    long countTiles(int fromZoom, int toZoom) {
        TileEnumerator.TileCounter counter = new TileEnumerator.TileCounter();
        walkRange(fromZoom, toZoom, counter);
        return counter.count;
    }

    /* package */
    void walkRange(int fromZoom, int toZoom, TileEnumerator.TileCallback cb) {
        for (int z = fromZoom; z <= toZoom; z++) {
            walkSegments(z, cb);
        }
        cb.onFinished();
    }

    /**
     * Holds references to two points of the list; one instance is reused for every segment.
     */
    private static class Segment {
        Locatable start;
        Locatable end;

        void set(Locatable start, Locatable end) {
            this.start = start;
            this.end = end;
        }
    }
}
