package org.weltavia.transform.datum;

import org.weltavia.transform.Coordinate;

/**
 * Converts geographic coordinates on an ellipsoid (easting = longitude and northing = latitude
 * in degrees, elevation = height in metres, NaN taken as 0) to geocentric X, Y, Z in metres
 * (easting, northing, elevation) and back.
 */
public class GeocentricConverter {

    private final double a;
    private final double es;

    public GeocentricConverter(Ellipsoid ellipsoid) {
        this.a = ellipsoid.getA();
        this.es = ellipsoid.getEccentricitySquared();
    }

    public void toGeocentric(Coordinate p) {
        double lam = Math.toRadians(p.easting);
        double phi = Math.toRadians(p.northing);
        double h = Double.isNaN(p.elevation) ? 0 : p.elevation;
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double n = a / Math.sqrt(1.0 - es * sinPhi * sinPhi);
        p.easting = (n + h) * cosPhi * Math.cos(lam);
        p.northing = (n + h) * cosPhi * Math.sin(lam);
        p.elevation = (n * (1.0 - es) + h) * sinPhi;
    }

    public void fromGeocentric(Coordinate p) {
        double x = p.easting, y = p.northing, z = p.elevation;
        double rho = Math.sqrt(x * x + y * y);
        double lam = Math.atan2(y, x);
        double phi = Math.atan2(z, rho * (1.0 - es));
        double h = 0;
        for (int i = 0; i < 10; i++) {
            double sinPhi = Math.sin(phi);
            double n = a / Math.sqrt(1.0 - es * sinPhi * sinPhi);
            double cosPhi = Math.cos(phi);
            h = Math.abs(cosPhi) > 1e-12 ? rho / cosPhi - n : Math.abs(z) - n * (1.0 - es);
            double next = Math.atan2(z, rho * (1.0 - es * n / (n + h)));
            if (Math.abs(next - phi) < 1e-14) {
                phi = next;
                break;
            }
            phi = next;
        }
        p.easting = Math.toDegrees(lam);
        p.northing = Math.toDegrees(phi);
        p.elevation = h;
    }
}
