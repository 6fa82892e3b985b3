package com.miberen.mapapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

/**
 * A provider for raster tiles.
 */
public class TileProvider {

    public interface TileErrorListener {
        public enum ErrorType {
            ERR_NO_NETWORK_RETRY,
            ERR_UNKNOWN,
            ERR_NO_TILESERVER_URL_USING_FALLBACK
        }

        public void onError(TileProvider src, ErrorType errorType, String message);

        void onMessage(TileProvider src, String message);
    }

    /**
     * Base URL
     */
    protected String baseUrl = null;

    /**
     * the source id
     */
    public long sourceId = -1;

    /**
     * the relative "path" in the cache directory
     */
    protected String pathPrefix = null;

    /**
     * the file extension
     */
    protected String fileExtension = null;

    /**
     * tile size in px
     */
    protected int tileSize = 256;

    /**
     * max zoom level
     */
    protected int maxZoom;

    protected int minZoom;

    /**
     * display name
     */
    protected String name;

    /**
     * Optional description.
     */
    protected String description;
    protected boolean overlay;

    /**
     * some flag to know if tile cache is not properly initialized yet */
    protected boolean uninitialized;

    /**
     * Flag indicating whether the tiles can be cached.
     */
    protected boolean cacheable;

    /**
     * Set by sources whose tiles come from local files only.
     */
    protected boolean localSource;

    /**
     * Creates a provider that is not initialized yet. */
    protected TileProvider() {
        // The instance stays uninitialized until configure() sets its fields.
        uninitialized = true;
    }

    TileProvider(String baseUrl, int nameResId, String pathPrefix, String fileExtension, int maxZoom, int tileSize) {
        // This short form always creates an overlay that is not cacheable.
        this(baseUrl, nameResId, pathPrefix, fileExtension, maxZoom, tileSize, true, false);
    }

    protected TileProvider(String baseUrl, int nameResId, String pathPrefix, String fileExtension, int maxZoom,
                         int tileSize, boolean overlay, boolean cacheable) {
        this.baseUrl = baseUrl;
        this.nameResId = nameResId;
        // The prefix is stored with a trailing "/" so that the zoom can be appended directly. For
        // example, "base" becomes "base/".
        this.pathPrefix = new StringBuilder(pathPrefix).append("/").toString();
        this.maxZoom = maxZoom;
        this.fileExtension = fileExtension;
        this.tileSize = tileSize;
        this.overlay = overlay;
        this.cacheable = cacheable;
    }

    protected StringBuilder buildCacheDir(int x, int y, int zoom) {
        // For "base/", x 3, y 5 and zoom 4, this gives "tilecache/base/4/3/5".
        return new StringBuilder("tilecache/").append(pathPrefix).append(Integer.toString(zoom)).append("/").append(Integer.toString(x)).append("/").append(Integer.toString(y));
    }

    public String buildTilePath(int x, int y, int zoom) {
        return pathPrefix + Integer.toString(zoom) + "/" + Integer.toString(x) + "/" + Integer.toString(y);
    }

    /**
     * @return the key of the tile, the same as its tile path.
     */
    public String getTileKey(int x, int y, int zoom) {
        return createTileKey(x, y, zoom);
    }

    protected final String createTileKey(int x, int y, int zoom) {
        return buildTilePath(x, y, zoom);
    }

    /**
     * @return the relative path of the tile file in the cache directory, including the file extension.
     */
    public String getTileFileName(int x, int y, int zoom) {
        // The extension is appended without a separator, so it must carry its own dot. ".png"
        // gives "tilecache/base/4/3/5.png".
        return buildCacheDir(x, y, zoom).append(fileExtension).toString();
    }

    public boolean isOverlay() {
        return overlay;
    }

    /** If used as base map. */
    public boolean isBaseLayer() {
        return !overlay;
    }

    public boolean requiresNetwork() {
        return false;
    }

    /**
     * @param ctx the context.
     * @return the pretty name of this tile provider.
     */
    public String getDisplayName(Context ctx) {
        // -1 means no string resource, and the configured name is used instead.
        if (nameResId != -1) {
            return ctx.getString(nameResId);
        }
        return name;
    }

