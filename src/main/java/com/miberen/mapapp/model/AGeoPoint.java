package com.miberen.mapapp.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.miberen.mapapp.util.GeoUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Latitude/longitude point with an optional altitude and optional string extras. Equality compares
 * only lat and lon.
 */
public class AGeoPoint implements Parcelable, Locatable {

    public static final Parcelable.Creator<AGeoPoint> CREATOR = new Creator<AGeoPoint>() {

        @Override
        public AGeoPoint createFromParcel(final Parcel source) {
            return new AGeoPoint(source);
        }

        @Override
        public AGeoPoint[] newArray(final int size) {
            return new AGeoPoint[size];
        }
    };

    /**
     * The latitude (in degree).
     */
    private double lat;

    /**
     * The longitude (in degree).
     */
    private double lon;

    /**
     * The altitude.
     */
    private float altitude;

    /**
     * Has altitude set?
     */
    private boolean hasAltitude;
    private HashMap<String, String> extras;

    /**
     * Default Constructor.
     */
    public AGeoPoint() {
        // Starts at 0/0 with no altitude and no extras.
        this(0, 0);
    }

    /**
     * Standard Constructor.
     *
     * @param lat Latitude
     * @param lon Longitude
     */
    public AGeoPoint(double lat, double lon) {
        super();
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Constructor for altitude.
     *
     * @param lat      Latitude
     * @param lon      Longitude
     * @param altitude the altitude
     */
    public AGeoPoint(double lat, double lon, float altitude) {
        super();
        this.lat = lat;
        this.lon = lon;
        this.altitude = altitude;
        this.hasAltitude = true;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one must be
     * mirrored in the other.
     */
    private AGeoPoint(final Parcel src) {
        lat = src.readDouble();
        lon = src.readDouble();
        altitude = src.readFloat();
        // Only a positive int marks an altitude; writeToParcel writes 1 or 0.
        hasAltitude = src.readInt() > 0;

        Bundle b = src.readBundle();
        if (b != null) {
            this.extras = new HashMap<String, String>();
            // Each value is read back as a string. A null bundle leaves extras null.
            for (String key : b.keySet()) {
                extras.put(key, b.getString(key));
            }
        }
    }

    /**
     * Copy Constructor.
     *
     * @param ageopoint the source to copy.
     */
    public AGeoPoint(final AGeoPoint ageopoint) {
        this(ageopoint.lat, ageopoint.lon);
        if (ageopoint.hasAltitude) {
            // setAltitude stores the altitude and sets hasAltitude, so both fields match the source.
            setAltitude(ageopoint.altitude);
        }

        if (ageopoint.extras != null) {
            // Gets its own map, so later putExtra calls on either point do not affect the other.
            this.extras = new HashMap<String, String>();
            for (Map.Entry<String, String> e : ageopoint.extras.entrySet()) {
                extras.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * @param microCoords the micro degree value.
     * @return the double value of the given micro degree.
     */
    public static final double microToDegree(int microCoords) {
        // Example: 12345678 gives 12.345678.
        return ((double) microCoords) / 1000000d;
    }

    /**
     * @param target the degree value.
     * @return the micro degree of the given value.
     */
    public static final int degreeToMicro(double target) {
        // The cast truncates toward zero: 12.3456789 gives 12345678, -0.0000019 gives -1. Values
        // beyond about ±2147.48 degrees saturate at Integer.MAX_VALUE or MIN_VALUE.
        return (int) (target * 1000000d);
    }

    /**
     * Changes the latitude and longitude values to a valid range.
     * <ul>
     * <b>latitude:</b> [-90..90]</br>
     * <b>longitude:</b> [-180..180]
     * </ul>
     *
     * @return this after the operation.
     */
    public AGeoPoint normalize() {
        lat = GeoUtils.normalizeLatitude(lat);
        lon = GeoUtils.normalizeLongitude(lon);
        return this;
    }

    /**
     * @param right the point to take latitude and longitude from
     * @return this after the operation
     */
    public AGeoPoint assign(AGeoPoint right) {
        // Copies only the position. Altitude, hasAltitude and extras stay as they are.
        lat = right.lat;
        lon = right.lon;
        return this;
    }

    /**
     * Get a previously stored extra value based on the key.
     *
     * @param key
     * @return the value or <code>null</code>.
     */
    public String getExtra(final String key) {
        if (this.extras == null) return null;

        return this.extras.get(key);
    }

    /**
     * Set latitude and longitude.
     *
     * @param lat
     * @param lon
     */
    public void setLatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * @param altitude the altitude to set
     */
    @Override
    public void setAltitude(float altitude) {
        this.altitude = altitude;
        this.hasAltitude = true;
    }

    /**
     * Set the position based on the one from the given {@link Locatable}.
     *
     * @param location the location to read the location from.
     */
    public void setLocation(Locatable location) {
        this.lat = location.getLatitude();
        this.lon = location.getLongitude();
    }

    /**
     * Stores an extra value and allows to retrieve later by the specified key.
     *
     * @param key
     * @param value
     */
    public void putExtra(String key, String value) {
        // The map is created on first use, so extras stays null for points that never store one.
        if (this.extras == null) {
            this.extras = new HashMap<String, String>();
        }
        this.extras.put(key, value);
    }

    /**
     * @return the latitude
     */
    @Override
    public final double getLatitude() {
        return this.lat;
    }

    public final AGeoPoint scale(double scalar) {
        // Treats the point as a plain 2D vector. The result is not normalized and has no altitude
        // or extras.
        return new AGeoPoint(lat * scalar, lon * scalar);
    }

    /**
     * Copy the extras from the given AGeoPoint.
     *
     * @param gp
     */
    public void copyExtras(AGeoPoint gp) {
        if (gp == null) return;

        // If gp has no extras, the current extras are kept rather than cleared. The clone gives
        // this point its own map.
        if (gp.extras != null) {
            this.extras = (HashMap<String, String>) gp.extras.clone();
        }
    }

    /**
     * @return the longitude
     */
    @Override
    public final double getLongitude() {
        return this.lon;
    }

    public final double dot(AGeoPoint right) {
        // Plain vector product on the raw degrees, e.g. (1,2)·(3,4) = 11.
        return lat * right.lat + lon * right.lon;
    }

    /**
     * @return the altitude
     */
    @Override
    public float getAltitude() {
        return altitude;
    }

    public final AGeoPoint subtract(AGeoPoint right) {
        // Plain component-wise difference. No wrap at ±180 and no normalization.
        return new AGeoPoint(lat - right.lat, lon - right.lon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean hasAltitude() {
        return this.hasAltitude;
    }

    public boolean hasAccuracy() {
        return false;
    }

    /**
     * Always true, although getTime returns 0.
     */
    @Override
    public boolean hasTime() {
        return true;
    }

    @Override
    public long getTime() {
        return 0L;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AGeoPoint))
            return false;
        AGeoPoint other = (AGeoPoint) obj;
        return (lat == other.lat && lon == other.lon);
    }

    @Override
    public int hashCode() {
        // Adding 0.0 maps -0.0 to 0.0, which equals treats as the same value.
        long a = Double.doubleToLongBits(lat + 0.0d);
        long b = Double.doubleToLongBits(lon + 0.0d);
        return 31 * (int) (a ^ (a >>> 32)) + (int) (b ^ (b >>> 32));
    }

    @Override
    public String toString() {
        return "lat: " + lat + ", lon: " + lon;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeFloat(altitude);
        dest.writeInt(hasAltitude ? 1 : 0);

        if (this.extras != null) {
            Bundle b = new Bundle();
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                b.putString(entry.getKey(), entry.getValue());
            }
            dest.writeBundle(b);
        } else {
            // the reading side always expects a bundle entry
            dest.writeBundle(null);
        }
    }

    /**
     * Copies only the position of the given location.
     */
    public AGeoPoint assign(Locatable right) {
        lat = right.getLatitude();
        lon = right.getLongitude();
        return this;
    }
}
