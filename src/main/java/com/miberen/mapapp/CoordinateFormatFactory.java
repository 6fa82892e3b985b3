/*
 * Turns a stored coordinate-format key and a reference-system string into an object that renders a
 * latitude/longitude as text. UTM, MGRS and NZTM keys are matched first and ignore the reference
 * system. The three degree formats are chosen only when the parsed EPSG code is a lat/lon
 * projection. Any other combination falls back to ProjectedFormat. The degree and projected
 * formats share BaseCoordinateFormat. Its projectLatLon stores the converted pair in fields that
 * the subclass reads straight after.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.MgrsConverter;
import com.miberen.mapapp.util.UnitFormatter;
import com.miberen.mapapp.util.UtmConverter;

import java.text.DecimalFormat;

/**
 * Picks a CoordinateFormat from the stored format and reference system preference values.
 */
public final class CoordinateFormatFactory {
    public static final CoordinateFormatFactory instance = new CoordinateFormatFactory();

    private CoordinateFormatFactory() {
    }

    /**
     * Reads the default shared preferences. formatFromPrefs takes a given preferences object
     * instead, and both use the same keys and fallbacks.
     */
    public static CoordinateFormat formatFromPreferences(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String defPositionFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon");
        String defRefSys = prefs.getString("pref_def_coord_ref", "epsg:4326");
        return instance.createFormat(ctx, defPositionFormat, defRefSys);
    }

    public final CoordinateFormat formatFromPrefs(Context ctx, SharedPreferences prefs) {
        String defPositionFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon");
        String defRefSys = prefs.getString("pref_def_coord_ref", "epsg:4326");
        return createFormat(ctx, defPositionFormat, defRefSys);
    }

    public final CoordinateFormat createFormat(Context ctx, String prefValFormat, String prefRefSystem) {
        if ("pref_def_coords_utm".equals(prefValFormat)) {
            return new UtmFormat();
        }
        if ("pref_def_coords_mgrs".equals(prefValFormat)) {
            return new MgrsFormat();
        }
        if ("pref_def_coords_nztm".equals(prefValFormat)) {
            return new NztmFormat(ctx);
        }
        // Example: the key "pref_def_coords_latlon.dm" with a code the registry does not report as
        // lat/lon skips every degree format and yields a ProjectedFormat. So does an unknown key
        // with any code.
        EpsgProjections prj = EpsgProjections.getInstance();
        int epsgCode = AppUtils.INSTANCE.parseEpsgCode(prefRefSystem);
        if (prj.isLatLonProjection(epsgCode)) {
            if ("pref_def_coords_latlon".equals(prefValFormat)) {
                return new DecimalDegreesFormat(ctx, prefRefSystem);
            }
            if ("pref_def_coords_latlon.dm".equals(prefValFormat)) {
                return new DegreesMinutesFormat(ctx, prefRefSystem);
            }
            if ("pref_def_coords_latlon.dms".equals(prefValFormat)) {
                return new DegreesMinutesSecondsFormat(ctx, prefRefSystem);
            }
        }
        return new ProjectedFormat(ctx, prefRefSystem);
    }

    public static final class ProjectedFormat extends BaseCoordinateFormat {
        private final DecimalFormat format;

        public ProjectedFormat(Context ctx, String prefRefSystem) {
            this(ctx, AppUtils.INSTANCE.parseEpsgCode(prefRefSystem));
        }

        public ProjectedFormat(Context ctx, int srid) {
            super(ctx, srid);
            this.format = new DecimalFormat("##0.##");
            EpsgProjections proj = getProjection();
            // The projection is null when the srid is -1 or 4326, so the label from the base
            // constructor is kept in that case. It is also kept when epsgLabel returns null.
            String label = proj != null ? proj.epsgLabel(ctx, getSrid()) : null;
            if (label != null) {
                setLabel(label);
            }
        }

        @Override
        public String formatCoords(double lat, double lon, String sep) {
            try {
                // The x value (projLon) is printed before the y value (projLat). Each is shown
                // with at most two decimals, so 1234.5678 becomes "1234.57". Any failure comes
                // back as the exception's message text rather than being thrown.
                projectLatLon(lat, lon);
                StringBuilder sb = new StringBuilder();
                sb.append(this.format.format(getProjLon())).append(sep).append(this.format.format(getProjLat()));
                return sb.toString();
            } catch (Exception e) {
                return e.getLocalizedMessage();
            }
        }