    /**
     * @return true if the zoom level and the coordinates is supported
     */
    public boolean isZoomSupported(int x, int y, int zoom) {
        // Only the zoom bounds are checked. x and y are not considered.
        return zoom >= minZoom && zoom <= maxZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getZoomOffset(int zoom) {
        return 0;
    }

    public void onPrepare() {
    }

    public View createView(Context ctx, ViewGroup parent, LayoutInflater inflater) {
        return null;
    }

    /**
     * @return the base URL
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @return The file extension
     */
    public String getFileExtension() {
        return fileExtension;
    }

    public int getTileSize() {
        return tileSize;
    }

    public boolean isInitialized() {
        return !uninitialized;
    }

    /**
     * Only {@code false} for resources that cannot be cached.
     */
    public boolean supportsCache() {
        return true;
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public ResultHandler createRequest(Tile tile) {
        return new CacheFileReadTask(tile);
    }

    /**
     * Create the tile bitmap source URL for the given tile (zoom, x, y)
     * @param x the x index
     * @param y the y index
     * @param zoom the zoom level index
     * @return the URL to fetch the tile bitmap from
     */
    public String buildTileUrl(int x, int y, int zoom) {
        // baseUrl is joined directly to the zoom, so it has to end with "/". The result has the
        // form base + "4/3/5".
        return new StringBuilder(baseUrl).append(zoom).append("/").append(x).append("/").append(y).toString();
    }

    public void configure(Context ctx, ProviderConfig providerConfig, MessageLog errReport){
        baseUrl = providerConfig.baseUrl;
        name = providerConfig.name;
        // A null prefix stays null rather than becoming "null/".
        pathPrefix = providerConfig.pathPrefix != null ? new StringBuilder(providerConfig.pathPrefix).append("/").toString() : null;
        this.minZoom = providerConfig.minZoom;
        maxZoom = providerConfig.maxZoom;
        fileExtension = providerConfig.fileExtension;
        tileSize = providerConfig.tileSize;
        overlay = providerConfig.overlay;
        cacheable = providerConfig.cacheable;

        // This is the only place that marks the provider as initialized.
        uninitialized = false;
    }


    private float alpha = 100f;
    /**
     * Field initializers run before every constructor body, so -1 remains unless the
     * eight-argument constructor overwrites it.
     */
    private int nameResId = -1;

    /**
     * @return the layer types the given tile server returns.
     */
    public LegendItem[] createLayers(Context ctx) {
        // getTileOptions is called twice, so an override should return the same value on both
        // calls.
        if (getTileOptions(ctx) != null) {
            return new LegendItem[]{new LegendItem.ResourceLegendItem(getTileOptions(ctx))};
        }
        return null;
    }

    /**
     * Get the {@link TileWriter} instance for this provider.
     *
     * @return {@link TileWriter} implementation to fetch tiles from.
     */
    public TileWriter createDataSource(Context ctx) {
        return null;
    }

    /**
     * @return max tile count this provider can effectively handle.
     */
    public int getTileCountLimit(int maxZoom) {
        return 0;
    }

    /**
     * Get the tile source options.
     *
     * @return {@link com.miberen.mapapp.TileProvider.TileOptions}
     */
    public TileOptions getTileOptions(Context ctx) {
        return null;
    }

    /**
     * @return the source type if the handled tiles.
     */
    public int getSourceType() {
        return -1;
    }

    /**
     * Try to check and clear errors.
     *
     * @param ctx      the context
     * @param listener the error listener to report back to
     * @return true, if the error is handled, otherwise false.
     */
    public boolean handleTileError(Context ctx, TileErrorListener listener) {
        return false;
    }

    /**
     * Check is the file for this provider is valid.
     *
     * @param f the file to check
     * @return {@code true} if the file contains valid a map tile
     */
    public boolean isFileValid(File f) {
        // The base version accepts no file, so every existing cache file makes Tile.needsDownload
        // return true.
        return false;
    }

    /**
     * @return the max pixel size for a single dimension (width or height).
     */
    public int getMaxBitmapSize() {
        return 16384;
    }



    /**
     * THe path prefix that is used for the providers.
     *
     * @return the path prefix that is used for the providers.
     */
    public String getPathPrefix() {
        return pathPrefix;
    }

    /**
     * Description of styles.
     */
    public static class TileOptions {
        /**
         * Does the tile contain transparent areas?
         */
        public final boolean transparent;
        public final int opacity;

        /**
         * The argument order is opacity, then transparent. The one-argument form means not
         * transparent.
         */
        public TileOptions(int opacity, boolean transparent) {
            this.transparent = transparent;
            this.opacity = opacity;
        }

        public TileOptions(int opacity) {
            this(opacity, false);
        }
    }

    /**
     * configure() copies these values into the provider. pathPrefix is given without a trailing
     * "/" because configure appends one.
     */
    public static class ProviderConfig {
        public final String baseUrl;
        final String name;
        public final String pathPrefix;
        public final String fileExtension;
        public final int minZoom;
        public final int maxZoom;
        final int tileSize;
        final boolean overlay;
        final boolean cacheable;

        /**
         * Default constructor.
         * @param baseUrl The base URL for the TileProvider provider.
         * @param name Name of the TileProvider.
         * @param pathPrefix The path prefix to store the tile bitmaps.
         * @param fileExtension The file extension to store the tile bitmaps.
         * @param minZoom The minimal zoom level.
         * @param maxZoom The maximal zoom level.
         * @param tileSize The tile size in pixels.
         * @param isOverlay {@code true}, if the TileProvider is used for overlay only.
         * @param cacheable {@code true}, if the tiles can be cached.
         */
        public ProviderConfig(String baseUrl, String name, String pathPrefix, String fileExtension, int minZoom, int maxZoom, int tileSize, boolean isOverlay, boolean cacheable) {
            this.baseUrl = baseUrl;
            this.name = name;
            this.pathPrefix = pathPrefix;
            this.fileExtension = fileExtension;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.tileSize = tileSize;
            this.overlay = isOverlay;
            this.cacheable = cacheable;
        }
    }
}
