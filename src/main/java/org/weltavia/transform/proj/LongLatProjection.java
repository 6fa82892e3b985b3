package org.weltavia.transform.proj;

import org.weltavia.transform.Coordinate;

/**
 * Geographic coordinates: degrees in, degrees out.
 */
public class LongLatProjection extends Projection {

    @Override
    public Coordinate project(Coordinate src, Coordinate dst) {
        dst.easting = src.easting;
        dst.northing = src.northing;
        return dst;
    }

    @Override
    public Coordinate inverseProject(Coordinate src, Coordinate dst) {
        dst.easting = src.easting;
        dst.northing = src.northing;
        return dst;
    }

    @Override
    protected void projectRadians(double lam, double phi, Coordinate dst) {
        dst.easting = lam;
        dst.northing = phi;
    }

    @Override
    protected void inverseProjectRadians(double x, double y, Coordinate dst) {
        dst.easting = x;
        dst.northing = y;
    }
}
