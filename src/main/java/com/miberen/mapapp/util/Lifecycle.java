package com.miberen.mapapp.util;

/**
 * Lifecycle callbacks of a module.
 */
public interface Lifecycle {

    void onStart();

    void onPause();

    void onStop();

    /**
     * The name of the module.
     */
    String getName();
}
