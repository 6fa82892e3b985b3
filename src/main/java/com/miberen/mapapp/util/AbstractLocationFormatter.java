/*
 * Turns an Android Location or a Locatable point into a latitude/longitude pair and passes it on
 * to coordinate formatting. formatLocation returns a string through formatCoordinate, while
 * formatLocationWith and formatPoint write into a caller-supplied T through the subclass's
 * formatCoordinates.
 */
package com.miberen.mapapp.util;

import android.location.Location;

import com.miberen.mapapp.model.Locatable;

/**
 * Abstract formatter class that formats a location depending on the format set up.
 *
 */
abstract class AbstractLocationFormatter<T extends GridCoord> extends ValueFormatter<String> implements CoordinateFormatter {

    public String formatLocation(Location location) {
        return formatCoordinate(location.getLatitude(), location.getLongitude());
    }

    /**
     * Subclasses must write their result into destCoord, since nothing is returned; the caller
     * creates and owns that object.
     */
    public abstract void formatCoordinates(double lat, double lon, T destCoord);

    public void formatLocationWith(Location loc, T destCoord) {
        formatCoordinates(loc.getLatitude(), loc.getLongitude(), destCoord);
    }

    public void formatPoint(Locatable point, T destCoord) {
        formatCoordinates(point.getLatitude(), point.getLongitude(), destCoord);
    }
}
