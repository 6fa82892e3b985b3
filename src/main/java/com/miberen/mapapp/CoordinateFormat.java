/*
 * Declares how a coordinate formatter turns a latitude and longitude, an Android Location or a
 * Locatable into text. Implementations supply the six abstract methods, and the four default
 * overloads without sep pass a single space to them. CoordinateFormatDefaults offers static
 * wrappers that take a bit mask and an extra object, and Companion is an empty holder with one
 * instance.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;

import com.miberen.mapapp.model.Locatable;

/**
 * Turns a position into display text; sep goes between the two coordinate parts.
 */
public interface CoordinateFormat {
    String getName(Context ctx);

    String formatCoords(double lat, double lon, String sep);

    String formatCoordsWithContext(Context ctx, double lat, double lon, String sep);

    String formatLocationWithContext(Context ctx, Location loc, String sep);

    /**
     * No overload without sep exists for formatLocation, so its callers always choose the
     * separator, such as "\n" for a two-line display.
     */
    String formatLocation(Location loc, String sep);

    String formatPoint(Locatable p, String sep);

    /**
     * The forms without sep use a single space, the default of CoordinateFormatDefaults.
     */
    default String formatCoords(double lat, double lon) {
        // Each default only supplies the space and calls the abstract form, so an implementation
        // controls the result through the sep methods alone.
        return formatCoords(lat, lon, " ");
    }

    default String formatCoordsWithContext(Context ctx, double lat, double lon) {
        return formatCoordsWithContext(ctx, lat, lon, " ");
    }

    default String formatLocationWithContext(Context ctx, Location loc) {
        return formatLocationWithContext(ctx, loc, " ");
    }

    default String formatPoint(Locatable p) {
        return formatPoint(p, " ");
    }

    /**
     * Default-argument helpers. When the checked bit of mask is set, sep is replaced by a single
     * space before delegating. o must be null; anything else throws UnsupportedOperationException.
     */
    @SuppressWarnings("Duplicates")
    public static final class CoordinateFormatDefaults {
        public static String formatCoords(CoordinateFormat formatter, double lat, double lon, String sep, int mask, Object o) {
            // A non-null o throws before anything is formatted, so callers must pass null.
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            }
            // Each helper checks its own bit (4, 8, 4, 2, 2), so callers must build mask
            // accordingly. Example: mask 4 here gives sep " ".
            if((mask & 4) != 0) {
                sep = " ";
            }

            // With mask 6 the 4 bit is set and sep becomes a space; with mask 2 the caller's sep
            // is kept.
            return formatter.formatCoords(lat, lon, sep);
        }

        public static String formatCoordsWithContext(CoordinateFormat formatter, Context ctx, double lat, double lon, String sep, int mask, Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            }
            // Only bit 8 counts here: mask 4 keeps the given sep, mask 12 replaces it.
            if((mask & 8) != 0) {
                sep = " ";
            }

            return formatter.formatCoordsWithContext(ctx, lat, lon, sep);
        }

        public static String formatLocationWithContext(CoordinateFormat formatter, Context ctx, Location loc, String sep, int mask, Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            }
            // Same bit 4 as formatCoords; other bits are ignored.
            if((mask & 4) != 0) {
                sep = " ";
            }

            return formatter.formatLocationWithContext(ctx, loc, sep);
        }

        public static String formatLocation(CoordinateFormat formatter, Location loc, String sep, int mask, Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            }
            // Bit 2 here: mask 3 replaces sep, mask 4 keeps it.
            if((mask & 2) != 0) {
                sep = " ";
            }

            return formatter.formatLocation(loc, sep);
        }

        public static String formatPoint(CoordinateFormat formatter, Locatable p, String sep, int mask, Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            }
            // As in formatLocation, bit 2 picks the space.
            if((mask & 2) != 0) {
                sep = " ";
            }

            return formatter.formatPoint(p, sep);
        }
    }

    /**
     * Stateless companion with a single instance.
     */
    public final static Companion Companion = CoordinateFormat.Companion.INSTANCE;

    public static final class Companion {

        /**
         * The private constructor below leaves this the only instance, published through the
         * Companion field; it holds no members.
         */
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

    }

}
