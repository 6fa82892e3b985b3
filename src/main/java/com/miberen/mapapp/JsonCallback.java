package com.miberen.mapapp;

import org.json.JSONObject;

/**
 * Callback receiving a JSON object.
 */
public interface JsonCallback {
    /**
     * Receives one JSON object; the interface sets no rule on null.
     */
    void handleJson(JSONObject obj);
}
