package com.miberen.mapapp.util;

/**
 * Interface definition of the TileKeyFormatter strategy.
 */
public interface TileKeyFormatter {

    /**
     * Format tile with given tile-coordinates into a string (tile-name or file-name)
     */
    String formatTileKey(int tx, int ty, int zoom);
}
