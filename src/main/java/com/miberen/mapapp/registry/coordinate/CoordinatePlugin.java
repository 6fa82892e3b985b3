package com.miberen.mapapp.registry.coordinate;

import android.content.Context;

import com.miberen.mapapp.registry.Provider;

/**
 * A provider that reads coordinates of one coordinate system.
 */
public abstract class CoordinatePlugin extends Provider {

    /**
     * Parses text into a coordinate.
     *
     * @param text  the text.
     * @param coord receives the latitude at index 0 and the longitude at index 1.
     * @return {@code true} if the text is a coordinate of this plugin.
     */
    public abstract boolean parseCoord(String text, double[] coord);

    public abstract String getLabel(Context ctx);

    /**
     * @return {@code true} while the plugin is not loaded yet.
     */
    public abstract boolean isLazyLoaded();

    public abstract boolean supportsSearch();
}
