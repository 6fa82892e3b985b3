/*
 * Declares a single callback that implementers receive with an int state and a Tile.
 */
package com.miberen.mapapp;

public interface MapViewport {
    void onTileUpdate(int state, Tile info);
}
