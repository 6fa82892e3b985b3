/*
 * Copies a collection of boxed Integer or Long values into a new primitive array of the same size,
 * keeping the collection's iteration order.
 */
package com.miberen.mapapp.util;

import java.util.Collection;

/**
 * Boxed collections to primitive arrays.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static int[] toIntArray(Collection<Integer> values) {
        int[] result = new int[values.size()];
        int i = 0;
        for (Integer v : values) {
            // Unboxing a null element throws NullPointerException, and the array is sized from
            // size() before the loop, so the collection must not grow while it is copied.
            result[i++] = v;
        }
        return result;
    }

    public static long[] toLongArray(Collection<Long> values) {
        long[] result = new long[values.size()];
        int i = 0;
        for (Long v : values) {
            result[i++] = v;
        }
        return result;
    }
}
