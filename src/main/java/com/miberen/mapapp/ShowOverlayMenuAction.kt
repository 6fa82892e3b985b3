/*
 * Drawer action that toggles the map activity's overlay menu.
 */
package com.miberen.mapapp

internal class ShowOverlayMenuAction (private val activity: TileMapActivity): Runnable {
    override fun run() {
        activity.toggleOverlayMenu()
    }
}
