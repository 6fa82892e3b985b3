package com.miberen.mapapp;

/**
 * Base class for result handlers that dispatch to a tile file store and an update listener.
 */
public abstract class ResultHandler extends CancellableRunnable {

    /**
     * Implementations deliver their result to the given store and listener.
     */
    abstract void dispatch(TileFileStore tileFileStore, MapViewport tileUpdateListener);
}
