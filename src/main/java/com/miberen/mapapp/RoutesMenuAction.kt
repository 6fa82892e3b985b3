/*
 * Drawer action that asks the activity to start its route list.
 */
package com.miberen.mapapp

internal class RoutesMenuAction (private val activity: TileMapActivity): Runnable {
    override fun run() {
        activity.startRouteListActivity()
    }
}
