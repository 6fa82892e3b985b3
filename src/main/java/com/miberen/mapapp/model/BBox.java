package com.miberen.mapapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.miberen.mapapp.util.DistanceCalculator;
import com.miberen.mapapp.util.GeoUtils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * This class describes a two dimensional bounding box based on latitude/longitude World coordinates.
 */
public class BBox implements Parcelable {

    /**
     * Covers latitudes -85..85 and the full longitude range.
     */
    public static final BBox WORLD = new BBox(85, 180, -85, -180);
    public static final BBox ALL = WORLD;

    public static final Parcelable.Creator<BBox> CREATOR = new Creator<BBox>() {

        @Override
        public BBox createFromParcel(final Parcel source) {
            return new BBox(source);
        }

        @Override
        public BBox[] newArray(final int size) {
            return new BBox[size];
        }
    };

    private AGeoPoint northWest = new AGeoPoint();
    private AGeoPoint northEast = new AGeoPoint();
    private AGeoPoint southWest = new AGeoPoint();
    private AGeoPoint southEast = new AGeoPoint();

    private double north;
    private double east;
    private double south;
    private double west;

    private DecimalFormat formatter;
    private DistanceCalculator calculator;

    public BBox() {
        super();
    }

    /**
     * Create a bounding box with the respective values.
     *
     * @param north in decimal degree.
     * @param east  in decimal degree.
     * @param south in decimal degree.
     * @param west  in decimal degree.
     */
    public BBox(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    /**
     * Parcel order is north, south, west, east, not the constructor's order. It must match
     * writeToParcel.
     */
    private BBox(Parcel src) {
        this.north = src.readDouble();
        this.south = src.readDouble();
        this.west = src.readDouble();
        this.east = src.readDouble();
    }

    /**
     * Convenience constructor taking the north-west and the south-east corner.
     *
     * @param upperLeft  the north-west corner
     * @param lowerRight the south-east corner
     */
    public BBox(final AGeoPoint upperLeft, final AGeoPoint lowerRight) {
        // The east value comes from lowerRight and the west value from upperLeft.
        this(upperLeft.getLatitude(), lowerRight.getLongitude(), lowerRight.getLatitude(), upperLeft.getLongitude());
    }

    /**
     * Parses the given string and returns a {@link BBox}.
     *
     * @param s values separated by ";" in the order north, east, south, west
     */
    public static BBox fromString(final String s) {
        // Needs at least four fields in serialize() order; extra fields are ignored. A non-numeric
        // field throws NumberFormatException.
        if (s == null) throw new IllegalArgumentException();

        final String[] parts = s.split(";");
        if (parts == null || parts.length < 4) throw new IllegalArgumentException();

        final double north = Double.parseDouble(parts[0]);
        final double east = Double.parseDouble(parts[1]);
        final double south = Double.parseDouble(parts[2]);
        final double west = Double.parseDouble(parts[3]);
        return new BBox(north, east, south, west);
    }

    /**
     * Calculate the BBox from the given list of points. All point must have their location set.
     *
     * @param points
     */
    public static final BBox fromPoints(final List<? extends Locatable> points) {
        // Integer limits serve as start values. A null or empty list therefore yields north =
        // Integer.MIN_VALUE and south = Integer.MAX_VALUE.
        double minLat = Integer.MAX_VALUE;
        double minLon = Integer.MAX_VALUE;
        double maxLat = Integer.MIN_VALUE;
        double maxLon = Integer.MIN_VALUE;
        double minPosLon = Integer.MAX_VALUE;
        double maxNegLon = Integer.MIN_VALUE;

        int pntCount = (points != null) ? points.size() : 0;
        Locatable prevPt = null;
        Locatable pt = null;
        boolean isDateLineCrossing = false;
        for (int pntIdx = 0; pntIdx < pntCount; pntIdx++) {
            pt = points.get(pntIdx);

            // Once one consecutive pair crosses the antimeridian, the check is skipped for the
            // remaining points.
            if (!isDateLineCrossing && prevPt != null) {
                isDateLineCrossing = GeoUtils.isAntimeridianCrossing(prevPt, pt);
            }

            double lat = pt.getLatitude();
            double lon = pt.getLongitude();
            minLat = Math.min(minLat, lat);
            minLon = Math.min(minLon, lon);
            maxLat = Math.max(maxLat, lat);
            maxLon = Math.max(maxLon, lon);
            if (lon >= 0) minPosLon = Math.min(minPosLon, lon);
            else maxNegLon = Math.max(maxNegLon, lon);

            prevPt = pt;
        }

        // On a crossing, west is the smallest non-negative and east the largest negative longitude,
        // so that west > east, which crossesAntimeridian() detects. Example: points at lon 170 and
        // -170 give west 170, east -170 and a lon span of 20.
        return new BBox(maxLat,
                isDateLineCrossing ? maxNegLon : maxLon,
                minLat,
                isDateLineCrossing ? minPosLon : minLon);
    }

    /**
     * Clips b1 to its overlap with b2 by taking the larger west/south and the smaller north/east.
     */
    private void clip(final BBox b1, final BBox b2) {
        if (b1.west < b2.west) {
            b1.west = b2.west;
        }
        if (b1.north > b2.north) {
            b1.north = b2.north;
        }
        if (b1.east > b2.east) {
            b1.east = b2.east;
        }
        if (b1.south < b2.south) {
            b1.south = b2.south;
        }
    }

    private DistanceCalculator getCalculator() {
        if (calculator == null) calculator = new DistanceCalculator();
        return calculator;
    }

    /**
     * @param xFraction    x position in fraction.
     * @param yFraction    y position in fraction.
     * @param targetReceipt the point to store the result in, or <code>null</code> for a new one.
     * @return the geographic point at the given fractional position {xFraction/yFraction}.
     */
    public AGeoPoint pointAt(float xFraction, float yFraction, AGeoPoint targetReceipt) {
        if (targetReceipt == null) {
            targetReceipt = new AGeoPoint();
        }

        // A fraction of 0/0 is the north-west corner and 1/1 the south-east corner. Example: box
        // N10 E20 S0 W0 at .5/.5 gives lat 5, lon 10.
        double lat = getNorth() - yFraction * getLatSpan();
        double lon = getWest() + xFraction * getLonSpan();

        // normalize if necessary
        while (lat > 90) {
            lat -= 180;
        }
        while (lat < -90) {
            lat += 180;
        }
        // Needed for boxes that cross the antimeridian. Example: west 170, east -170, x .75 gives
        // 185, wrapped to -175.
        while (lon > 180) {
            lon -= 360;
        }
        while (lon < -180) {
            lon += 360;
        }

        targetReceipt.setLatLon(lat, lon);
        return targetReceipt;
    }

    public final AGeoPoint toNorthWest(final AGeoPoint target) {
        target.setLatLon(north, west);
        return target;
    }

    /**
     * @param n
     * @param e
     * @param s
     * @param w
     */
    public void set(double n, double e, double s, double w) {
        north = n;
        south = s;
        west = w;
        east = e;
    }

    /**
     * Copy the values from the given {@link BBox}.
     *
     * @param bboxsrc
     */
    public void copyFrom(BBox bboxsrc) {
        north = bboxsrc.north;
        south = bboxsrc.south;
        west = bboxsrc.west;
        east = bboxsrc.east;
    }

    /**
     * @return <code>true</code> if the bounding box has the characteristics to span across the antimeridian/date line
     */
    public boolean crossesAntimeridian() {
        return (west > east);
    }

    /**
     * Checks the position as given, shifted across the antimeridian and normalized.
     *
     * @param lat
     * @param lon
     */
    public final boolean contains(double lat, double lon) {
        // North and the longitude edges are inclusive, but south is exclusive, so a point exactly
        // on the southern edge fails this first test.
        if (lat <= north && lat > south && lon >= west && lon <= east) {
            return true;
        }
        if (crossesAntimeridian()) {
            double shiftedEast = east + 360;
            double shiftedLon;
            // Shifts the box and the point onto a continuous 0..540 scale. Example: west 170, east
            // -170 becomes 170..190, and lon -175 becomes 185.
            if (lon < 0) {
                shiftedLon = lon + 360;
            } else {
                shiftedLon = lon;
            }
            if (lat <= north && lat > south && shiftedLon >= west && shiftedLon <= shiftedEast) {
                return true;
            }
        }
        double normLat = GeoUtils.normalizeLatitude(lat);
        double normLon = GeoUtils.normalizeLongitude(lon);
        boolean contained = normLat <= north && normLat > south && normLon >= west && normLon <= east;
        if (contained) {
            return true;
        }
        // Handles boxes whose west lies below -180 by comparing against the box shifted 360
        // degrees east.
        if (west < -180 && east < 0) {
            contained = normLat <= north && normLat > south && normLon >= west + 360 && normLon <= east + 360;
            if (contained) {
                return true;
            }
        }
        return contained;
    }

    /**
     * Checks if the given other BBox intersects.
     *
     * @param other
     */
    public boolean intersects(final BBox other) {
        // Uses strict comparisons, so boxes that only share an edge do not intersect. A box
        // crossing the antimeridian is compared with its east taken 360 degrees further.
        double thisEast = crossesAntimeridian() ? this.east + 360 : this.east;
        double otherEast = other.crossesAntimeridian() ? other.east + 360 : other.east;
        boolean lonOverlap = this.west < otherEast && other.west < thisEast;
        if (crossesAntimeridian() != other.crossesAntimeridian()) {
            lonOverlap |= (this.west < otherEast + 360 && other.west + 360 < thisEast)
                    || (this.west + 360 < otherEast && other.west < thisEast + 360);
        }
        return (lonOverlap &&
                this.north > other.south && other.north > this.south);
    }

    /**
     * @return the height of the {@link BBox}.
     */
    public final double getLatSpan() {
        return Math.abs(this.north - this.south);
    }

    /**
     * @return the width of the {@link BBox}.
     */
    public final double getLonSpan() {
        // For a crossing box, east is taken 360 degrees further. Example: west 170, east -170
        // gives |190 - 170| = 20.
        return Math.abs((crossesAntimeridian() ? this.east + 360 : this.east) - this.west);
    }

    /**
     * Get the longer of the northern and southern edge lengths.
     */
    public final double getMaxEdgeWidth() {
        // Writes into the four corner fields instead of allocating new points on each call.
        AGeoPoint nw = toNorthWest(northWest);
        AGeoPoint ne = toNorthEast(northEast);
        AGeoPoint sw = toSouthWest(southWest);
        AGeoPoint se = toSouthEast(southEast);
        return Math.max(getCalculator().distanceBetween(nw, ne), getCalculator().distanceBetween(sw, se));
    }

    /**
     * Get the longer of the western and eastern edge lengths.
     */
    public final double getMaxEdgeHeight() {
        AGeoPoint nw = toNorthWest(northWest);
        AGeoPoint ne = toNorthEast(northEast);
        AGeoPoint sw = toSouthWest(southWest);
        AGeoPoint se = toSouthEast(southEast);
        return Math.max(getCalculator().distanceBetween(nw, sw), getCalculator().distanceBetween(ne, se));
    }

    public final AGeoPoint toNorthEast(final AGeoPoint targetStore) {
        targetStore.setLatLon(north, east);
        return targetStore;
    }

    public final AGeoPoint toSouthWest(final AGeoPoint targetStore) {
        targetStore.setLatLon(south, west);
        return targetStore;
    }

    /**
     * Reduces this BBox to the intersection with the other one, if they overlap.
     *
     * @param other the other bbox
     * @return true if the two bboxs overlaps, false otherwise
     */
    public boolean clipIfOverlaps(final BBox other) {
        if (intersects(other)) {

            // Calculate bounding box intersection region
            clip(this, other);

            return true;
        }
        return false;
    }

    /**
     * @return the north
     */
    public final double getNorth() {
        return north;
    }

    public final AGeoPoint toSouthEast(final AGeoPoint targetStore) {
        targetStore.setLatLon(south, east);
        return targetStore;
    }

    /**
     * @param other
     */
    public boolean isSameAs(BBox other) {
        if (other == null)
            return false;

        // check all values separated
        return (north == other.north &&
                south == other.south &&
                east == other.east &&
                west == other.west);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the south
     */
    public final double getSouth() {
        return south;
    }

    /**
     * @param other
     */
    public BBox union(BBox other) {
        if (other == null) {
            throw new IllegalArgumentException();
        }

        // an empty box takes over the other box
        if (south == 0 && north == 0 && east == 0 && west == 0) {
            copyFrom(other);
            return this;
        }

        // Plain min/max on the raw values; the result keeps west <= east only if both inputs do.
        south = Math.min(south, other.south);
        west = Math.min(west, other.west);
        north = Math.max(north, other.north);
        east = Math.max(east, other.east);
        return this;
    }

    /**
     * Checks point's latitude and longitude and call {@link #contains(double, double)} with the latitude and longitude.
     *
     * @param pt the point to check for.
     * @return <code>true</code> if contained, otherwise false
     */
    public final boolean containsPoint(final AGeoPoint pt) {
        return this.contains(pt.getLatitude(), pt.getLongitude());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof BBox))
            return false;
        return this.isSameAs((BBox) obj);
    }

