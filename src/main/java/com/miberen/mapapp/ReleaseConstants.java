package com.miberen.mapapp;

/**
 * Limits of the free version; the optional (pro) feature lifts them.
 */
final class ReleaseConstants {

    /** Saved tracks allowed in the free version (RecordingHelper counts the same). */
    static final int FREE_MAX_TRACKS = 3;

    /** Waypoints allowed in the free version (SearchResultAdapter counts the same). */
    static final int FREE_MAX_WPOINTS = 3;

    private ReleaseConstants() {
    }
}
