package com.miberen.mapapp.util;

import android.location.Location;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Locatable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Geographic helpers: distances and path lengths on the WGS84 ellipsoid, normalisation, zoom
 * levels fitting a box, segment tests against a box and coordinate texts for files and URLs.
 * The static members are thread safe; an instance holds scratch values for the segment tests
 * and belongs to one thread.
 */
public final class GeoUtils {

    private static final double EARTH_RADIUS = 6371008.8d;

    private static final ThreadLocal<DecimalFormat> COORD_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("0.0#####", DecimalFormatSymbols.getInstance(Locale.US));
        }
    };

    private static final ThreadLocal<DecimalFormat> VALUE_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        }
    };

    /**
     * Scratch box of the tested segment.
     */
    private final BBox segmentBox = new BBox();

    // ---------------------------------------------------------------- distances and lengths

    /**
     * Ellipsoidal distance in meters (Location.distanceBetween).
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        return distanceMeters(lat1, lon1, lat2, lon2);
    }

    public static double distance(Locatable p1, Locatable p2) {
        return distanceMeters(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
    }

    /**
     * Sum of the distances between consecutive points in meters; null or fewer than two points
     * give 0.
     */
    public static double pathLength(List<? extends Locatable> points) {
        return routeLengthFrom(points, 0);
    }

    public static double pathLength(Locatable[] points) {
        double len = 0d;
        if (points == null) {
            return len;
        }
        for (int i = 1; i < points.length; i++) {
            len += distance(points[i - 1], points[i]);
        }
        return len;
    }

    public static double length(List<? extends Locatable> points) {
        return pathLength(points);
    }

    public static double routeLength(List<? extends Locatable> points) {
        return pathLength(points);
    }

    /**
     * Length of the path from the point at startIndex to the last point, in meters.
     */
    public static double routeLengthFrom(List<? extends Locatable> points, int startIndex) {
        double len = 0d;
        if (points == null) {
            return len;
        }
        for (int i = Math.max(startIndex, 0) + 1, n = points.size(); i < n; i++) {
            len += distance(points.get(i - 1), points.get(i));
        }
        return len;
    }

    /**
     * Puts into out the point that lies distance meters along the polyline from its first point;
     * lineLength is the polyline's length in meters. A distance beyond the line gives its last
     * point. out may be one of the polyline's points.
     */
    public static void pointAtDistance(List<? extends Locatable> polyline, double lineLength, double distance, AGeoPoint out) {
        int n = polyline.size();
        if (distance >= lineLength) {
            Locatable last = polyline.get(n - 1);
            out.setLatLon(last.getLatitude(), last.getLongitude());
            return;
        }
        double walked = 0d;
        for (int i = 1; i < n; i++) {
            Locatable a = polyline.get(i - 1);
            Locatable b = polyline.get(i);
            double seg = distance(a, b);
            if (walked + seg >= distance && seg > 0) {
                double f = (distance - walked) / seg;
                double lat = a.getLatitude() + f * (b.getLatitude() - a.getLatitude());
                double lon = a.getLongitude() + f * (b.getLongitude() - a.getLongitude());
                out.setLatLon(lat, lon);
                return;
            }
            walked += seg;
        }
        Locatable last = polyline.get(n - 1);
        out.setLatLon(last.getLatitude(), last.getLongitude());
    }

    /**
     * Intersection of the line through a1 and a2 with the line through b1 and b2, in the plane of
     * longitude and latitude. Unless infinite is set, the hit must lie on both segments. The hit
     * goes into result, which may be one of the inputs.
     */
    public static boolean intersect(Locatable a1, Locatable a2, Locatable b1, Locatable b2, boolean infinite, AGeoPoint result) {
        double x1 = a1.getLongitude(), y1 = a1.getLatitude();
        double x2 = a2.getLongitude(), y2 = a2.getLatitude();
        double x3 = b1.getLongitude(), y3 = b1.getLatitude();
        double x4 = b2.getLongitude(), y4 = b2.getLatitude();

        double denom = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (denom == 0d) {
            return false;
        }
        double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / denom;
        double u = ((x1 - x3) * (y1 - y2) - (y1 - y3) * (x1 - x2)) / denom;
        if (!infinite && (t < 0d || t > 1d || u < 0d || u > 1d)) {
            return false;
        }
        result.setLatLon(y1 + t * (y2 - y1), x1 + t * (x2 - x1));
        return true;
    }

    // ---------------------------------------------------------------- normalisation

    /**
     * Clamps to [-90, 90].
     */
    public static double normalizeLatitude(double lat) {
        return Math.max(-90d, Math.min(90d, lat));
    }

    /**
     * Wraps into [-180, 180].
     */
    public static double normalizeLongitude(double lon) {
        if (lon >= -180d && lon <= 180d) {
            return lon;
        }
        double l = (lon + 180d) % 360d;
        if (l < 0) {
            l += 360d;
        }
        return l - 180d;
    }

    /**
     * True when the shorter way between the two points crosses the antimeridian.
     */
    public static boolean isAntimeridianCrossing(Locatable p1, Locatable p2) {
        return Math.abs(p1.getLongitude() - p2.getLongitude()) > 180d;
    }

    /**
     * Wraps into [0, 360).
     */
    public static float normalizeCourse(float course) {
        float c = course % 360f;
        return c < 0 ? c + 360f : c;
    }

    public static float normalizeDegrees(float degrees) {
        return normalizeCourse(degrees);
    }

    public static int normalizeDegrees(int degrees) {
        int d = degrees % 360;
        return d < 0 ? d + 360 : d;
    }

    // ---------------------------------------------------------------- zoom levels

    public static int zoomForBox(BBox box, int width, int height) {
        return zoomForBox(box, width, height, 1f, 21, 256);
    }

    /**
     * The highest zoom level, at most maxZoom and at least 0, at which the box fits into
     * width x height pixels on a Web Mercator map of tileSize tiles drawn at the given scale.
     */
    public static int zoomForBox(BBox box, int width, int height, float scale, int maxZoom, int tileSize) {
        double lonSpan = box.getLonSpan();
        double ySpan = Math.abs(mercatorY(box.getNorth()) - mercatorY(box.getSouth()));
        for (int z = maxZoom; z > 0; z--) {
            double worldPx = tileSize * scale * Math.pow(2, z);
            if (lonSpan / 360d * worldPx <= width && ySpan * worldPx <= height) {
                return z;
            }
        }
        return 0;
    }

    /**
     * Web Mercator y of the latitude as a fraction of the world height.
     */
    private static double mercatorY(double lat) {
        double l = Math.max(-85.05112878d, Math.min(85.05112878d, lat));
        double sin = Math.sin(Math.toRadians(l));
        return 0.5d - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    // ---------------------------------------------------------------- texts

    /**
     * Degrees with up to six decimals and a dot, as GPX, KML and URLs want them.
     */
    public static String formatCoordinate(double degrees) {
        return COORD_FORMAT.get().format(degrees);
    }

    public static String formatDegrees(double degrees) {
        return formatCoordinate(degrees);
    }

    /**
     * Grid label: the degrees with as many decimals as they have (up to six) and a degree sign.
     */
    public static String formatCoord(double degrees) {
        DecimalFormat f = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
        return f.format(degrees) + "\u00b0";
    }

    /**
     * Degrees rounded to six decimals as a GeoJSON number.
     */
    public static double toJsonCoordinate(double degrees) {
        return Math.round(degrees * 1e6d) / 1e6d;
    }

    /**
     * Plain number with a dot and up to six decimals (WMS bounding boxes).
     */
    public static String formatValue(double value) {
        DecimalFormat f = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
        return f.format(value);
    }

    public static String formatAltitude(double meters) {
        return VALUE_FORMAT.get().format(meters);
    }

    public static String formatSpeed(float metersPerSecond) {
        return VALUE_FORMAT.get().format(metersPerSecond);
    }

    // ---------------------------------------------------------------- segment tests

    /**
     * True when the segment from p1 to p2 may cross the box: its bounding box overlaps the box and
     * the box's corners do not all lie on one side of the segment's line (lon/lat plane).
     */
    public boolean segmentIntersectsBBox(Locatable p1, Locatable p2, BBox box) {
        double x1 = p1.getLongitude(), y1 = p1.getLatitude();
        double x2 = p2.getLongitude(), y2 = p2.getLatitude();
        segmentBox.set(Math.max(y1, y2), Math.max(x1, x2), Math.min(y1, y2), Math.min(x1, x2));
        if (segmentBox.getWest() > box.getEast() || segmentBox.getEast() < box.getWest()
                || segmentBox.getSouth() > box.getNorth() || segmentBox.getNorth() < box.getSouth()) {
            return false;
        }
        double dx = x2 - x1;
        double dy = y2 - y1;
        double c1 = dx * (box.getNorth() - y1) - dy * (box.getWest() - x1);
        double c2 = dx * (box.getNorth() - y1) - dy * (box.getEast() - x1);
        double c3 = dx * (box.getSouth() - y1) - dy * (box.getWest() - x1);
        double c4 = dx * (box.getSouth() - y1) - dy * (box.getEast() - x1);
        boolean allPositive = c1 > 0 && c2 > 0 && c3 > 0 && c4 > 0;
        boolean allNegative = c1 < 0 && c2 < 0 && c3 < 0 && c4 < 0;
        return !(allPositive || allNegative);
    }

    public boolean segmentIntersects(Locatable p1, Locatable p2, BBox box) {
        return segmentIntersectsBBox(p1, p2, box);
    }

    public boolean isSegmentVisible(Locatable p1, Locatable p2, BBox box) {
        return segmentIntersectsBBox(p1, p2, box);
    }

    public boolean segmentInBox(Locatable p1, Locatable p2, BBox box) {
        return segmentIntersectsBBox(p1, p2, box);
    }

    /**
     * Great-circle destination from a start point, a distance and a bearing.
     */
    public static final class Calculator {

        /**
         * Puts into out the point distance meters from start on the initial bearing (degrees
         * clockwise from north) and returns it.
         */
        public AGeoPoint destinationPoint(Locatable start, double distance, double bearing, AGeoPoint out) {
            double lat1 = Math.toRadians(start.getLatitude());
            double lon1 = Math.toRadians(start.getLongitude());
            double brng = Math.toRadians(bearing);
            double ad = distance / EARTH_RADIUS;

            double lat2 = Math.asin(Math.sin(lat1) * Math.cos(ad) + Math.cos(lat1) * Math.sin(ad) * Math.cos(brng));
            double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(ad) * Math.cos(lat1),
                    Math.cos(ad) - Math.sin(lat1) * Math.sin(lat2));
            out.setLatLon(Math.toDegrees(lat2), normalizeLongitude(Math.toDegrees(lon2)));
            return out;
        }

        public double distance(Locatable start, Locatable end) {
            return GeoUtils.distance(start, end);
        }

        /**
         * Distance in meters and initial bearing (degrees clockwise from north) from start to end.
         */
        public DistanceAndBearing getDistanceAndBearing(Locatable start, Locatable end) {
            float[] results = new float[2];
            Location.distanceBetween(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(), results);
            return new DistanceAndBearing(results[0], results[1]);
        }

        public static final class DistanceAndBearing {
            private final double distance;
            private final double bearing;

            DistanceAndBearing(double distance, double bearing) {
                this.distance = distance;
                this.bearing = bearing;
            }

            public double getDistance() {
                return distance;
            }

            public double getBearing() {
                return bearing;
            }
        }
    }
}
