/*
 * Turns a scheme name and base URL into a TileSource, picking one BaseTileSource subclass per name
 * and passing the API key along.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.util.BaseTileSource;
import com.miberen.mapapp.util.TileSource;

public final class TileSourceFactory {

    public static final TileSourceFactory INSTANCE = new TileSourceFactory();

    private TileSourceFactory() {
    }


    /**
     * Same as the three-argument form with a null API key.
     */
    public static TileSource createTileSource(String type, String baseURL) {
        return createTileSource(type, baseURL, null);
    }

    public static TileSource createTileSource(String type, String baseURL, String apiKey) {
        // Names must match exactly, case included. An unknown name throws
        // IllegalArgumentException, and a null one throws NullPointerException from the String
        // switch.
        switch (type) {
            case "zyx":
                return new BaseTileSource.ZyxTileSource(baseURL, apiKey);
            case "tms":
                return new BaseTileSource.TmsTileSource(baseURL, apiKey);
            case "osm":
                return new BaseTileSource.OsmTileSource(baseURL, apiKey);
            case "bing":
                return new BaseTileSource.BingTileSource(baseURL, apiKey, false);
            case "google":
                return new BaseTileSource.GoogleTileSource(baseURL, apiKey);
            default:
                throw new IllegalArgumentException("unknown url scheme: " + type);
        }
    }
}
