package com.miberen.mapapp;

/**
 * Callback for the MeasureOverlay
 */
public interface MeasureCallback {

    /**
     * Get the MapView instance.
     *
     * @return a MapView
     */
    MapView getMapView();

    /**
     * Called by the MeasureOverlay.ChangeTypeCommand.onStart/.onPause.
     *
     * @param measureType the current type
     */
    void onTypeChanged(MeasureOverlay.MeasureType measureType);
}
