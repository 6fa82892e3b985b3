package com.miberen.mapapp.util;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return s != null && s.length() > 0;
    }

    /**
     * The values separated by ", ".
     */
    public static String join(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * File extensions as a list for a hint text, e.g. ".gpx, .kml, .kmz".
     */
    public static String formatExtensions(String[] extensions) {
        return join(extensions);
    }

    /**
     * The text after the last separator; the whole text when it has none.
     */
    public static String substringAfterLast(String s, char separator) {
        int i = s.lastIndexOf(separator);
        return i < 0 ? s : s.substring(i + 1);
    }
}
