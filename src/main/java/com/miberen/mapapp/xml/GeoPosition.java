/*
 * Holds one latitude and longitude pair and an optional altitude, with a flag that records whether
 * the altitude was ever given.
 */
package com.miberen.mapapp.xml;

/**
 * Basic holder for a position.
 */
public final class GeoPosition {

    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Becomes true only through setAltitude, so a set altitude of 0 can be told apart from the
     * default 0 that both constructors leave.
     */
    private boolean altitudeSet;

    public GeoPosition() {
    }

    public GeoPosition(double lat, double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double lat) {
        this.latitude = lat;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double lon) {
        this.longitude = lon;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
        this.altitudeSet = true;
    }

    public boolean isAltitudeSet() {
        return altitudeSet;
    }
}
