package de.miberen.tilemapview.tcs;

import android.content.Context;

import com.miberen.mapapp.BoundedTileSource;
import com.miberen.mapapp.ResultHandler;
import com.miberen.mapapp.Tile;
import com.miberen.mapapp.TileSourceFactory;
import com.miberen.mapapp.MessageLog;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.TileSource;

/**
 * TileCacheInfo which uses a custom/user defined URL scheme.<br/>
 * If the area is provided (from the {@link CustomTCInitConfig}) the (asset) image for 'out of bounds' will
 * be used automatically if tiles would fall outside of that area.
 *
 */
public final class CustomTileCacheInfo extends BoundedTileSource {

    /**
     * This is set only in configure, so it stays null until then.
     */
    private TileSource urlBuilder;
    private BBox bounds;

    public final TileSource getUrlBuilder() {
        return this.urlBuilder;
    }

    /**
     * Requires a {@link CustomTCInitConfig}; creates the URL builder from its URL scheme, base URL and layer.
     *
     * @see com.miberen.mapapp.TileProvider#configure(android.content.Context, com.miberen.mapapp.TileProvider.ProviderConfig, com.miberen.mapapp.MessageLog)
     */
    @Override
    public void configure(Context ctx, ProviderConfig initConfig, MessageLog messageLog) {
        super.configure(ctx, initConfig, messageLog);

        // super.configure has already run on the config before this type check rejects a wrong
        // type.
        if (!(initConfig instanceof CustomTileCacheInfo.CustomTCInitConfig)) {
            throw new IllegalArgumentException("init config must be of type CustomTCInitConfig!");
        }

        CustomTileCacheInfo.CustomTCInitConfig cfg = (CustomTileCacheInfo.CustomTCInitConfig) initConfig;
        String schemeName = cfg.getUrlScheme();

        urlBuilder = TileSourceFactory.createTileSource(schemeName, initConfig.baseUrl, cfg.getLayer());
        // The base URL comes from the builder, which overrides whatever super.configure took from
        // the config.
        this.baseUrl = urlBuilder.getUrlTemplate();
        // The larger of the two zoom limits wins. A config limit of 17 and a builder limit of 19
        // give 19.
        maxZoom = Math.max(initConfig.maxZoom, urlBuilder.getMaxZoom());
        this.bounds = cfg.getBbox();
    }

    @Override
    public BBox getBounds() {
        return bounds;
    }

    @Override
    public String getBaseUrl() {
        // This reads the builder, so calling it before configure throws a NullPointerException.
        return urlBuilder.getUrlTemplate();
    }

    /**
     * @see com.miberen.mapapp.BoundedTileSource#createMapTileFSRunnable(com.miberen.mapapp.Tile)
     */
    @Override
    public ResultHandler createRequest(Tile tile) {

        // Before initialization every tile goes to the base loader. Afterwards, tiles outside the
        // bounds load the out-of-bounds asset instead.
        if (isInitialized() && !isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
            // tiles outside of the bounds get the 'out-of-bounds' image.
            return new BoundedTileSource.AssetTileLoader(appContext, tile, oobImageName);
        }

        return super.createRequest(tile);
    }

    @Override
    public String buildTileUrl(int tileX, int tileY, int zoomLevel) {
        String result = urlBuilder.getTileUrl(tileX, tileY, zoomLevel);
        // Every tile URL built here is also written to the app log.
        AppLog.logAppMessage(result);
        return result;
    }

    public static final class CustomTCInitConfig extends ProviderConfig {

        private final String urlScheme;
        private final String layer;
        private final BBox bbox;


        public CustomTCInitConfig(
                String urlScheme,
                String baseUrl,
                String layer,
                String label,
                String localCacheName,
                String imgFileExt,
                BBox bbox,
                int minZoom,
                int maxZoom,
                int blockSize,
                boolean isTMS,
                boolean isOverlay
        ) {
            super(baseUrl, label, localCacheName, imgFileExt, minZoom, maxZoom, blockSize, isTMS, isOverlay);

            this.urlScheme = urlScheme;
            this.layer = layer;
            // A null bbox becomes BBox.ALL, so getBbox never returns null.
            this.bbox = bbox != null ? bbox : BBox.ALL;
        }

        /**
         * @return the 'bounding box' for the initial config.
         */
        public final BBox getBbox() {
            return bbox;
        }

        /**
         * @return the URL scheme name.
         */
        public final String getUrlScheme(){
            return urlScheme;
        }

        /**
         * @return the named layer.
         */
        public final String getLayer(){
            return layer;
        }
    }
}
