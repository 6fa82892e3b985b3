/*
 * Holds one position fix in public fields, with private flags that record whether time, altitude
 * and accuracy hold real values or only defaults. Each constructor sets those flags its own way,
 * and the altitude and time setters raise them. Latitude and longitude can also be used as a plain
 * 2D vector, and they are lazily wrapped in an AGeoPoint.
 */
package com.miberen.mapapp.model;

import android.location.Location;

public class GeoFix implements Locatable {

    private boolean hasTime;
    private boolean hasAltitude;
    private boolean hasAccuracy;

    public double latitude;
    public double longitude;
    public long time;
    public float altitude;
    public float accuracy;
    public long lastUpdate;
    public float speed;
    public float heading;

    private AGeoPoint geoPoint;

    /**
     * Heading comes from the caller, not from the Location. Time is always marked present, while
     * altitude and accuracy follow the Location's own flags.
     */
    public GeoFix(Location location, float heading){
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.hasAltitude = location.hasAltitude();
        this.altitude = (float)location.getAltitude();
        this.speed = location.getSpeed();
        this.heading = heading;
        this.hasAccuracy = location.hasAccuracy();
        this.accuracy = location.getAccuracy();
        this.hasTime = true;
        this.time = location.getTime();
    }

    /**
     * Time and heading are 0 and all three flags end up false, so only the coordinates are
     * meaningful.
     */
    public GeoFix(double latitude, double longitude) {
        this(latitude, longitude, 0, 0);
        this.hasTime = false;
        this.hasAltitude = false;
        this.hasAccuracy = false;
    }

    /**
     * Delegates with altitude and speed 0 and accuracy -1, then clears the altitude and accuracy
     * flags that the full constructor raised.
     */
    public GeoFix(double latitude, double longitude, float heading, long time) {
        this(latitude, longitude, 0, 0, heading, -1, time);
        this.hasAltitude = false;
        this.hasAccuracy = false;
    }

    public GeoFix(double latitude, double longitude, float altitude, float speed, float heading, float accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.hasAltitude = true;
        this.speed = speed;
        this.heading = heading;
        this.accuracy = accuracy;
        this.hasAccuracy = true;
        this.time = time;
        // A time of 0 or less counts as absent, so time 0 gives hasTime false.
        this.hasTime = time > 0;
    }

    /**
     * The point is built on the first call and reused afterwards, so later changes to latitude or
     * longitude do not reach it.
     */
    public AGeoPoint getGeoPoint() {
        if (geoPoint == null) {
            geoPoint = new AGeoPoint(latitude, longitude);
        }
        return geoPoint;
    }

    /**
     * The vector helpers build their results with the two-argument constructor, so results carry
     * no time, altitude or accuracy.
     */
    public GeoFix scaledBy(double factor) {
        return new GeoFix(latitude * factor, longitude * factor);
    }

    /**
     * For example, (1, 2) dot (3, 4) gives 1*3 + 2*4 = 11.
     */
    public double dot(GeoFix other) {
        return latitude * other.latitude + longitude * other.longitude;
    }

    public GeoFix minus(GeoFix other) {
        return new GeoFix(latitude - other.latitude, longitude - other.longitude);
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public float getAltitude() {
        return altitude;
    }

    @Override
    public boolean hasAltitude() {
        return hasAltitude;
    }

    @Override
    public void setAltitude(float altitude) {
        this.altitude = altitude;
        this.hasAltitude = true;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public boolean hasTime() {
        return hasTime;
    }

    public void setTime(long time) {
        this.time = time;
        hasTime = true;
    }

    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("lat: ").append(Double.toString(latitude));
        sb.append(", lon: ").append(Double.toString(longitude));
        // Time is appended only when flagged, as in "lat: 1.5, lon: 2.0, time: 42".
        if (hasTime) {
            sb.append(", time: ").append(time);
        }
        return sb.toString();
    }
}
