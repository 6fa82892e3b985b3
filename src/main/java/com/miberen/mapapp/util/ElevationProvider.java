package com.miberen.mapapp.util;

import android.location.Location;

import java.io.IOException;

/**
 * Base class for all elevation providers. does provide a base class for WebServices
 */
public abstract class ElevationProvider {

    /**
     * Set by subclasses; it stays null until one does.
     */
    protected String errorMessage;

    /**
     * Returns the elevation at the given position
     */
    public abstract float elevationAt(double lat, double lon) throws IOException;

    /**
     * loc must not be null; only latitude and longitude are used.
     */
    public final float elevationAtLocation(Location loc) throws IOException {
        return elevationAt(loc.getLatitude(), loc.getLongitude());
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    protected final String fetchText(String sUrl) throws IOException {
        return HttpHelper.fetchText(sUrl);
    }

}
