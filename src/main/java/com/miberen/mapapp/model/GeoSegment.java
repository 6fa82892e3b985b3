/*
 * Holds a segment as two owned points plus its length. Both setters copy the coordinates into the
 * segment's own start and end objects and recompute the length with GeoUtils.pathLength, so the
 * points passed in are never stored. The no-argument constructor leaves the length at 0 until
 * coordinates are set.
 */
package com.miberen.mapapp.model;

import com.miberen.mapapp.util.GeoUtils;

/**
 * A segment between 2 points.
 */
public final class GeoSegment {

    private final AGeoPoint start;
    private final AGeoPoint end;
    private double length;

    public GeoSegment() {
        start = new AGeoPoint();
        end = new AGeoPoint();
    }

    public GeoSegment(AGeoPoint p0, AGeoPoint p1) {
        if (p0 == null) throw new IllegalArgumentException("p0 must not be null");
        if (p1 == null) throw new IllegalArgumentException("p1 must not be null");

        start = new AGeoPoint();
        end = new AGeoPoint();
        setPoints(p0, p1);
    }

    public final AGeoPoint getStart() {
        return start;
    }

    public final GeoSegment setCoordinates(double startLat, double startLon, double endLat, double endLon) {
        start.setLatLon(startLat, startLon);
        end.setLatLon(endLat, endLon);

        // Recomputed on every call, so it matches the coordinates set here.
        length = GeoUtils.pathLength(new AGeoPoint[]{start, end});

        return this;
    }

    public final GeoSegment setPoints(AGeoPoint start, AGeoPoint end) {
        if (start == null) throw new IllegalArgumentException("p0 must not be null");
        if (end == null) throw new IllegalArgumentException("p1 must not be null");

        return setCoordinates(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude());
    }

    public final AGeoPoint getEnd() {
        return end;
    }
}
