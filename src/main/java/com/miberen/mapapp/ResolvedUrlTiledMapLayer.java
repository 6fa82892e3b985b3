package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.util.StringUtil;
import com.miberen.mapapp.util.TileUrlBuilder;

/**
 * Tiled map layer whose tile server URL is requested from a server on initialization.
 */
public abstract class ResolvedUrlTiledMapLayer extends OnlineTiledMapLayer implements TileServerUrlListener {
    TileUrlBuilder urlBuilder;
    TileServerUrlResolver urlResolver;

    ResolvedUrlTiledMapLayer(int labelId, String layerName, String localName, int zoomLimit, String serverKey) {
        this(labelId, layerName, localName, zoomLimit, serverKey, null);
    }

    ResolvedUrlTiledMapLayer(int labelId, String layerName, String localName, int zoomLimit, String serverKey,
            String fallbackUrl) {
        // The base URL starts empty; the resolver sets it from the server answer or the fallback.
        super("", labelId, layerName, localName, zoomLimit);
        urlResolver = new TileServerUrlResolver(this, serverKey, fallbackUrl);
    }

    @Override
    public String getTileURL(int x, int y, int zoom) {
        // No tile URL until a builder exists, that is after resolution succeeded or a fallback was
        // set.
        if (urlBuilder != null && isValidTile(x, y, zoom)) {
            return urlBuilder.buildUrl(x, y, zoom);
        }
        return null;
    }

    @Override
    public void onTileServerUrlsResolved() {
        urlBuilder = createUrlBuilder();
    }

    @Override
    public void onTileServerUrlError(String message) {
        // the resolver may have set a fallback URL
        if (StringUtil.isNotEmpty(urlResolver.url)) {
            urlBuilder = createUrlBuilder();
        }
    }

    @Override
    public boolean initAsync(Context context, TiledMapLayer.InitCallback callback) {
        return urlResolver.init(context, callback);
    }

    @Override
    public boolean requiresInit() {
        // Init is needed until the resolver knows a URL.
        return urlResolver.initPending;
    }

    TileUrlBuilder createUrlBuilder() {
        // Built from the first resolved entry's URL, or from the fallback URL.
        return TileUrlBuilderFactory.create("osm", urlResolver.url);
    }
}
