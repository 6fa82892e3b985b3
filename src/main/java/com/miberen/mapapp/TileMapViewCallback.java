package com.miberen.mapapp;

import android.view.MotionEvent;

/**
 * Callback methods for map UI events
 */
public interface TileMapViewCallback {

    /**
     * Called when the map's scale has changed.
     * @param scale the new scale value.
     */
    void onScaleChanged(float scale);

    /**
     * Called when the map's rotation has changed.
     * @param angle the new rotation angle.
     */
    void onRotationChanged(float angle);

    /**
     * This is an integer tile zoom level, separate from the float scale given to onScaleChanged.
     */
    void onZoomChanged(int zoomLevelTile);

    void onMapChanged();

    boolean onScroll(float dX, float dY);

    boolean onLongPress(MotionEvent ev);

    boolean onTouchDown(MotionEvent ev);

    void onTouchUp(MotionEvent ev);
}
