package de.miberen.tilemapview.tcs;

import com.miberen.mapapp.TileProvider;

/**
 * Custom OpenStreetMap tilemap cache info.
 *
 */
public class CustomOSMTileCacheInfo extends TileProvider {
}
