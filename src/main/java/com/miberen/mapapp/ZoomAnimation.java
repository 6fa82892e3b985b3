/*
 * Animates the map zoom between two values over a fixed duration, using the animation's
 * interpolator. Each zoom value is split into an integer zoom level, applied only when it changes,
 * and a base scale between 1 and 2. Once the duration has passed, or while there is no map view,
 * updates do nothing.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.util.AppLog;

/**
 * Animates the "zoom".
 */
public final class ZoomAnimation extends MapAnimation<Double> {
    private final double valueRange;

    public ZoomAnimation(long duration, double start, double end) {
        super(duration, start, end);

        this.valueRange = end - start;
    }

    @Override
    public void update(long timePassed) {
        if (getMapView() == null)
            return;
        if (timePassed < getDuration()) {
            float timeRatio = (float) timePassed / (float) getDuration();
            float outValue = getInterpolator().getInterpolation(timeRatio);

            double zoom = getStartValue() + (outValue * valueRange);
            int zoomLevel = (int) Math.floor(zoom);
            // For example, a zoom of 3.25 gives level 3 and a base scale of 1.25.
            float baseScale = (float) (zoom - zoomLevel) + 1;
            if (zoomLevel != getMapView().getZoomLevel$tilemapview_release()) {
                getMapView().applyZoomLevel(zoomLevel);
            }
            getMapView().setBaseScale(baseScale);

            AppLog.logAppMessage("zoom: " + zoomLevel + ", baseScale: " + baseScale);
        }
    }
}
