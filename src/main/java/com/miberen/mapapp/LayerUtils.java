package com.miberen.mapapp;

/**
 * Utility methods for bit flags.
 */
class LayerUtils {

    /**
     * Check if the flags contain the given flag.
     *
     * @param flags the combined flags.
     * @param hasFlag the flag to check for.
     *
     * @return "true" if the given combined flags contain the given flag, else "false".
     */
    static boolean hasFlag(int flags, int hasFlag) {
        // Any shared bit counts, so a multi-bit flag matches when even one of its bits is set.
        return (flags & hasFlag) > 0;
    }

    /** Combine flags to a new int with the given flags set.
     *
     * @param startFlags start flags.
     * @param flag the additional flag to add.
     *
     * @return the new flags.
     */
    static int combineFlags(int startFlags, int flag) {
        return startFlags | flag;
    }

}
