/*
 * Loads a stored feature collection by id, shows it on the info overlay and zooms the map to the
 * collection's bounds.
 */
package com.miberen.mapapp

import android.widget.Toast
import com.miberen.mapapp.overlay.VectorFeaturesLayer
import com.miberen.mapapp.util.AppLog

internal class LoadFeatureRunnable(private val act: TileMapActivity, private val featureId: Long) : Runnable {
    override fun run() {
        try {
            val features = FeatureStore.getInstance(act).loadFeatureCollection(act, featureId)
            // A null collection leaves the overlay and the map unchanged.
            if (null != features) {
                // The info overlay must be a VectorFeaturesLayer; a failed cast is caught below.
                val overlay = act.overlayManager.getOverlay(OverlayManager.LayerTypes.IDX_INFO_OVERLAY) as VectorFeaturesLayer
                overlay.setFeatures(features)
                val bbox = features.bounds
                act.zoomToBox(bbox)
                act.mapView.cancelTileRequests()
            }
        } catch (e: Exception) {
            AppLog.logException(e)
            Toast.makeText(act, e.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }
}
