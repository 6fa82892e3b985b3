package com.miberen.mapapp;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the tile server URLs of a layer and reports the outcome to an init callback.
 */
class TileServerResolver {
    String url;
    String suffix;
    // true until a tile server URL is known
    boolean pending = true;
    ArrayList<TileServerEntry> entries = new ArrayList<>();
    private final TileProvider layer;
    final String[] serverKeys;
    private final String fallbackUrl;

    TileServerResolver(TileProvider layer, String serverKey, String fallbackUrl) {
        this(layer, new String[]{serverKey}, fallbackUrl);
    }

    private TileServerResolver(TileProvider layer, String[] serverKeys, String fallbackUrl) {
        this.layer = layer;
        this.serverKeys = serverKeys;
        this.fallbackUrl = fallbackUrl;
    }

    /**
     * With a fallback URL the layer becomes usable and init counts as done; without one
     * pending stays true and the error is ERR_UNKNOWN.
     */
    private void handleError(TileProvider.TileErrorListener callback, String message) {
        TileProvider.TileErrorListener.ErrorType errorCode;
        if (fallbackUrl != null) {
            layer.baseUrl = url = fallbackUrl;
            pending = false;
            errorCode = TileProvider.TileErrorListener.ErrorType.ERR_NO_TILESERVER_URL_USING_FALLBACK;
        } else {
            errorCode = TileProvider.TileErrorListener.ErrorType.ERR_UNKNOWN;
        }
        callback.onError(layer, errorCode, message);
        // The callback runs before the layer's listener, so the layer builds its URL builder only
        // after onError returns.
        if (layer instanceof ProgressListener) {
            ((ProgressListener) layer).onMessage(message);
        }
    }

    boolean fetchServers(Context context, final TileProvider.TileErrorListener callback) {
        // Without network no request is sent; a retryable error is reported and pending stays
        // true.
        if (!MapWebService.isNetworkAvailable(context)) {
            callback.onError(layer, TileProvider.TileErrorListener.ErrorType.ERR_NO_NETWORK_RETRY, null);
            return true;
        }
        // The outcome arrives asynchronously through the callback, so this always returns true.
        MapWebService.executeAsync(context, MapWebService.buildLdUrl(serverKeys), new JsonCallback() {
            @Override
            public void handleJson(JSONObject response) {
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
                        // The listener runs before pending clears and before onMessage, so
                        // the layer's URL builder already exists when the callback fires.
                        if (layer instanceof ProgressListener) {
                            ((ProgressListener) layer).onFinished();
                        }
                        pending = false;
                        callback.onMessage(layer, null);
                        return;
                    }
                    handleError(callback, null);
                } catch (JSONException e) {
                    handleError(callback, e.getLocalizedMessage());
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(ErrorCallback.ErrorType type, String message) {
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
