/*
 * Forwards every click on its view to the activity's toggleLocation method.
 */
package com.miberen.mapapp

import android.view.View

private class ActivityClickListener(private val act: TileMapActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        act.toggleLocation()
    }
}