        @Override
        public String getName(Context ctx) {
            return getLabel();
        }
    }

    private static final class NztmFormat extends CoordinateFormatter {
        public static final ConstructorMarker INSTANCE = new ConstructorMarker();
        private static final BBox mainBounds = new BBox(-8.0d, 180.0d, -53.0d, 165.0d);
        private static final BBox wrapBounds = new BBox(-8.0d, -156.0d, -53.0d, -180.0d);
        private final DecimalFormat metricFormat;
        private final EpsgProjections projections;
        /**
         * A two-slot output buffer overwritten on every formatCoords call. Its values are copied
         * into the string before the method returns.
         */
        private final double[] reuse;

        public static final class ConstructorMarker {
            private ConstructorMarker() {
            }
        }

        public NztmFormat(Context ctx) {
            super();
            this.projections = MapAppSpecificsHolder.getInstance(ctx).getInfoProvider(ctx);
            this.metricFormat = new DecimalFormat("##0.##");
            this.reuse = new double[2];
        }

        /**
         * A point inside either of the two fixed boxes counts as in range. Anything else gets the
         * out-of-bounds text.
         */
        private final boolean isInBounds(double lat, double lon) {
            if (mainBounds.contains(lat, lon)) {
                return true;
            }
            return wrapBounds.contains(lat, lon);
        }

        @Override
        public String formatCoords(double lat, double lon, String sep) {
            if (isInBounds(lat, lon)) {
                // Longitude is passed before latitude. The result lands in reuse as x then y,
                // which are printed in that order.
                this.projections.transformPoint(2193, lon, lat, this.reuse, false, true);
                StringBuilder sb = new StringBuilder();
                sb.append(this.metricFormat.format(this.reuse[0])).append(sep).append(this.metricFormat.format(this.reuse[1]));
                return sb.toString();
            }
            return "NZTM: Out of bounds";
        }

        @Override
        public String getName(Context ctx) {
            return "NZTM2000";
        }
    }

    public static final class MgrsFormat extends CoordinateFormatter {
        private final MgrsConverter mgrsConversion = new MgrsConverter();

        @Override
        public String formatCoords(double lat, double lon, String sep) {
            try {
                // The separator is not used, because the converter builds the whole text itself.
                // An IllegalArgumentException becomes a fixed out-of-range message, and any other
                // exception becomes its message text.
                return this.mgrsConversion.formatCoordinate(lat, lon);
            } catch (IllegalArgumentException e) {
                return "MGRS: Out of range";
            } catch (Exception e2) {
                return e2.getLocalizedMessage();
            }
        }

        @Override
        public String getName(Context ctx) {
            return "MGRS";
        }
    }

    public static final class UtmFormat extends CoordinateFormatter {
        private final UtmConverter utmConversion = new UtmConverter();

        @Override
        public String formatCoords(double lat, double lon, String sep) {
            try {
                // As in MgrsFormat: the separator is not used, an IllegalArgumentException becomes
                // a fixed message, and other failures return their message text.
                return this.utmConversion.formatCoordinate(lat, lon);
            } catch (IllegalArgumentException e) {
                return "UTM: Out of bounds";
            } catch (Exception e2) {
                return e2.getLocalizedMessage();
            }
        }

        @Override
        public String getName(Context ctx) {
            return "UTM";
        }
    }

    public static final class DegreesMinutesSecondsFormat extends BaseCoordinateFormat {
        public DegreesMinutesSecondsFormat(Context ctx, String prefRefSystem) {
            super(ctx, prefRefSystem);
        }

        @Override
        public String formatCoords(double lat, double lon, String sep) {
            // projectLatLon must run first, because getProjLat and getProjLon return whatever the
            // last projection stored.
            projectLatLon(lat, lon);
            return UnitFormatter.INSTANCE.formatLatLonDms(getProjLat(), getProjLon(), sep);
        }
    }

