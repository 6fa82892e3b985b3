/*
 * Runnable that later calls the activity's applyTracks with the captured ids and recordedOnly
 * flag.
 */
package com.miberen.mapapp

private class ApplyTracksAltRunnable(private val act: TileMapActivity, private val ids: LongArray, private val recordedOnly: Boolean) : Runnable {
    override fun run() {
        act.applyTracks(ids, recordedOnly)
    }
}
