package com.miberen.mapapp.util;

import android.location.Location;

import com.miberen.mapapp.model.Locatable;

/**
 * Helper class for the <code>android.location.Location.distanceTo(Location)</code>.<br/>
 * Adds the helper function to calculate the distance directly for lat/lon coords.
 *
 * @see android.location.Location
 * @see android.location.Location#distanceTo(android.location.Location)
 */
public class DistanceCalculator {

    /**
     * Reused for every call to avoid allocation, so one instance must not be shared between
     * threads.
     */
    private final Location fromLocation = new Location("");
    private final Location toLocation = new Location("");

    /**
     * Calculates the distance between 2 lat/lon coords in meters.
     *
     * @param lat_1 Latitude of point 1.
     * @param lon_1 Longitude of point 1.
     * @param lat_2 Latitude of point 2.
     * @param lon_2 Longitude of point 2.
     * @return The distance in meters between the 2 points.
     */
    public final double distanceMeters(double lat_1, double lon_1, double lat_2, double lon_2) {
        fromLocation.setLatitude(lat_1);
        fromLocation.setLongitude(lon_1);
        toLocation.setLatitude(lat_2);
        toLocation.setLongitude(lon_2);
        // distanceTo gives the ellipsoidal distance in meters as a float, which is widened to
        // double here.
        return fromLocation.distanceTo(toLocation);
    }

    public final double distanceMeters(Locatable loc1, double lat2, double lon2) {
        return distanceMeters(loc1.getLatitude(), loc1.getLongitude(), lat2, lon2);
    }

    public final double distanceMeters(Locatable loc1, Locatable loc2) {
        return distanceMeters(loc1.getLatitude(), loc1.getLongitude(), loc2.getLatitude(), loc2.getLongitude());
    }

    public final double distance(Locatable loc1, Locatable loc2) {
        return distanceMeters(loc1, loc2);
    }

    public final double distance(Locatable loc1, double lat2, double lon2) {
        return distanceMeters(loc1, lat2, lon2);
    }

    public final double distanceBetween(Locatable loc1, Locatable loc2) {
        return distanceMeters(loc1, loc2);
    }

    public final double getDistance(Locatable loc1, Locatable loc2) {
        return distanceMeters(loc1, loc2);
    }

}
