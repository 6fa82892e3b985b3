package com.miberen.mapapp;

import java.util.Comparator;

/**
 * Simple {@link java.util.Comparator} that tries to solve the following problem:
 * <p/>
 * In order to create a nice {@link android.graphics.Canvas} out of the tiles, iterating over the tiles on the x & y
 * axis is usually done by a simple {@code for} - loop that starts on the left side, top down.
 * <p/>
 * To bring some loading order to the tile grid, this {@link java.util.Comparator} calculates the squared geometric
 * distance between the coordinates of the tile and the center tile. The closer the tile is to the
 * center tile, the earlier it will be loaded.
 */
class TileOrderComparator implements Comparator {

    /**
     * the center tiles x coordinate.
     */
    int centerX;
    /**
     * the center tiles y coordinate.
     */
    int centerY;

    /**
     * Compare two tiles based on their distance to the tiles x & y coordinates.
     *
     * @param t1 the tile to compare with the second.
     * @param t2 the tile to compare with the first.
     * @return the distance between the two tiles to decide which one is better ordered for loading than the other.
     */
    public int compareDistance(Tile t1, Tile t2) {
        int dx1 = Math.abs(t1.tileX - centerX);
        int dy1 = Math.abs(t1.tileY - centerY);
        // The squared distance is enough for ordering, so no square root is taken. A tile 2
        // columns and 1 row from the center gives 5.
        int d1 = dx1 * dx1 + dy1 * dy1;

        int dx2 = Math.abs(t2.tileX - centerX);
        int dy2 = Math.abs(t2.tileY - centerY);
        int d2 = dx2 * dx2 + dy2 * dy2;

        int max = Math.max(d1, d2);

        // Callers rely only on the sign. Equal distances give 0, and the magnitude is the larger
        // of the two distances.
        return d1 > d2 ? max : (d1 < d2 ? -max : 0);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // This is a raw Comparator, so an argument that is not a Tile throws ClassCastException.
        return compareDistance((Tile) lhs, (Tile) rhs);
    }
}
