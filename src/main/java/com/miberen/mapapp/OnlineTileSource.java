/*
 * Serves URLs for a bounded tile layer whose tile server address is resolved at run time instead
 * of being fixed. The resolver gets this source as its progress listener and builds a URL builder
 * of the "osm" type from its resolved url once it finishes, or when it reports a message while its
 * url is already set. Until a builder exists, buildTileUrl returns null. A tile error asks the
 * resolver to fetch the servers again.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.util.StringUtils;
import com.miberen.mapapp.util.TileSource;

/**
 * Tiled map layer whose tile server URL is requested from a server on initialization.
 */
public abstract class OnlineTileSource extends BoundedTileSource implements ProgressListener {
    TileSource urlBuilder;
    TileServerResolver urlResolver;

    OnlineTileSource(int labelId, String layerName, String localName, int zoomLimit, String serverKey) {
        this(labelId, layerName, localName, zoomLimit, serverKey, null);
    }

    OnlineTileSource(int labelId, String layerName, String localName, int zoomLimit, String serverKey,
            String fallbackUrl) {
        // The base URL is left empty because the tile URL only comes from urlBuilder once the
        // resolver has a url.
        super("", labelId, layerName, localName, zoomLimit);
        urlResolver = new TileServerResolver(this, serverKey, fallbackUrl);
    }

    @Override
    public String buildTileUrl(int x, int y, int zoom) {
        // Null is returned both before resolution and for tiles outside the layer's bounds, so
        // callers cannot tell these cases apart.
        if (urlBuilder != null && isTileInBounds(x, y, zoom)) {
            return urlBuilder.getTileUrl(x, y, zoom);
        }
        return null;
    }

    @Override
    public void onFinished() {
        urlBuilder = createUrlBuilder();
    }

    @Override
    public void onMessage(String message) {
        // the resolver may have set a fallback URL
        if (StringUtils.isNotEmpty(urlResolver.url)) {
            urlBuilder = createUrlBuilder();
        }
    }

    @Override
    public boolean handleTileError(Context context, TileErrorListener callback) {
        return urlResolver.fetchServers(context, callback);
    }

    @Override
    public boolean requiresNetwork() {
        return urlResolver.pending;
    }

    TileSource createUrlBuilder() {
        return TileSourceFactory.createTileSource("osm", urlResolver.url);
    }
}
