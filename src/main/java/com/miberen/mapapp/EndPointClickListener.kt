/*
 * Click listener that clears the map view's end point by setting it to null.
 */
package com.miberen.mapapp

import android.view.View

class EndPointClickListener(private val activity: TileMapActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.mapView.setEndPoint(null)
    }
}
