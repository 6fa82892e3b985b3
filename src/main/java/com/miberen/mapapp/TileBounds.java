package com.miberen.mapapp;

import com.miberen.mapapp.model.BBox;

/**
 * Helper to calculate the bounds of a map tile.
 *
 */
public class TileBounds {

    private static final MercatorProjection helper = new MercatorProjection();

    /**
     * Returns the west bound for the tile defined by x and zoom parameter.
     *
     * @param tileX x position of the tile
     * @param zoom  zoom level (tile matrix)
     * @return the western boundary
     */
    private double tileToLongitude(int tileX, int zoom) {
        // Linear in x: at zoom 2, tile 1 gives 1/4 * 360 - 180 = -90.
        return (double) tileX / Math.pow(2.0, zoom) * 360.0 - 180;
    }

    /**
     * Returns the north bound for the tile defined by y and zoom parameter.
     *
     * @param tileY y position of the tile
     * @param zoom  zoom level (tile matrix)
     * @return the northern boundary
     */
    private double tileToLatitude(int tileY, int zoom) {
        // atan(sinh(n)) converted to degrees with 180/π. At zoom 0, y 0 gives about 85.05°, and y
        // grows southward.
        double n = Math.PI - (2.0 * Math.PI * tileY) / Math.pow(2.0, zoom);
        return 57.29577951308232 * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n)));
    }

    /**
     * Returns the BBox for the given tileX and tileY coordinates and zoom level (tile matrix).
     *
     * @param tileX  X position within the matrix
     * @param tileY  Y position within the matrix
     * @param zoom   zoom level (tile matrix)
     * @param target an optional BBox - can be null
     * @return the BBox for the requested tile.
     */
    public BBox getTileBounds(int tileX, int tileY, int zoom, BBox target) {
        BBox r = target != null ? target : new BBox();

        double north = tileToLatitude(tileY, zoom);
        // East and south are the west and north edges of the next tile.
        double east = tileToLongitude(tileX + 1, zoom);
        double south = tileToLatitude(tileY + 1, zoom);
        double west = tileToLongitude(tileX, zoom);
        r.set(north, east, south, west);

        return r;
    }
}
