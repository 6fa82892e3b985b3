package com.miberen.mapapp;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the tile server URLs of a layer and reports the outcome to an init callback.
 */
class TileServerUrlResolver {
    String url;
    String suffix;
    // true until a tile server URL is known
    boolean initPending = true;
    ArrayList<TileServerEntry> entries = new ArrayList<>();
    private final TiledMapLayer layer;
    final String[] serverKeys;
    private final String fallbackUrl;

    TileServerUrlResolver(TiledMapLayer layer, String serverKey, String fallbackUrl) {
        this(layer, new String[]{serverKey}, fallbackUrl);
    }

    private TileServerUrlResolver(TiledMapLayer layer, String[] serverKeys, String fallbackUrl) {
        this.layer = layer;
        this.serverKeys = serverKeys;
        this.fallbackUrl = fallbackUrl;
    }

    /**
     * With a fallback URL the layer becomes usable and init counts as done; without one
     * initPending stays true and the error is ERR_UNKNOWN.
     */
    private void handleError(TiledMapLayer.InitCallback callback, String message) {
        TiledMapLayer.InitCallback.ErrorCode errorCode;
        if (fallbackUrl != null) {
            layer.baseUrl = url = fallbackUrl;
            initPending = false;
            errorCode = TiledMapLayer.InitCallback.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK;
        } else {
            errorCode = TiledMapLayer.InitCallback.ErrorCode.ERR_UNKNOWN;
        }
        callback.onInitError(layer, errorCode, message);
        // The callback runs before the layer's listener, so the layer builds its URL builder only
        // after onInitError returns.
        if (layer instanceof TileServerUrlListener) {
            ((TileServerUrlListener) layer).onTileServerUrlError(message);
        }
    }

    boolean init(Context context, final TiledMapLayer.InitCallback callback) {
        // Without network no request is sent; a retryable error is reported and initPending stays
        // true.
        if (!NetworkHelper.isNetworkAvailable(context)) {
            callback.onInitError(layer, TiledMapLayer.InitCallback.ErrorCode.ERR_NO_NETWORK_RETRY, null);
            return true;
        }
        // The outcome arrives asynchronously through the callback, so this always returns true.
        NetworkHelper.requestJSON(context, NetworkHelper.createQueryUrl(serverKeys), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing "result" key throws JSONException and ends in handleError.
                    JSONArray array = (JSONArray) response.get("result");
                    if (array != null && array.length() > 0) {
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            String entrySuffix = null;
                            JSONObject jsonObject = array.getJSONObject(i);
                            // "tsUrl" is required per entry and a missing one goes to handleError
                            // with earlier entries kept; "suffix" is optional and null when
                            // absent.
                            String entryUrl = jsonObject.getString("tsUrl");
                            if (jsonObject.has("suffix")) {
                                entrySuffix = jsonObject.getString("suffix");
                            }
                            // the first entry is the one in use
                            if (i == 0) {
                                layer.baseUrl = entryUrl;
                                url = entryUrl;
                                suffix = entrySuffix;
                            }
                            entries.add(new TileServerEntry(jsonObject, entryUrl, entrySuffix));
                        }
                        // The listener runs before initPending clears and before onInitDone, so
                        // the layer's URL builder already exists when the callback fires.
                        if (layer instanceof TileServerUrlListener) {
                            ((TileServerUrlListener) layer).onTileServerUrlsResolved();
                        }
                        initPending = false;
                        callback.onInitDone(layer, null);
                        return;
                    }
                } catch (JSONException e) {
                    handleError(callback, e.getLocalizedMessage());
                }
            }
        }, new RequestErrorListener() {
            @Override
            public void onError(RequestErrorListener.ErrorType type, String message) {
                handleError(callback, message);
            }
        });
        return true;
    }

    /**
     * One server entry: the raw JSON plus its URL and optional suffix.
     */
    static class TileServerEntry {
        final JSONObject json;
        final String url;
        final String suffix;

        TileServerEntry(JSONObject json, String url, String suffix) {
            this.json = json;
            this.url = url;
            this.suffix = suffix;
        }
    }
}
