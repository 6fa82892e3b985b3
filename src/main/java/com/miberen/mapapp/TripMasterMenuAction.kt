/*
 * Drawer action that asks the TileMapActivity to open the trip master.
 */
package com.miberen.mapapp

internal class TripMasterMenuAction (private val activity: TileMapActivity): Runnable {
    override fun run() {
        activity.openTripMaster()
    }
}
