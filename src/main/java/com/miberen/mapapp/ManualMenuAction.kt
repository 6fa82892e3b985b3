/*
 * Drawer action that asks the TileMapActivity to open its help.
 */
package com.miberen.mapapp

internal class ManualMenuAction (private val activity: TileMapActivity): Runnable {
    override fun run() {
        activity.openHelp()
    }
}
