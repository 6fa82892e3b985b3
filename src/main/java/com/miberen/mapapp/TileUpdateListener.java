package com.miberen.mapapp;

/**
 * Called with a state code and the tile that state refers to.
 */
public interface TileUpdateListener {
    void onTileUpdate(int state, TileInfo info);
}
