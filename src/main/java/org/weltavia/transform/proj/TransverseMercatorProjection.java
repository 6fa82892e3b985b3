package org.weltavia.transform.proj;

import org.weltavia.transform.Coordinate;

/**
 * Transverse Mercator on the ellipsoid (proj4 tmerc series); UTM is this projection with the
 * zone's central meridian, scale 0.9996 and false easting 500 km.
 */
public class TransverseMercatorProjection extends Projection {

    private static final double FC1 = 1.0, FC2 = 0.5, FC3 = 1.0 / 6, FC4 = 1.0 / 12, FC5 = 0.05,
            FC6 = 1.0 / 30, FC7 = 1.0 / 42, FC8 = 1.0 / 56;

    private double esp;
    private double ml0;
    private double[] en;

    /**
     * Sets the parameters of a UTM zone (1..60), southern hemisphere with a false northing of
     * 10000 km.
     */
    public void setUtmZone(int zone, boolean south) {
        setProjectionLongitudeDegrees((zone - 1) * 6 - 180 + 3);
        setProjectionLatitudeDegrees(0);
        setScaleFactor(0.9996);
        setFalseEasting(500000);
        setFalseNorthing(south ? 10000000 : 0);
    }

    @Override
    public void initialize() {
        super.initialize();
        esp = es / (1.0 - es);
        en = enfn(es);
        ml0 = mlfn(projectionLatitude, Math.sin(projectionLatitude), Math.cos(projectionLatitude), en);
    }

    @Override
    protected void projectRadians(double lam, double phi, Coordinate dst) {
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double t = Math.abs(cosPhi) > 1e-10 ? sinPhi / cosPhi : 0.0;
        t *= t;
        double al = cosPhi * lam;
        double als = al * al;
        al /= Math.sqrt(1.0 - es * sinPhi * sinPhi);
        double n = esp * cosPhi * cosPhi;
        dst.easting = scaleFactor * al * (FC1 + FC3 * als * (1.0 - t + n + FC5 * als * (5.0 + t * (t - 18.0)
                + n * (14.0 - 58.0 * t) + FC7 * als * (61.0 + t * (t * (179.0 - t) - 479.0)))));
        dst.northing = scaleFactor * (mlfn(phi, sinPhi, cosPhi, en) - ml0 + sinPhi * al * lam * FC2 * (1.0
                + FC4 * als * (5.0 - t + n * (9.0 + 4.0 * n) + FC6 * als * (61.0 + t * (t - 58.0)
                + n * (270.0 - 330.0 * t) + FC8 * als * (1385.0 + t * (t * (543.0 - t) - 3111.0))))));
    }

    @Override
    protected void inverseProjectRadians(double x, double y, Coordinate dst) {
        double ph = invMlfn(ml0 + y / scaleFactor, es, en);
        if (Math.abs(ph) >= HALF_PI) {
            dst.northing = y < 0 ? -HALF_PI : HALF_PI;
            dst.easting = 0;
            return;
        }
        double sinPhi = Math.sin(ph);
        double cosPhi = Math.cos(ph);
        double t = Math.abs(cosPhi) > 1e-10 ? sinPhi / cosPhi : 0.0;
        double n = esp * cosPhi * cosPhi;
        double con = 1.0 - es * sinPhi * sinPhi;
        double d = x * Math.sqrt(con) / scaleFactor;
        con *= t;
        t *= t;
        double ds = d * d;
        dst.northing = ph - (con * ds / (1.0 - es)) * FC2 * (1.0 - ds * FC4 * (5.0 + t * (3.0 - 9.0 * n)
                + n * (1.0 - 4 * n) - ds * FC6 * (61.0 + t * (90.0 - 252.0 * n + 45.0 * t) + 46.0 * n
                - ds * FC8 * (1385.0 + t * (3633.0 + t * (4095.0 + 1574.0 * t))))));
        dst.easting = d * (FC1 - ds * FC3 * (1.0 + 2.0 * t + n - ds * FC5 * (5.0 + t * (28.0 + 24.0 * t + 8.0 * n)
                + 6.0 * n - ds * FC7 * (61.0 + t * (662.0 + t * (1320.0 + 720.0 * t)))))) / cosPhi;
    }

    /**
     * Coefficients of the meridian distance (proj4 enfn).
     */
    private static double[] enfn(double es) {
        final double c00 = 1.0, c02 = 0.25, c04 = 0.046875, c06 = 0.01953125, c08 = 0.01068115234375,
                c22 = 0.75, c44 = 0.46875, c46 = 0.01302083333333333333, c48 = 0.00712076822916666666,
                c66 = 0.36458333333333333333, c68 = 0.00569661458333333333, c88 = 0.3076171875;
        double[] en = new double[5];
        en[0] = c00 - es * (c02 + es * (c04 + es * (c06 + es * c08)));
        en[1] = es * (c22 - es * (c04 + es * (c06 + es * c08)));
        double t = es * es;
        en[2] = t * (c44 - es * (c46 + es * c48));
        t *= es;
        en[3] = t * (c66 - es * c68);
        en[4] = t * es * c88;
        return en;
    }

    /**
     * Meridian distance from the equator in units of a (proj4 mlfn).
     */
    private static double mlfn(double phi, double sinPhi, double cosPhi, double[] en) {
        cosPhi *= sinPhi;
        sinPhi *= sinPhi;
        return en[0] * phi - cosPhi * (en[1] + sinPhi * (en[2] + sinPhi * (en[3] + sinPhi * en[4])));
    }

    private static double invMlfn(double arg, double es, double[] en) {
        double k = 1.0 / (1.0 - es);
        double phi = arg;
        for (int i = 0; i < 10; i++) {
            double s = Math.sin(phi);
            double t = 1.0 - es * s * s;
            t = (mlfn(phi, s, Math.cos(phi), en) - arg) * (t * Math.sqrt(t)) * k;
            phi -= t;
            if (Math.abs(t) < 1e-11) {
                break;
            }
        }
        return phi;
    }
}