    @Override
    public int hashCode() {
        // Adding 0.0 maps -0.0 to 0.0, as isSameAs treats them as equal.
        int result = Double.valueOf(north + 0.0).hashCode();
        result = 31 * result + Double.valueOf(east + 0.0).hashCode();
        result = 31 * result + Double.valueOf(south + 0.0).hashCode();
        result = 31 * result + Double.valueOf(west + 0.0).hashCode();
        return result;
    }

    /**
     * @return the east
     */
    public final double getEast() {
        return east;
    }

    /**
     * @param target the target {@link AGeoPoint} to set the position to.
     * @return the {@link BBox} center point.
     */
    public AGeoPoint center(AGeoPoint target) {
        return pointAt(.5f, .5f, target);
    }

    /**
     * @return the west
     */
    public final double getWest() {
        return west;
    }

    /**
     * Normalize latitude and longitude values to stay within
     * <ul>
     * <li> -90..90 for <b>latitudes</b>
     * <li> -180..180 for <b>longitudes</b>
     * </ul>
     *
     * @return normalized BBox.
     */
    public final BBox normalize() {
        // Latitudes are clamped. Longitudes are wrapped, and only in one direction each: east 190
        // becomes -170, west -190 becomes 170. Java's % keeps the sign, so east -190 is left
        // unchanged.
        if (north > 90)
            north = 90;
        if (south < -90)
            south = -90;
        if (east % 360 > 180)
            east = east % 360 - 360;
        if (west % 360 < -180)
            west = west % 360 + 360;
        return this;
    }

