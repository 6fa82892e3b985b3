/*
 * On a long press, adds a ZoomSliderFragment tagged "zscl" to the activity's content container.
 */
package com.miberen.mapapp

import android.view.View

internal class FragmentLongClickListener(private val act: TileMapActivity) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        act.supportFragmentManager.beginTransaction()
                .add(act.contentContainer.id, ZoomSliderFragment(), "zscl")
                .commit()
        // Returning true consumes the long press, so no click follows it.
        return true
    }
}
