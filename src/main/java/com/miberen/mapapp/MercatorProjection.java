package com.miberen.mapapp;

/**
 * Coordinate transformations between geographical, world pixel and tile coordinates in the Mercator projection.
 *
 * The map has its origin (<em>x</em>- and <em>y</em>-axes) at the top-left corner with the <em>y</em>-axis pointing downwards and the <em>x</em>-axis pointing to the right.
 */
public class MercatorProjection {

    /**
     * Converts a latitude coordinate (in degrees) to a pixel Y coordinate at a certain scale.
     *
     * @param latitude the latitude coordinate that should be converted.
     * @return the pixel Y coordinate of the latitude value.
     */
    public double latToWorldY(double latitude, final int zoom, final int tileSize) {
        double sinLatitude = Math.sin(latitude * (Math.PI / 180));
        // The world is tileSize << zoom pixels wide, shifted as a long so high zooms do not
        // overflow int. With tileSize 256 and zoom 2 the size is 1024, and latitude 0 gives 512.
        // Latitudes beyond about ±85.0511 fall outside 0..size, and ±90 gives an infinite result.
        return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * ((long) tileSize << zoom);
    }

    /**
     * Converts a longitude coordinate (in degrees) to a pixel X coordinate at a certain scale.
     *
     * @param longitude the longitude coordinate that should be converted.
     * @return the pixel X coordinate of the longitude value.
     */
    public double lonToWorldX(double longitude, final int zoom, final int tileSize) {
        // Linear, with no wrapping: -180 maps to 0 and 180 maps to the full world width. With zoom
        // 0 and tileSize 256, longitude 0 gives 128.
        return (longitude + 180) / 360 * ((long) tileSize << zoom);
    }

    /**
     * Converts a world X coordinate at a given zoom level to a longitude coordinate.
     *
     * @param pixelX the world X coordinate.
     * @return the longitude value of the given X coordinate (in degrees).
     */
    public double worldXToLon(final double pixelX, final int zoom, final int tileSize) {
        // Inverse of lonToWorldX. Pixel 0 gives -180, and the full world width gives 180.
        return 360 * ((pixelX / ((long) tileSize << zoom)) - 0.5);
    }

    /**
     * Converts a world Y coordinate at a given zoom level to a latitude coordinate.
     *
     * @param pixelY the world Y coordinate.
     * @return the latitude value of the given Y coordinate (in degrees).
     */
    public double worldYToLat(final double pixelY, final int zoom, final int tileSize) {
        // Inverse of latToWorldY. The vertical centre pixel gives exp(0) = 1 and atan(1) = π/4, so
        // 90 - 90 = 0.
        return 90 - (360 * Math.atan(Math.exp(-(0.5 - (pixelY / ((long) tileSize << zoom))) * (2 * Math.PI))) / Math.PI);
    }

    /**
     * With limitTile false, the tile number may fall outside 0..2^zoom-1.
     */
    long latToTileY(final double latitude, final int zoom, final int tileSize, final boolean limitTile) {
        return worldYToTileChecked(latToWorldY(latitude, zoom, tileSize), zoom, tileSize, limitTile);
    }

    /**
     * Converts a latitude coordinate (in degrees) to a tile Y number at a certain zoom level,
     * limited to the valid tile range of that zoom level.
     *
     * @param latitude the latitude coordinate that should be converted.
     * @return the tile Y number of the latitude value.
     */
    public long latToTileYClamped(final double latitude, final int zoom, final int tileSize) {
        return latToTileY(latitude, zoom, tileSize, true);
    }

    public long lonToTileX(final double longitude, final int zoom, final int tileSize) {
        // Always clamps to the valid tile columns of the zoom level.
        return lonToTileXChecked(longitude, zoom, tileSize, true);
    }

    public double tileYToLat(final long tileY, final int zoom, final int tileSize) {
        // Returns the latitude of the tile's top (northern) edge, since y grows downwards.
        return worldYToLat(tileY * tileSize, zoom, tileSize);
    }

    public double tileXToLon(final long tileX, final int zoom, final int tileSize) {
        // Returns the longitude of the tile's left (western) edge.
        return worldXToLon(tileX * tileSize, zoom, tileSize);
    }

    /**
     * The latitude parameter comes first, but result receives x at index 0 and y at index 1. Both
     * values are clamped, and result needs at least two slots.
     */
    public void lonLatToTileXY(final double latitude, final double longitude, final int zoom, final int tileSize, final long[] result) {
        result[0] = lonToTileX(longitude, zoom, tileSize);
        result[1] = latToTileYClamped(latitude, zoom, tileSize);
    }

    /**
     * result receives latitude at index 0 and longitude at index 1.
     */
    public void tileXYToLonLat(final long tileX, final long tileY, final int zoom, final int tileSize, final double[] result) {
        result[1] = tileXToLon(tileX, zoom, tileSize);
        result[0] = tileYToLat(tileY, zoom, tileSize);
    }

    public double scaledGroundResolution(final double latitude, final int zoom, final int tileSize, final float scale) {
        // Metres per pixel: 40075016.686 times cos(latitude), divided by the world width times
        // scale. At latitude 0, zoom 0, tileSize 256 and scale 1 this is about 156543.03, and
        // scale 2 halves it.
        return (Math.cos((latitude * (Math.PI / 180))) * 40075016.686)
                / (((long) tileSize << zoom) * scale);
    }

    public double groundResolution(double latitude, final int zoom, final int tileSize) {
        return (Math.cos(latitude * (Math.PI / 180)) * 40075016.686)
                / ((long) tileSize << zoom);
    }

    long worldYToTileY(final double pixelY, final int zoom, final int tileSize) {
        return worldYToTileChecked(pixelY, zoom, tileSize, true);
    }

    /**
     * Clamping keeps the result in [0, 2^zoom-1], so 1024 / 256 = 4 at zoom 2 becomes 3. Without
     * clamping, negative values move down one before truncation toward zero, so -0.5 becomes -1.
     */
    long worldXToTileChecked(final double world, final int zoom, final int tileSize, final boolean limitTile) {
        double result = world / tileSize;
        if (limitTile) {
            result = Math.min(Math.max(result, 0), Math.pow(2, zoom) - 1);
        } else {
            if (result < 0) {
                result--;
            }
        }
        return (long) result;
    }

    /**
     * Same rule as worldXToTileChecked, applied to the y axis.
     */
    long worldYToTileChecked(final double world, final int zoom, final int tileSize, final boolean limitTile) {
        double result = world / tileSize;
        if (limitTile) {
            result = Math.min(Math.max(result, 0), Math.pow(2, zoom) - 1);
        } else {
            if (result < 0) {
                result--;
            }
        }
        return (long) result;
    }

    long worldXToTileX(final double pixelX, final int zoom, final int tileSize) {
        return worldXToTileChecked(pixelX, zoom, tileSize, true);
    }

    long lonToTileXChecked(final double longitude, final int zoom, final int tileSize, final boolean limitTile) {
        return worldXToTileChecked(lonToWorldX(longitude, zoom, tileSize), zoom, tileSize, limitTile);
    }

}
