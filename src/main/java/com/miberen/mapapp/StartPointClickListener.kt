/*
 * Click listener that clears the map view's start point by setting it to null.
 */
package com.miberen.mapapp

import android.view.View

class StartPointClickListener(private val activity: TileMapActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.mapView.setStartPoint(null)
    }
}
