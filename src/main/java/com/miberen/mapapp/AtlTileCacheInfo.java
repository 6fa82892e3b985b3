/*
 * Base of the map layers whose tile server is resolved at runtime. Every constructor chains into
 * the eight-argument one, which passes a fixed 256 to TileProvider and creates a
 * TileServerResolver with this object as its progress listener. The resolver's callbacks
 * onFinished and onMessage build the TileSource through createTileSource, which subclasses
 * override for their URL scheme; until a source exists, buildTileUrl returns null. handleTileError
 * returns the result of the resolver's fetchServers, and requiresNetwork reports whether a lookup
 * is pending.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.StringUtils;
import com.miberen.mapapp.util.TileSource;
import com.miberen.mapapp.util.BaseTileSource;

import de.miberen.tilemapview.R;

/**
 * Tile implementation for the built-in map layers.
 *
 */
public class AtlTileCacheInfo extends TileProvider implements ProgressListener {

    /**
     * Built from the server pool key and base url. Its url, suffix and pending fields are read by
     * createTileSource, the Bing subclass and requiresNetwork.
     */
    TileServerResolver resolver;

    TileSource tileSource;

    /**
     * Shortcut for layers with a base url that are partially transparent and not overlays.
     */
    AtlTileCacheInfo(int layerNameResId, String urlSuffix, String extension, int maxZoomLevel, String tsKey, String baseUrl) {
        this(layerNameResId, urlSuffix, extension, maxZoomLevel, true, tsKey, baseUrl);
    }

    /**
     * Passes null as the base url to the resolver.
     */
    AtlTileCacheInfo(int layerNameResId, String urlSuffix, String extension, int maxZoomLevel, boolean partiallyTransparent, String tsKey) {
        this(layerNameResId, urlSuffix, extension, maxZoomLevel, partiallyTransparent, tsKey, null);
    }

    AtlTileCacheInfo(int layerNameResId, String urlSuffix, String extension, int maxZoomLevel, boolean partiallyTransparent, String tsKey, String baseUrl) {
        this(layerNameResId, urlSuffix, extension, maxZoomLevel, partiallyTransparent, false, tsKey, baseUrl);
    }

    AtlTileCacheInfo(int layerNameResId, String urlSuffix, String extension, int maxZoomLevel, boolean partiallyTransparent, boolean overlay, String serverpoolKey, String baseUrl) {
        super("", layerNameResId, urlSuffix, extension, maxZoomLevel, 256, partiallyTransparent, overlay);
        resolver = new TileServerResolver(this, serverpoolKey, baseUrl);
    }

    @Override
    public boolean handleTileError(Context ctx, TileErrorListener l) {
        return resolver.fetchServers(ctx, l);
    }

    @Override
    public String getTileKey(int x, int y, int zoomLevel) {
        return createTileKey(x, y, zoomLevel);
    }

    @Override
    public boolean requiresNetwork() {
        return resolver.pending;
    }

    @Override
    public void onMessage(String msg) {
        // Called when no server list came; with the fallback url the final tilesource is built here.
        if (!StringUtils.isBlank(resolver.url)) {
            tileSource = createTileSource();
        }
    }

    /**
     * Unlike onMessage, this rebuilds the source even when the resolver url is blank.
     */
    @Override
    public void onFinished() {
        tileSource = createTileSource();
    }

    /**
     * Default scheme: an osm-type source built from the resolved url; subclasses replace it.
     */
    TileSource createTileSource() {
        return TileSourceFactory.createTileSource("osm", resolver.url);
    }

    @Override
    public String buildTileUrl(int x, int y, int zoomLevel) {
        if (tileSource == null) {
            return null;
        }
        return tileSource.getTileUrl(x, y, zoomLevel);
    }

    /**
     * Base of the Thunderforest map layers.
     */
    private static class ThunderforestTC extends AtlTileCacheInfo {

        /**
         * Thunderforest layers are partially transparent, are not overlays, and always use .png.
         */
        private ThunderforestTC(int layerNameResId, String layerSuffix, int maxZoomLevel, String pref, String baseUrl) {
            super(layerNameResId, layerSuffix, ".png", maxZoomLevel, true, false, pref, baseUrl);
        }

