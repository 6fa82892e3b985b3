package com.miberen.mapapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Just some JSON utility functions.
 */
public final class JsonUtils {

    /**
     * Return the int-value for the first key (loop through the given keys)
     *
     * @param json    The {@link JSONObject} in which to look for the value.
     * @param altKeys One or more alternative keys
     * @return The first matching int-value
     * @throws JSONException In case no value matches
     */
    public static final int getIntAny(JSONObject json, String... altKeys) throws JSONException {
        // An empty key list is a caller error, not a missing value.
        if (altKeys.length == 0)
            throw new IllegalArgumentException("At least one key must be given!");

        // Key order is priority order: the first key present wins, even if its value cannot be
        // converted and getInt throws.
        for (String key : altKeys) {
            if (json.has(key)) {
                return json.getInt(key);
            }
        }
        throw new JSONException("No value for " + StringUtils.join(altKeys));
    }

    /**
     * Fetch the value from given json. Return defval it the key does not exist in json.
     *
     * @param json   The {@link JSONObject} in which to look for the value.
     * @param key    The key for the long-value
     * @param defval The default value in case the key does not exist
     * @return The found value or defval in case the key does not exist
     * @throws JSONException In case another type conversion exception happens
     */
    public static final long getLongOrDefault(JSONObject json, String key, long defval)
            throws JSONException {
        // A present key with a value that cannot be converted still throws instead of falling back
        // to defval.
        return json.has(key) ? json.getLong(key) : defval;
    }
}
