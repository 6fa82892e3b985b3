/*
 * Drawer action that calls the activity's showTutorial with argument 0.
 */
package com.miberen.mapapp

internal class HelpMenuAction (private val activity: TileMapActivity): Runnable {
    override fun run() {
        activity.showTutorial(0)
    }
}
