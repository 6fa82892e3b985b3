/*
 * Drawer action that asks the TileMapActivity to refresh its map.
 */
package com.miberen.mapapp

internal class ChooseMapMenuAction (private val activity: TileMapActivity): Runnable {
    override fun run() {
        activity.refreshMap()
    }
}
