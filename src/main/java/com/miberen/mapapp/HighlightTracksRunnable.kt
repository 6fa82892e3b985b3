/*
 * Runnable that, when run, zooms the activity's map to the routes with the given ids.
 */
package com.miberen.mapapp

internal class HighlightTracksRunnable(private val act: TileMapActivity, private val ids: LongArray) : Runnable {
    override fun run() {
        act.zoomToRoutes(ids)
    }
}
