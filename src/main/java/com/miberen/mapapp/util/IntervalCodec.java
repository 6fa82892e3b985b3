package com.miberen.mapapp.util;

/**
 * Stores an index interval (or any int list) as text: comma-separated numbers, e.g. "12,34".
 */
public final class IntervalCodec {

    private IntervalCodec() {
    }

    /**
     * Null for null values.
     */
    public static String encode(int[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Null for null or blank text.
     */
    public static int[] decode(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String[] parts = text.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }
}
