package org.weltavia.transform;

import org.weltavia.transform.datum.Datum;
import org.weltavia.transform.datum.Ellipsoid;
import org.weltavia.transform.proj.LambertConformalConicProjection;
import org.weltavia.transform.proj.LongLatProjection;
import org.weltavia.transform.proj.MercatorProjection;
import org.weltavia.transform.proj.Projection;
import org.weltavia.transform.proj.TransverseMercatorProjection;

/**
 * The ellipsoids, datums and projections known by their proj4 names.
 */
public class Registry {

    private static final Ellipsoid[] ELLIPSOIDS = {
            Ellipsoid.WGS84, Ellipsoid.GRS80, Ellipsoid.AIRY, Ellipsoid.CLARKE_1866
    };

    private static final Datum[] DATUMS = {
            Datum.WGS84, Datum.NAD83, Datum.NAD27, Datum.OSGB36
    };

    public Ellipsoid getEllipsoid(String name) {
        for (Ellipsoid e : ELLIPSOIDS) {
            if (e.getName().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    public Datum getDatum(String name) {
        for (Datum d : DATUMS) {
            if (d.getName().equalsIgnoreCase(name)) {
                return d;
            }
        }
        return null;
    }

    /**
     * A new projection for the proj4 name, or null for an unknown one. "utm" is a transverse
     * Mercator whose parameters the parser sets from the zone.
     */
    public Projection getProjection(String name) {
        if ("longlat".equalsIgnoreCase(name) || "latlong".equalsIgnoreCase(name)
                || "latlon".equalsIgnoreCase(name) || "lonlat".equalsIgnoreCase(name)) {
            return new LongLatProjection();
        }
        if ("tmerc".equalsIgnoreCase(name) || "utm".equalsIgnoreCase(name)) {
            return new TransverseMercatorProjection();
        }
        if ("merc".equalsIgnoreCase(name)) {
            return new MercatorProjection();
        }
        if ("lcc".equalsIgnoreCase(name)) {
            return new LambertConformalConicProjection();
        }
        return null;
    }
}
