package com.miberen.mapapp;

import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Base class for map animations.
 */
public abstract class MapAnimation<T> {
    private final T startValue;    // initial value of e.g. the zoom level
    private final T endValue;    // final value of e.g. the zoom level
    private final long duration;    // length of the animation

    private final long startTime;

    /**
     * This interpolator eases in and out, so a subclass can pass its elapsed fraction through it
     * in update.
     */
    private final AccelerateDecelerateInterpolator interpolator;

    private ScreenTileMapView mapView;

    public MapAnimation(long duration, T startValue, T endValue) {
        this.duration = duration;
        this.startValue = startValue;
        this.endValue = endValue;
        this.startTime = System.currentTimeMillis();

        interpolator = new AccelerateDecelerateInterpolator();
    }

    public final long getStartTime() {
        return startTime;
    }

    /**
     * Called with the time elapsed since the start on each advance. getMapView may still return
     * null if the animation was never attached.
     */
    public abstract void update(long elapsed);

    /**
     * Attach the animation to the map.
     */
    public final void setMapView(ScreenTileMapView mapView) {
        this.mapView = mapView;
    }

    public final AccelerateDecelerateInterpolator getInterpolator() {
        return interpolator;
    }

    public final ScreenTileMapView getMapView() {
        return mapView;
    }

    public final long getDuration() {
        return duration;
    }

    public final T getStartValue() {
        return startValue;
    }
}
