package org.weltavia.transform.datum;

/**
 * A reference ellipsoid given by its equatorial radius and eccentricity.
 */
public class Ellipsoid {

    public static final Ellipsoid WGS84 = fromFlattening("WGS84", 6378137.0, 298.257223563);
    public static final Ellipsoid GRS80 = fromFlattening("GRS80", 6378137.0, 298.257222101);
    public static final Ellipsoid AIRY = fromAxes("airy", 6377563.396, 6356256.910);
    public static final Ellipsoid CLARKE_1866 = fromAxes("clrk66", 6378206.4, 6356583.8);

    /**
     * Eccentricities closer than this are taken as equal (WGS84 and GRS80 differ by 3e-11).
     */
    private static final double ES_TOLERANCE = 5e-11;

    private final String name;
    private final double a;
    private final double es;

    public Ellipsoid(String name, double a, double es) {
        this.name = name;
        this.a = a;
        this.es = es;
    }

    public static Ellipsoid fromAxes(String name, double a, double b) {
        return new Ellipsoid(name, a, 1.0 - (b * b) / (a * a));
    }

    public static Ellipsoid fromFlattening(String name, double a, double rf) {
        double f = 1.0 / rf;
        return new Ellipsoid(name, a, f * (2.0 - f));
    }

    public String getName() {
        return name;
    }

    public double getA() {
        return a;
    }

    /**
     * The square of the eccentricity; 0 for a sphere.
     */
    public double getEccentricitySquared() {
        return es;
    }

    public boolean isEqual(Ellipsoid other) {
        return other != null && a == other.a && Math.abs(es - other.es) <= ES_TOLERANCE;
    }
}
