/*
 * Drives a BulkDownloadProgressView with made-up tile events so its drawing can be watched without
 * any network. One second after the view is created, a TileProgressTask is started with the
 * progress view as its listener. The task walks zoom levels 0 to 8 on a background thread and
 * reports every tile as submitted and then finished. After each event it asks the UI thread to
 * repaint. onDestroyView drops a start that is still pending and cancels a running task.
 */
package com.miberen.mapapp

import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.miberen.mapapp.TileDownloader.DownloadListener as TileStateListener
import kotlin.math.pow

class BulkDownloadFragment2 : Fragment() {

    private lateinit var progressView: BulkDownloadProgressView

    private var tileTask: TileProgressTask? = null

    /**
     * Kept in a field so that onDestroyView can remove exactly this posted instance; the progress
     * view is passed to execute as the task's listener.
     */
    private val startTask = Runnable { tileTask = TileProgressTask().apply { execute(progressView) } }

    private class TileIndex(val x: Int = 0, val y: Int = 0, val zoom: Int = 0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frag_bulkdownload_with_dfields_progress, container, false)
        progressView = v.findViewById(R.id.bulkdownloadprogressview) as BulkDownloadProgressView

        progressView.postDelayed(startTask, 1000)

        return v
    }

    override fun onDestroyView() {
        progressView.removeCallbacks(startTask)
        // The pending start is removed first, so no new task can be created after this cancel;
        // cancel(true) also interrupts the 5 ms sleeps.
        tileTask?.cancel(true)
        tileTask = null
        super.onDestroyView()
    }

    private inner class TileProgressTask : AsyncTask<TileStateListener, TileIndex, Void>() {
        private val sleepMs = 5L

        override fun doInBackground(vararg args: TileStateListener): Void? {

            val listener = args[0]
            with(listener) {
                for (zoom in 0..8) {
                    // Tiles per axis at this zoom, for example zoom 3 gives 8, which is 64 tiles;
                    // over zoom 0..8 that sums to 87381 tiles, with about 10 ms of sleep each.
                    val tileCount = 2.0.pow(zoom).toInt()
                    onLevelStart(zoom, 0, 0, tileCount, tileCount)
                    for (y in 0 until tileCount) {
                        for (x in 0 until tileCount) {
                            // Cancellation is checked once per tile, before any listener call for
                            // that tile, so a tile is never left submitted but unfinished.
                            if (this@TileProgressTask.isCancelled) return null
                            onTileSubmitted(x, y, zoom)
                            publishProgress()
                            SystemClock.sleep(sleepMs)
                            // Math.random() is in [0, 1), so about 5% of tiles end with onTileDone
                            // and the rest with onTileStored.
                            if (Math.random() > .95) {
                                onTileDone(x, y, zoom)
                            } else {
                                onTileStored(x, y, zoom)
                            }
                            publishProgress()
                            SystemClock.sleep(sleepMs)
                        }

                    }
                }
            }

            return null
        }

        /**
         * Runs on the UI thread; publishProgress is called without values, so only the repaint
         * matters here.
         */
        override fun onProgressUpdate(vararg values: TileIndex) {
            super.onProgressUpdate(*values)
            progressView.invalidate()
        }
    }

}