        /**
         * Supplies the second OsmTileSource argument. If decryption fails, the exception is logged
         * and an empty string is returned, so the tile source is still built.
         */
        private String getSourceParam() {
            try {
                return Crypto.decrypt("WB8HEVAIBgYCExZURQtQEwtZTl0NEl4IQgkPRw1YTlhZQltaR1cPQQwNFwo=", "void");
            } catch (Crypto.CryptoException e) {
                AppLog.logException(e);
            }
            return "";
        }

        @Override
        TileSource createTileSource() {
            return new BaseTileSource.OsmTileSource(resolver.url, getSourceParam());
        }
    }

    /**
     * An overlay layer with .atlp tiles up to zoom 15 and no base url, so its source is built only
     * from the url the resolver obtains.
     */
    public static class AtlHillshadingOverlay extends AtlTileCacheInfo {
        public AtlHillshadingOverlay() {
            super(R.string.overlay_name_atl_hillshading, "HillshadingV3", ".atlp", 15, true, true, "atlhll", null);
        }
    }

    public static class AtlOSMMapnikTileCacheInfo extends AtlTileCacheInfo {

        public AtlOSMMapnikTileCacheInfo() {
            super(R.string.layer_name_osm, "OsmMapnik", ".png", 18, true, false, "osm", "http://a.tile.openstreetmap.org/");
        }

        @Override
        public View createView(Context ctx, ViewGroup parent, LayoutInflater inflater) {
            View v = inflater.inflate(R.layout.map_attribution, parent, false);
            TextView viewById = (TextView) v.findViewById(R.id.tv_attribution);
            viewById.setText("\u00a9 OpenStreetMap");

            TextView tvTerms = (TextView) v.findViewById(R.id.tv_terms);
            tvTerms.setText(Html.fromHtml("<a href=\"http://openstreetmap.org/copyright\">(Terms)</a>"));
            tvTerms.setClickable(true);
            tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
            return v;
        }

        @Override
        public String buildTileUrl(int x, int y, int zoomLevel) {
            // The parent returns null before a tile source exists, and this method then
            // returns null as well.
            String url = super.buildTileUrl(x, y, zoomLevel);
            if (url == null) {
                return null;
            }
            // Appends the layer's extension, so a source url u becomes u.png.
            StringBuilder sb = new StringBuilder(url);
            sb.append(fileExtension);
            return sb.toString();
        }
    }

    public static class OpenTopoMapsTileCacheInfo extends AtlTileCacheInfo {

        public OpenTopoMapsTileCacheInfo() {
            super(R.string.layer_name_opentopo, "OpenTopoMap", ".png", 17, "otm", "https://tile.opentopomap.org/");
        }

        /**
         * Uses anno_opentopo as the tile annotation. createLayers wraps the same options in one
         * legend item that links to the project's about page.
         */
        @Override
        public TileOptions getTileOptions(Context ctx) {
            return new TileOptions(R.string.anno_opentopo);
        }

        @Override
        public LegendItem[] createLayers(Context context) {
            return new LegendItem[]{
                    new LegendItem.ResourceLegendItem(getTileOptions(context), "https://opentopomap.org/about#verwendung")
            };
        }

        /**
         * Passes .png as the second OsmTileSource argument, where the Thunderforest layers pass
         * their decrypted parameter.
         */
        @Override
        TileSource createTileSource() {
            return new BaseTileSource.OsmTileSource(resolver.url, ".png");
        }
    }

    /**
     * The outdoors, cycle and landscape layers differ only in name, key and server url; all reach
     * zoom 18.
     */
    public static class ThunderforestOutdoorsTC extends ThunderforestTC {
        public ThunderforestOutdoorsTC() {
            super(R.string.layer_name_tf_outdoors, "TfOutdoors", 18, "tfOutd", "https://tile.thunderforest.com/outdoors");
        }
    }

    public static class OCMTCInfo extends ThunderforestTC {

        public OCMTCInfo() {
            super(R.string.layer_name_ocm, "OpenCycle", 18, "tfOcm", "https://tile.thunderforest.com/cycle");
        }
    }

    public static class ThunderforestLandscapeTC extends ThunderforestTC {
        public ThunderforestLandscapeTC() {
            super(R.string.layer_name_tf_landscape, "TFLandscape", 18, "tfLS", "https://tile.thunderforest.com/landscape/");
        }
    }
}
