package com.miberen.mapapp.util;

/**
 * Interface for the <code>CoordinateFormatter</code> strategy pattern.
 */
public interface CoordinateFormatter {

    /**
     * Create a coordinate string from given latitude and longitude.
     */
    String formatCoordinate(double lat, double lon);
}
