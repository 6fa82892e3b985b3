/*
 * Keeps parse settings in four maps keyed by name, one per value type. The put and setHint
 * overloads choose the map by argument type, and hasParam looks in all of them, so one key may
 * hold values of several types.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.util.AppLog;

import java.util.HashMap;

/**
 * A Key/Value store for typed values.
 */
public class TypedValueStore {

    private final HashMap<String, Boolean> booleanValues = new HashMap<String, Boolean>();
    private final HashMap<String, Integer> intValues = new HashMap<String, Integer>();
    private final HashMap<String, Double> doubleValues = new HashMap<String, Double>();
    private final HashMap<String, String> stringValues = new HashMap<String, String>();

    public final void putDouble(String key, double value) {
        doubleValues.put(key, value);
    }

    /**
     * A string that is not a number is logged and skipped, leaving any earlier value for the key
     * unchanged.
     */
    public final void putDoubleFromString(String key, String doubleValue) {
        try {
            double d = Double.parseDouble(doubleValue);
            doubleValues.put(key, d);
        } catch (NumberFormatException e) {
            AppLog.logException(e);
        }
    }

    public final void putBoolean(String key, boolean value) {
        booleanValues.put(key, value);
    }

    /**
     * A key never stored as a boolean reads as false.
     */
    public final boolean getBoolean(String key) {
        Boolean v = booleanValues.get(key);
        return v != null ? v : false;
    }

    public final void setHint(String key, String value) {
        stringValues.put(key, value);
    }

    public final void setHint(String key, double value) {
        putDouble(key, value);
    }

    public final void setHint(String key, boolean value) {
        putBoolean(key, value);
    }

    public final boolean hasParam(String key) {
        return booleanValues.containsKey(key) || intValues.containsKey(key)
                || doubleValues.containsKey(key) || stringValues.containsKey(key);
    }

    /**
     * Reads only the double map; for a key without a double value the null result is unboxed and
     * throws NullPointerException, so call it only for keys known to hold a double.
     */
    public final double getDouble(String key) {
        return doubleValues.get(key);
    }
}
