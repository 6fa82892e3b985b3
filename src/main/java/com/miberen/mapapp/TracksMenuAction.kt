package com.miberen.mapapp

/**
 * Run for MENU_ITEM_TRACKS, after the drawer closes. Opens the track list.
 */
internal class TracksMenuAction (private val activity: TileMapActivity): Runnable {
    override fun run() {
        activity.openTrackList()
    }
}
