package org.weltavia.transform.proj;

import org.weltavia.transform.Coordinate;
import org.weltavia.transform.datum.Ellipsoid;

/**
 * A map projection after proj4: geographic coordinates in degrees (easting = longitude,
 * northing = latitude) to projected ones in the system's units and back. Subclasses work in
 * radians relative to the central meridian and in units of the equatorial radius.
 */
public abstract class Projection {

    protected static final double HALF_PI = Math.PI / 2;
    protected static final double EPS10 = 1e-10;

    protected Ellipsoid ellipsoid = Ellipsoid.WGS84;
    protected double a;
    protected double es;
    protected double e;

    protected double projectionLatitude;
    protected double projectionLongitude;
    protected double projectionLatitude1;
    protected double projectionLatitude2;
    protected boolean hasLatitude2;
    protected double trueScaleLatitude;
    protected double scaleFactor = 1.0;
    protected double falseEasting;
    protected double falseNorthing;
    /**
     * Metres per unit of the projected coordinates.
     */
    protected double toMetres = 1.0;

    public void setEllipsoid(Ellipsoid ellipsoid) {
        this.ellipsoid = ellipsoid;
    }

    public Ellipsoid getEllipsoid() {
        return ellipsoid;
    }

    public void setProjectionLatitudeDegrees(double deg) {
        projectionLatitude = Math.toRadians(deg);
    }

    public void setProjectionLongitudeDegrees(double deg) {
        projectionLongitude = Math.toRadians(deg);
    }

    public void setProjectionLatitude1Degrees(double deg) {
        projectionLatitude1 = Math.toRadians(deg);
    }

    public void setProjectionLatitude2Degrees(double deg) {
        projectionLatitude2 = Math.toRadians(deg);
        hasLatitude2 = true;
    }

    public void setTrueScaleLatitudeDegrees(double deg) {
        trueScaleLatitude = Math.toRadians(deg);
    }

    public void setScaleFactor(double k) {
        scaleFactor = k;
    }

    public void setFalseEasting(double metres) {
        falseEasting = metres;
    }

    public void setFalseNorthing(double metres) {
        falseNorthing = metres;
    }

    public void setToMetres(double toMetres) {
        this.toMetres = toMetres;
    }

    /**
     * Derives the working values once all parameters are set.
     */
    public void initialize() {
        a = ellipsoid.getA();
        es = ellipsoid.getEccentricitySquared();
        e = Math.sqrt(es);
    }

    public Coordinate project(Coordinate src, Coordinate dst) {
        double lam = normalizeLongitude(Math.toRadians(src.easting) - projectionLongitude);
        double phi = Math.toRadians(src.northing);
        projectRadians(lam, phi, dst);
        dst.easting = (a * dst.easting + falseEasting) / toMetres;
        dst.northing = (a * dst.northing + falseNorthing) / toMetres;
        return dst;
    }

    public Coordinate inverseProject(Coordinate src, Coordinate dst) {
        double x = (src.easting * toMetres - falseEasting) / a;
        double y = (src.northing * toMetres - falseNorthing) / a;
        inverseProjectRadians(x, y, dst);
        dst.easting = Math.toDegrees(normalizeLongitude(dst.easting + projectionLongitude));
        dst.northing = Math.toDegrees(dst.northing);
        return dst;
    }

    /**
     * lam, phi in radians (lam relative to the central meridian) to x, y in units of a.
     */
    protected abstract void projectRadians(double lam, double phi, Coordinate dst);

    /**
     * x, y in units of a to lam (relative to the central meridian) and phi in radians.
     */
    protected abstract void inverseProjectRadians(double x, double y, Coordinate dst);

    protected static double normalizeLongitude(double lam) {
        while (lam > Math.PI) {
            lam -= 2 * Math.PI;
        }
        while (lam < -Math.PI) {
            lam += 2 * Math.PI;
        }
        return lam;
    }

    /**
     * Scale factor of a parallel (proj4 msfn).
     */
    protected static double msfn(double sinPhi, double cosPhi, double es) {
        return cosPhi / Math.sqrt(1.0 - es * sinPhi * sinPhi);
    }

    /**
     * Isometric-latitude helper (proj4 tsfn).
     */
    protected static double tsfn(double phi, double sinPhi, double e) {
        sinPhi *= e;
        return Math.tan(0.5 * (HALF_PI - phi)) / Math.pow((1.0 - sinPhi) / (1.0 + sinPhi), 0.5 * e);
    }

    /**
     * Latitude from tsfn's value (proj4 phi2).
     */
    protected static double phi2(double ts, double e) {
        double eccnth = 0.5 * e;
        double phi = HALF_PI - 2.0 * Math.atan(ts);
        for (int i = 0; i < 15; i++) {
            double con = e * Math.sin(phi);
            double dphi = HALF_PI - 2.0 * Math.atan(ts * Math.pow((1.0 - con) / (1.0 + con), eccnth)) - phi;
            phi += dphi;
            if (Math.abs(dphi) <= 1e-10) {
                break;
            }
        }
        return phi;
    }
}
