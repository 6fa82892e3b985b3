/*
 * Supplies Bing imagery tile URLs by delegating to a BaseTileSource.BingTileSource that configure
 * builds from the config's base URL. Until configure has run, buildTileUrl returns null.
 */
package de.miberen.tilemapview.tcs;

import android.content.Context;

import com.miberen.mapapp.MessageLog;
import com.miberen.mapapp.TileProvider;
import com.miberen.mapapp.util.BaseTileSource;

/**
 * TileCacheInformation for Bing imagery services. The tile URLs are built by a {@link BaseTileSource.BingTileSource}.
 *
 */
class BingTileCacheInfo extends TileProvider {

    private BaseTileSource.BingTileSource tileSource;

    /**
     * @see com.miberen.mapapp.TileProvider#buildTileUrl(int, int, int)
     */
    @Override
    public String buildTileUrl(int tileX, int tileY, int zoomLevel) {
        // A null result here means configure has not yet been called on this provider.
        return tileSource != null ? tileSource.getTileUrl(tileX, tileY, zoomLevel) : null;
    }

    @Override
    public void configure(Context context, ProviderConfig initConfig, MessageLog messageLog) {
        super.configure(context, initConfig, messageLog);

        // Each configure call replaces the Bing source, so later URLs use the newest base URL.
        tileSource = new BaseTileSource.BingTileSource(initConfig.baseUrl, "?g=1062", false);
    }

    @Override
    public int getSourceType() {
        // The source type is given as the id of a Bing drawable resource.
        return de.miberen.tilemapview.R.drawable.bing_poweredby;
    }
}
