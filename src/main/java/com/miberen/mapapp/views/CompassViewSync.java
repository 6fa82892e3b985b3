package com.miberen.mapapp.views;

import android.view.View;

/**
 * Interface to sync a compass view.
 *
 */
public interface CompassViewSync {
    /**
     * Takes over display state from another view. FlatCompassView ignores views of other types.
     */
    void copyFrom(View other);
}
