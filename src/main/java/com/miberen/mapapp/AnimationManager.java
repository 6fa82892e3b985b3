package com.miberen.mapapp;

import java.util.ArrayList;

/**
 * A single manager that handles map animations.
 */
public final class AnimationManager {

    private final ArrayList<MapAnimation<?>> animations = new ArrayList<MapAnimation<?>>();

    /**
     * Get a list of all currently active animations.
     */
    public final ArrayList<MapAnimation<?>> getAnimations() {
        // This is the live list, and callers add and remove animations here directly. Changing it
        // while advanceAll or attachAll iterates throws ConcurrentModificationException.
        return animations;
    }

    /**
     * Update all animations with the given time.
     */
    public final void advanceAll(long elapsed) {
        for (MapAnimation<?> ma : animations) {
            ma.update(elapsed);
        }
    }

    /**
     * Attach all animations to a map.
     */
    public final void attachAll(ScreenTileMapView mapView) {
        // Only animations already in the list are attached. Ones added later need setMapView
        // themselves.
        for (MapAnimation<?> ma : animations) {
            ma.setMapView(mapView);
        }
    }

}
