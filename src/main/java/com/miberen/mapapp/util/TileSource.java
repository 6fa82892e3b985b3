package com.miberen.mapapp.util;

/**
 * Provides methods for dealing with tiles
 */
public interface TileSource {

    String getUrlTemplate();

    String getName();

    String getCopyrightText();

    String getTileUrl(int tx, int ty, int zl);

    int getMaxZoom();

}
