/*
 * Sets zoom level 10 and opens the route editor for the first id only; an empty array throws.
 */
package com.miberen.mapapp

private class ZoomToTrackThirdRunnable(private val act: TileMapActivity, private val ids: LongArray) : Runnable {
    override fun run() {
        act.setZoomLevel(10)
        act.startRouteEditor(ids[0])
    }
}
