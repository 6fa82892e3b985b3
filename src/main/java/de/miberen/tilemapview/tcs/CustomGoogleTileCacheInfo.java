/*
 * Builds Google-style tile URLs by appending x, y and zoom query parameters straight after the
 * inherited base URL, adding no separator of its own.
 */
package de.miberen.tilemapview.tcs;

import com.miberen.mapapp.TileProvider;

/**
 * Implementation for the 'Google Maps' access scheme.
 *
 */
public class CustomGoogleTileCacheInfo extends TileProvider {

    /**
     * @see com.miberen.mapapp.TileProvider#buildTileUrl(int, int, int)
     */
    @Override
    public String buildTileUrl(int tileX, int tileY, int zoomLevel) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("x=");
        sb.append(Integer.toString(tileX));
        sb.append("&y=");
        sb.append(Integer.toString(tileY));
        sb.append("&z=");
        sb.append(Integer.toString(zoomLevel));

        return sb.toString();
    }
}