    /**
     * Serialize this {@link BBox}.
     */
    public String serialize() {
        // Field order north;east;south;west matches what fromString parses.
        StringBuilder sb = new StringBuilder();
        sb.append(Double.toString(this.north)).append(";")
                .append(Double.toString(this.east)).append(";")
                .append(Double.toString(this.south)).append(";")
                .append(Double.toString(this.west));
        return sb.toString();
    }

    /**
     * @return a simple string representation of those bounds
     */
    @Override
    public String toString() {
        if (formatter == null) {
            // Rounds to at most three decimals, e.g. 12.34567 prints as 12.346.
            formatter = new DecimalFormat("###.###");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("N:").append(formatter.format(north))
                .append(" - S:").append(formatter.format(south))
                .append("; W:").append(formatter.format(west))
                .append("- E:").append(formatter.format(east));
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(north);
        dest.writeDouble(south);
        dest.writeDouble(west);
        dest.writeDouble(east);
    }

    public static BBox fromGeoPoints(final List<? extends Locatable> points) {
        return fromPoints(points);
    }

    public static BBox parseBBox(final String s) {
        return fromString(s);
    }

    public AGeoPoint getCenter(AGeoPoint target) {
        return center(target);
    }

    public final double getLatNorth() {
        return getNorth();
    }

    public final double getLatSouth() {
        return getSouth();
    }

    public final double getLonWest() {
        return getWest();
    }

    public final double getLonEast() {
        return getEast();
    }

    public final double getMinLon() {
        return getWest();
    }

    public final double getMinLat() {
        return getSouth();
    }

    public final double getMaxLon() {
        return getEast();
    }

    public final double getMaxLat() {
        return getNorth();
    }
}
