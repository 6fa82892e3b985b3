package com.miberen.mapapp

/**
 * Run for MENU_ITEM_LAYERS, after the drawer closes. Opens layer management.
 */
internal class LayersMenuAction (private val activity: TileMapActivity): Runnable {
    override fun run() {
        activity.openManageLayers()
    }
}
