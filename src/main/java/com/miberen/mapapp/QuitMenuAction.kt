/*
 * Drawer action that asks the TileMapActivity to quit the app.
 */
package com.miberen.mapapp

internal class QuitMenuAction (private val activity: TileMapActivity): Runnable {
    override fun run() {
        activity.quitApp()
    }
}
