package org.weltavia.transform.proj;

import org.weltavia.transform.Coordinate;

/**
 * Mercator (proj4 merc), on the sphere or the ellipsoid; +lat_ts sets the true-scale parallel.
 */
public class MercatorProjection extends Projection {

    private double k0;

    @Override
    public void initialize() {
        super.initialize();
        double sinTs = Math.sin(trueScaleLatitude);
        double cosTs = Math.cos(trueScaleLatitude);
        k0 = scaleFactor * (es == 0 ? cosTs : msfn(sinTs, cosTs, es));
    }

    @Override
    protected void projectRadians(double lam, double phi, Coordinate dst) {
        dst.easting = k0 * lam;
        if (es == 0) {
            dst.northing = k0 * Math.log(Math.tan(Math.PI / 4 + 0.5 * phi));
        } else {
            dst.northing = -k0 * Math.log(tsfn(phi, Math.sin(phi), e));
        }
    }

    @Override
    protected void inverseProjectRadians(double x, double y, Coordinate dst) {
        dst.easting = x / k0;
        if (es == 0) {
            dst.northing = HALF_PI - 2.0 * Math.atan(Math.exp(-y / k0));
        } else {
            dst.northing = phi2(Math.exp(-y / k0), e);
        }
    }
}
