/*
 * Drawer action that starts ShapeGridViewFragmentActivity with an explicit intent from the map
 * activity.
 */
package com.miberen.mapapp

import android.content.Intent

internal class ShapeGridLauncher (private val activity: TileMapActivity): Runnable {
    override fun run() {
        val intent = Intent(activity, ShapeGridViewFragmentActivity::class.java)
        activity.startActivity(intent)
    }
}
