package com.miberen.mapapp.util;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the elevation of a location and reads the height from the JSON response.
 */
public class ElevationFetcher extends ElevationProvider {

    /**
     * Returns null here; elevationAt passes its result on to logging and fetchText unchanged.
     */
    public String buildRequestUrl(double lat, double lon) {
        return null;
    }

    @Override
    public float elevationAt(double lat, double lon) throws IOException {
        String url = buildRequestUrl(lat, lon);
        AppLog.logAppMessage(url);
        final String responseText = fetchText(url);
        AppLog.logAppMessage(responseText);

        try {
            // Cleared first so a message from an earlier call never survives a successful lookup.
            errorMessage = null;
            final JSONObject json = new JSONObject(responseText);
            final JSONArray ja = (JSONArray) json.get("result");
            final JSONObject jo = (JSONObject) ja.get(0);
            if (jo != null) {
                if (jo.has("height")) {
                    return (float)jo.getDouble("height");
                } else if (jo.has("errorMessage")) {
                    errorMessage = jo.getString("errorMessage");
                }
            }
        } catch (JSONException e) {
            errorMessage = e.getLocalizedMessage();
            AppLog.logException(e);
        }

        // Float.MIN_VALUE is the smallest positive float, not a negative number, so callers must
        // compare against it rather than test for values below zero.
        return Float.MIN_VALUE;
    }
}
