package org.weltavia.transform.proj;

import org.weltavia.transform.Coordinate;

/**
 * Lambert conformal conic with one or two standard parallels (proj4 lcc), on the ellipsoid or
 * the sphere.
 */
public class LambertConformalConicProjection extends Projection {

    private double n;
    private double c;
    private double rho0;

    @Override
    public void initialize() {
        super.initialize();
        double phi1 = projectionLatitude1;
        double phi2 = hasLatitude2 ? projectionLatitude2 : phi1;
        double sinPhi = Math.sin(phi1);
        double cosPhi = Math.cos(phi1);
        n = sinPhi;
        boolean secant = Math.abs(phi1 - phi2) >= EPS10;
        if (es != 0) {
            double m1 = msfn(sinPhi, cosPhi, es);
            double ml1 = tsfn(phi1, sinPhi, e);
            if (secant) {
                sinPhi = Math.sin(phi2);
                n = Math.log(m1 / msfn(sinPhi, Math.cos(phi2), es));
                n /= Math.log(ml1 / tsfn(phi2, sinPhi, e));
            }
            c = m1 * Math.pow(ml1, -n) / n;
            rho0 = Math.abs(Math.abs(projectionLatitude) - HALF_PI) < EPS10 ? 0
                    : c * Math.pow(tsfn(projectionLatitude, Math.sin(projectionLatitude), e), n);
        } else {
            if (secant) {
                n = Math.log(cosPhi / Math.cos(phi2))
                        / Math.log(Math.tan(Math.PI / 4 + 0.5 * phi2) / Math.tan(Math.PI / 4 + 0.5 * phi1));
            }
            c = cosPhi * Math.pow(Math.tan(Math.PI / 4 + 0.5 * phi1), n) / n;
            rho0 = Math.abs(Math.abs(projectionLatitude) - HALF_PI) < EPS10 ? 0
                    : c * Math.pow(Math.tan(Math.PI / 4 + 0.5 * projectionLatitude), -n);
        }
    }

    @Override
    protected void projectRadians(double lam, double phi, Coordinate dst) {
        double rho;
        if (Math.abs(Math.abs(phi) - HALF_PI) < EPS10) {
            rho = 0;
        } else if (es != 0) {
            rho = c * Math.pow(tsfn(phi, Math.sin(phi), e), n);
        } else {
            rho = c * Math.pow(Math.tan(Math.PI / 4 + 0.5 * phi), -n);
        }
        lam *= n;
        dst.easting = scaleFactor * rho * Math.sin(lam);
        dst.northing = scaleFactor * (rho0 - rho * Math.cos(lam));
    }

    @Override
    protected void inverseProjectRadians(double x, double y, Coordinate dst) {
        x /= scaleFactor;
        y = rho0 - y / scaleFactor;
        double rho = Math.hypot(x, y);
        if (rho == 0) {
            dst.easting = 0;
            dst.northing = n > 0 ? HALF_PI : -HALF_PI;
            return;
        }
        if (n < 0) {
            rho = -rho;
            x = -x;
            y = -y;
        }
        if (es != 0) {
            dst.northing = phi2(Math.pow(rho / c, 1.0 / n), e);
        } else {
            dst.northing = 2.0 * Math.atan(Math.pow(c / rho, 1.0 / n)) - HALF_PI;
        }
        dst.easting = Math.atan2(x, y) / n;
    }
}
