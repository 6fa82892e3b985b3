/*
 * Restores the map viewport from a saved state bundle. With a saved zoom, it centers on the saved
 * box and applies that zoom; otherwise it fits the whole box.
 */
package com.miberen.mapapp

import android.os.Bundle
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox

internal class RestoreBBoxRunnable(private val act: TileMapActivity, private val savedInstanceState: Bundle) : Runnable {
    override fun run() {
        val bbox = savedInstanceState.getParcelable<BBox>("bbox")
        if (savedInstanceState.containsKey("zoom")) {
            val center = AGeoPoint()
            // A saved "zoom" needs a saved "bbox" as well, or !! throws here.
            bbox!!.center(center)
            act.mapView.setMapCenter(center)
            act.mapView.setZoom(savedInstanceState.getInt("zoom"))
            act.mapView.cancelTileRequests()
        } else {
            act.zoomToBox(bbox)
        }
    }
}
