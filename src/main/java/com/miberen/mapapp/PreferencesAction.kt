/*
 * Drawer action that asks the TileMapActivity to open its options.
 */
package com.miberen.mapapp

internal class PreferencesAction (private val activity: TileMapActivity): Runnable {
    override fun run() {
        activity.openOptions()
    }
}
