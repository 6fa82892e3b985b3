/*
 * Drawer action that asks the TileMapActivity to open its waypoint list.
 */
package com.miberen.mapapp

internal class WaypointsMenuAction (private val activity: TileMapActivity): Runnable {
    override fun run() {
        activity.openWaypointList()
    }
}
