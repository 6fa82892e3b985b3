package org.weltavia.transform.datum;

import org.weltavia.transform.Coordinate;

/**
 * A geodetic datum: an ellipsoid and the Helmert shift (proj4 +towgs84, 3 or 7 parameters:
 * metres, arc seconds, ppm, position vector convention) of its geocentric coordinates to WGS84.
 */
public class Datum {

    private static final double SEC_TO_RAD = Math.PI / (180.0 * 3600.0);

    public static final Datum WGS84 = new Datum("WGS84", Ellipsoid.WGS84, null);
    public static final Datum NAD83 = new Datum("NAD83", Ellipsoid.GRS80, new double[]{0, 0, 0});
    /**
     * Without the NADCON grids the mean shift for the conterminous United States is used.
     */
    public static final Datum NAD27 = new Datum("NAD27", Ellipsoid.CLARKE_1866, new double[]{-8, 160, 176});
    public static final Datum OSGB36 = new Datum("OSGB36", Ellipsoid.AIRY,
            new double[]{446.448, -125.157, 542.060, 0.1502, 0.2470, 0.8421, -20.4894});

    private final String name;
    private final Ellipsoid ellipsoid;
    private final double[] toWgs84;

    public Datum(String name, Ellipsoid ellipsoid, double[] toWgs84) {
        this.name = name;
        this.ellipsoid = ellipsoid;
        this.toWgs84 = toWgs84 == null ? new double[]{0, 0, 0} : toWgs84.clone();
    }

    public String getName() {
        return name;
    }

    public Ellipsoid getEllipsoid() {
        return ellipsoid;
    }

    public boolean hasShift() {
        for (double v : toWgs84) {
            if (v != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same ellipsoid and same shift to WGS84.
     */
    public boolean isEqual(Datum other) {
        if (other == null || !ellipsoid.isEqual(other.ellipsoid)) {
            return false;
        }
        for (int i = 0; i < 7; i++) {
            if (param(i) != other.param(i)) {
                return false;
            }
        }
        return true;
    }

    private double param(int i) {
        return i < toWgs84.length ? toWgs84[i] : 0;
    }

    /**
     * Geocentric coordinates (easting = X, northing = Y, elevation = Z) of this datum to WGS84.
     */
    public void addShift(Coordinate p) {
        double x = p.easting, y = p.northing, z = p.elevation;
        if (toWgs84.length < 7) {
            p.easting = x + param(0);
            p.northing = y + param(1);
            p.elevation = z + param(2);
            return;
        }
        double rx = param(3) * SEC_TO_RAD, ry = param(4) * SEC_TO_RAD, rz = param(5) * SEC_TO_RAD;
        double m = 1.0 + param(6) * 1e-6;
        p.easting = m * (x - rz * y + ry * z) + param(0);
        p.northing = m * (rz * x + y - rx * z) + param(1);
        p.elevation = m * (-ry * x + rx * y + z) + param(2);
    }

    /**
     * Geocentric WGS84 coordinates to this datum.
     */
    public void removeShift(Coordinate p) {
        if (toWgs84.length < 7) {
            p.easting -= param(0);
            p.northing -= param(1);
            p.elevation -= param(2);
            return;
        }
        double rx = param(3) * SEC_TO_RAD, ry = param(4) * SEC_TO_RAD, rz = param(5) * SEC_TO_RAD;
        double m = 1.0 + param(6) * 1e-6;
        double x = (p.easting - param(0)) / m;
        double y = (p.northing - param(1)) / m;
        double z = (p.elevation - param(2)) / m;
        p.easting = x + rz * y - ry * z;
        p.northing = -rz * x + y + rx * z;
        p.elevation = ry * x - rx * y + z;
    }

    @Override
    public String toString() {
        return name;
    }
}
