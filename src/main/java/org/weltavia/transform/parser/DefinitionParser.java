package org.weltavia.transform.parser;

import org.weltavia.transform.CoordinateReferenceSystem;
import org.weltavia.transform.Registry;
import org.weltavia.transform.UnknownCrsException;
import org.weltavia.transform.datum.Datum;
import org.weltavia.transform.datum.Ellipsoid;
import org.weltavia.transform.proj.Projection;
import org.weltavia.transform.proj.TransverseMercatorProjection;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a {@link CoordinateReferenceSystem} from proj4 parameters ("+proj=utm", "+zone=33",
 * "+south", "+ellps=GRS80", "+datum=NAD83", "+towgs84=...", "+a=", "+b=", "+rf=", "+lat_0=",
 * "+lon_0=", "+lat_1=", "+lat_2=", "+lat_ts=", "+k=", "+x_0=", "+y_0=", "+units=",
 * "+to_meter=", "+nadgrids=@null"; others are ignored).
 */
public class DefinitionParser {

    private final Registry registry;

    public DefinitionParser(Registry registry) {
        this.registry = registry;
    }

    public CoordinateReferenceSystem parse(String name, String[] args) {
        Map<String, String> params = new HashMap<>();
        for (String arg : args) {
            String a = arg.trim();
            if (a.length() == 0) {
                continue;
            }
            if (a.startsWith("+")) {
                a = a.substring(1);
            }
            int eq = a.indexOf('=');
            if (eq < 0) {
                params.put(a.toLowerCase(), null);
            } else {
                params.put(a.substring(0, eq).toLowerCase(), a.substring(eq + 1));
            }
        }

        String projName = params.get("proj");
        Projection projection = registry.getProjection(projName);
        if (projection == null) {
            throw new UnknownCrsException("Unknown projection '" + projName + "' in " + name);
        }

        Ellipsoid ellipsoid = null;
        Datum datum = null;
        if (params.containsKey("datum")) {
            datum = registry.getDatum(params.get("datum"));
            if (datum == null) {
                throw new UnknownCrsException("Unknown datum '" + params.get("datum") + "' in " + name);
            }
            ellipsoid = datum.getEllipsoid();
        }
        if (params.containsKey("ellps")) {
            ellipsoid = registry.getEllipsoid(params.get("ellps"));
            if (ellipsoid == null) {
                throw new UnknownCrsException("Unknown ellipsoid '" + params.get("ellps") + "' in " + name);
            }
        }
        if (params.containsKey("a")) {
            double a = Double.parseDouble(params.get("a"));
            if (params.containsKey("b")) {
                ellipsoid = Ellipsoid.fromAxes("a=" + a, a, Double.parseDouble(params.get("b")));
            } else if (params.containsKey("rf")) {
                ellipsoid = Ellipsoid.fromFlattening("a=" + a, a, Double.parseDouble(params.get("rf")));
            } else {
                ellipsoid = new Ellipsoid("a=" + a, a, 0);
            }
        }
        if (ellipsoid == null) {
            ellipsoid = Ellipsoid.WGS84;
        }

        if (params.containsKey("towgs84")) {
            String[] parts = params.get("towgs84").split(",");
            double[] shift = new double[parts.length == 7 ? 7 : 3];
            for (int i = 0; i < shift.length && i < parts.length; i++) {
                shift[i] = Double.parseDouble(parts[i].trim());
            }
            datum = new Datum(name, ellipsoid, shift);
        } else if ("@null".equals(params.get("nadgrids"))) {
            // The null grid keeps latitude and longitude as they are, as WGS84 values.
            datum = Datum.WGS84;
        } else if (datum == null || !datum.getEllipsoid().isEqual(ellipsoid)) {
            datum = ellipsoid.isEqual(Ellipsoid.WGS84) ? Datum.WGS84 : new Datum(name, ellipsoid, null);
        }

        projection.setEllipsoid(ellipsoid);
        if ("utm".equalsIgnoreCase(projName)) {
            String zone = params.get("zone");
            if (zone == null) {
                throw new UnknownCrsException("UTM without zone in " + name);
            }
            ((TransverseMercatorProjection) projection).setUtmZone(Integer.parseInt(zone), params.containsKey("south"));
        }
        if (params.containsKey("lat_0")) {
            projection.setProjectionLatitudeDegrees(Double.parseDouble(params.get("lat_0")));
        }
        if (params.containsKey("lon_0")) {
            projection.setProjectionLongitudeDegrees(Double.parseDouble(params.get("lon_0")));
        }
        if (params.containsKey("lat_1")) {
            projection.setProjectionLatitude1Degrees(Double.parseDouble(params.get("lat_1")));
        }
        if (params.containsKey("lat_2")) {
            projection.setProjectionLatitude2Degrees(Double.parseDouble(params.get("lat_2")));
        }
        if (params.containsKey("lat_ts")) {
            projection.setTrueScaleLatitudeDegrees(Double.parseDouble(params.get("lat_ts")));
        }
        String k = params.containsKey("k_0") ? params.get("k_0") : params.get("k");
        if (k != null) {
            projection.setScaleFactor(Double.parseDouble(k));
        }
        if (params.containsKey("x_0")) {
            projection.setFalseEasting(Double.parseDouble(params.get("x_0")));
        }
        if (params.containsKey("y_0")) {
            projection.setFalseNorthing(Double.parseDouble(params.get("y_0")));
        }
        if (params.containsKey("to_meter")) {
            projection.setToMetres(Double.parseDouble(params.get("to_meter")));
        } else if ("us-ft".equals(params.get("units"))) {
            projection.setToMetres(1200.0 / 3937.0);
        } else if ("ft".equals(params.get("units"))) {
            projection.setToMetres(0.3048);
        }
        projection.initialize();

        return new CoordinateReferenceSystem(name, args, datum, projection);
    }
}