    public static final class DegreesMinutesFormat extends BaseCoordinateFormat {
        public DegreesMinutesFormat(Context ctx, String prefRefSystem) {
            super(ctx, prefRefSystem);
        }

        @Override
        public String formatCoords(double lat, double lon, String sep) {
            projectLatLon(lat, lon);
            return UnitFormatter.INSTANCE.formatLatLon(getProjLat(), getProjLon(), sep);
        }
    }

    public static final class DecimalDegreesFormat extends BaseCoordinateFormat {
        public DecimalDegreesFormat(Context ctx, String prefRefSystem) {
            super(ctx, prefRefSystem);
        }

        @Override
        public String formatCoords(double lat, double lon, String sep) {
            // Unlike the other degree formats, this one passes the application context to the
            // formatter.
            projectLatLon(lat, lon);
            return UnitFormatter.INSTANCE.formatPosition(getAppContext(), getProjLat(), getProjLon(), sep);
        }
    }

    /**
     * Holds one reference system and projects incoming WGS84 positions into it. The results are
     * kept in projLat and projLon for the subclass to format. Those two fields are shared between
     * calls, so a projection and the reads that follow it belong together.
     */
    public static abstract class BaseCoordinateFormat extends CoordinateFormatter {
        private final Context appContext;
        private double[] scratch;
        private final int srid;
        private String label;
        private EpsgProjections projection;
        private final boolean useProjection;
        private double projLat;
        private double projLon;

        protected BaseCoordinateFormat(Context ctx, String prefRefSystem) {
            this(ctx, AppUtils.INSTANCE.parseEpsgCode(prefRefSystem));
        }

        public BaseCoordinateFormat(Context ctx, int srid) {
            super();
            String label;
            this.srid = srid;
            // The codes -1 and 4326 skip the projection lookup completely. For them the projection
            // stays null and the label is "WGS84".
            this.useProjection = (this.srid == -1 || this.srid == 4326) ? false : true;
            this.scratch = new double[2];
            this.appContext = ctx.getApplicationContext();
            if (this.useProjection) {
                this.projection = MapAppSpecificsHolder.getInstance(ctx).getInfoProvider(ctx);
                this.scratch = new double[2];
                // The label joins units, datum and code. With units "U", datum "D" and code "C" it
                // reads "U/D (C)". With only the code present it is just "C", without parentheses.
                StringBuilder sb = new StringBuilder();
                String units = this.projection.getUnits(this.srid);
                if (units != null) {
                    sb.append(units);
                }
                String datumName = this.projection.getDatumName(this.srid);
                if (datumName != null) {
                    if (sb.length() > 0) {
                        sb.append("/");
                    }
                    sb.append(datumName);
                }
                String epsgCode = this.projection.epsgCode(this.srid);
                if (epsgCode != null) {
                    boolean flag = false;
                    if (sb.length() > 0) {
                        sb.append(" (");
                        flag = true;
                    }
                    sb.append(epsgCode);
                    if (flag) {
                        sb.append(")");
                    }
                }
                label = sb.toString();
            } else {
                label = "WGS84";
            }
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }

        public final void setLabel(String str) {
            this.label = str;
        }

        @Override
        public String getName(Context ctx) {
            return this.label;
        }

        public final EpsgProjections getProjection() {
            return this.projection;
        }

        protected final double getProjLat() {
            return this.projLat;
        }

        protected final double getProjLon() {
            return this.projLon;
        }

        public final Context getAppContext() {
            return this.appContext;
        }

        public final int getSrid() {
            return this.srid;
        }

        protected final void projectLatLon(double lat, double lon) {
            // Both inputs are normalized first. When a projection is used, longitude goes in
            // before latitude, and scratch[0] and scratch[1] come back as x and y.
            double x = GeoUtils.normalizeLatitude(lat);
            double y = GeoUtils.normalizeLongitude(lon);
            if (this.useProjection) {
                this.projection.transform(this.srid, y, x, this.scratch);
                this.projLon = this.scratch[0];
                this.projLat = this.scratch[1];
                return;
            }
            // Without a projection, the normalized degrees are stored unchanged.
            this.projLat = x;
            this.projLon = y;
        }
    }
}
