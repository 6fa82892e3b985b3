package com.miberen.mapapp.util;

import com.miberen.mapapp.model.Locatable;

import java.util.List;

/**
 * Area and perimeter of a polygon on the WGS84 ellipsoid. The area is computed on the sphere of
 * equal area (authalic sphere) with the points moved to their authalic latitudes, which keeps
 * areas exact.
 */
public final class AreaCalculator {

    private static final double A = 6378137.0d;
    private static final double F = 1 / 298.257223563d;
    private static final double E2 = F * (2 - F);
    private static final double E = Math.sqrt(E2);
    private static final double QP = q(1.0d);
    /**
     * Radius of the authalic sphere.
     */
    private static final double EARTH_RADIUS = A * Math.sqrt(QP / 2);

    private static double q(double sinPhi) {
        double esin = E * sinPhi;
        return (1 - E2) * (sinPhi / (1 - esin * esin) - Math.log((1 - esin) / (1 + esin)) / (2 * E));
    }

    /**
     * Authalic latitude in radians of a geodetic latitude in degrees.
     */
    private static double authalic(double latDeg) {
        double beta = q(Math.sin(Math.toRadians(latDeg))) / QP;
        return Math.asin(Math.max(-1d, Math.min(1d, beta)));
    }

    /**
     * Area enclosed by the closed ring of points in square metres (sum of the signed areas of the
     * spherical trapezoids between each edge and the equator).
     */
    public double computeArea(List<? extends Locatable> points) {
        int n = points.size();
        if (n < 3) {
            return 0d;
        }
        double total = 0d;
        Locatable prev = points.get(n - 1);
        double prevTanLat = Math.tan((Math.PI / 2 - authalic(prev.getLatitude())) / 2);
        double prevLon = Math.toRadians(prev.getLongitude());
        for (Locatable p : points) {
            double tanLat = Math.tan((Math.PI / 2 - authalic(p.getLatitude())) / 2);
            double lon = Math.toRadians(p.getLongitude());
            double dLon = lon - prevLon;
            double t = tanLat * prevTanLat;
            total += 2 * Math.atan2(t * Math.sin(dLon), 1 + t * Math.cos(dLon));
            prevTanLat = tanLat;
            prevLon = lon;
        }
        return Math.abs(total * EARTH_RADIUS * EARTH_RADIUS);
    }

    /**
     * Length of the closed ring, the edge from the last point back to the first included, in
     * metres.
     */
    public double computePerimeter(List<? extends Locatable> points) {
        int n = points.size();
        if (n < 2) {
            return 0d;
        }
        return GeoUtils.pathLength(points) + GeoUtils.distance(points.get(n - 1), points.get(0));
    }
}
