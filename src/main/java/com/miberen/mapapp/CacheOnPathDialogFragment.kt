/*
 * A dialog that lets the user pick a bulk-downloadable map layer and a stop zoom level. It shows
 * how many tiles along a track or route would be fetched and roughly how much storage they would
 * take, then starts a long-running task to cache them. onCreateDialog reads the arguments,
 * preferences and layer list, builds the views, and loads the path points into a
 * TilePolylineWalker in the background. The estimate is rerun off the main thread whenever the
 * layer or stop zoom changes. The Start button stays disabled from onStart until an estimate
 * finishes, and the task client exists only between onResume and onPause.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.os.StatFs
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import com.miberen.mapapp.lrt.LongRunningTaskClient
import com.miberen.mapapp.util.FileUtils

/**
 * Dialog to cache map layer tiles for a tracks path.
 */
class CacheOnPathDialogFragment : DialogFragment(), SeekBar.OnSeekBarChangeListener {

    private lateinit var sbStop: SeekBar
    private lateinit var tvZoomStop: TextView
    private lateinit var tvInfo: TextView
    private lateinit var spinner: Spinner
    private var minZoom: Int = 0
    private var stopZoom: Int = 0
    private var scale = 1f
    private var dialogType = -1
    private var trackOrRouteId = -1L
    private var taskRunner: LongRunningTaskClient? = null
    private var walker: TilePolylineWalker? = null
    private var tileCount = 0L
    /**
     * Filesystem block size of the app root directory, used to round each tile's size up to whole
     * blocks in the estimate.
     */
    private var blockSize = 0
    private var positiveButton: Button? = null
    private var mapInfo: TileProvider? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        arguments?.let {
            dialogType = it.getInt(ARG_TYPE, -1)
            trackOrRouteId = it.getLong(ARG_TRACK_ROUTE_ID)
        }

        val rootDir = AppUtils.getAppRootDir(activity!!)!!.absolutePath
        val statFs = StatFs(rootDir)
        // Measured on the volume holding the app root directory, so the estimate reflects the
        // space tiles take there.
        blockSize = statFs.blockSize

        val prefs = PreferenceManager.getDefaultSharedPreferences(activity!!.applicationContext)
        val lastLayerId = prefs.getLong("map.layer.id", -1)
        val lastZoom = prefs.getInt("map.zoom", -1)
        scale = prefs.getFloat("map.scale", 1f)

        val lm = LayerManager.getInstance(activity!!)
        val lastLayerInfo = lm.queryLayerById(lastLayerId)
        mapInfo = lm.getTileCacheInfo(activity!!, lastLayerId)
        minZoom = mapInfo!!.minZoom
        // The stop zoom starts at the last viewed zoom, capped one below the layer's max. For
        // example, with a max of 18 and a last zoom of 19, it becomes 17. If no zoom is stored,
        // the -1 default is the smaller value.
        stopZoom = Math.min(lastLayerInfo!!.maxZoom - 1, lastZoom)

        // Only layers that are not overlays, not hidden and allow bulk download are offered.
        val layers = lm.queryLayers("overlay=? AND hidden!=? AND bulkdownload=?", arrayOf("0", "1", "1"))

        val ctx: Context? = activity
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(R.string.cache_map)

        val li = activity!!.getLayoutInflater()
        val v = li.inflate(R.layout.dlg_cache_on_path, null)

        val zoomlevelLabelTv = v.findViewById<TextView>(R.id.tv_label_zoomlevel)

        sbStop = v.findViewById(R.id.seekbar_stop_zoom)
        sbStop.setOnSeekBarChangeListener(this)

        tvZoomStop = v.findViewById(R.id.tv_zoom_stop)

        tvInfo = v.findViewById(R.id.tv_info)

        spinner = v.findViewById(R.id.spinner)
        val adapter = ArrayAdapter<LayerManager.LayerInfo>(activity!!, android.R.layout.simple_spinner_item, layers)
        spinner.setAdapter(adapter)
        // Preselects the layer that was last shown on the map.
        val pos = layers.indexOfFirst { it.id == lastLayerInfo.id }
        spinner.setSelection(pos)
        spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The zoom range and estimate follow the picked layer. The spinner also reports
                // the initial selection, which may come before the walker is built.
                val info = layers[position]
                mapInfo = lm.getTileCacheInfo(activity!!, info.id)
                minZoom = mapInfo!!.minZoom
                sbStop.setMax(info.maxZoom - 1)
                // Switching layers can only lower the stop zoom, never raise it. For example, a
                // stop zoom of 17 becomes 14 for a layer whose max is 15.
                stopZoom = Math.min(stopZoom, info.maxZoom - 1)
                sbStop.setProgress(stopZoom)
                tvZoomStop.setText(minZoom.toString() + " - " + stopZoom)
                if (walker != null)
                    estimateTiles(minZoom, stopZoom)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // do nothing
            }
        })

        // Initial seekbar state for the last viewed layer; the spinner listener resets it when its
        // first selection arrives.
        sbStop.setMax(lastLayerInfo.maxZoom - 1)
        sbStop.setProgress(stopZoom)
        tvZoomStop.setText(minZoom.toString() + " - " + stopZoom)

        builder.setView(v)

        builder.setPositiveButton(R.string.start, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // The download uses the layer picked in the spinner, and so do the zoom range and
                // tile estimate.
                val layerInfo = spinner.getSelectedItem() as LayerManager.LayerInfo
                val layerId = layerInfo.id

                val task = CacheMapTrackOrRouteLongRunningTask(activity!!, dialogType, layerId, minZoom, stopZoom, scale, trackOrRouteId)
                // taskRunner is set in onResume, so Start relies on the dialog having been
                // resumed.
                taskRunner!!.execute(activity!!, fragmentManager!!, task, false)
            }
        })
        builder.setNegativeButton(android.R.string.cancel, null)

        // The track or route points are loaded off the main thread. The walker built here is
        // reused by every later estimate.
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void?): Boolean {
                val pts = CacheMapTrackOrRouteLongRunningTask.companion.getPoints(activity!!, dialogType, trackOrRouteId)
                // Building the walker and counting here keeps the path loading off the main
                // thread; onPostExecute then runs the first visible estimate.
                walker = TilePolylineWalker(pts, 0, mapInfo!!.tileSize, scale)
                tileCount = walker!!.countTiles(minZoom, stopZoom)
                return true
            }

            override fun onPostExecute(result: Boolean) {
                estimateTiles(minZoom, stopZoom)
            }
        }.execute()

        return builder.create()
    }

    /**
     * Counts from the current layer's mapInfo.minZoom up to maxZoom on a background thread, and
     * shows the count and size in tvInfo.
     */
    private fun estimateTiles(minZoom: Int, maxZoom: Int) {
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void?): String {
                val tileCnt = walker!!.countTiles(mapInfo!!.minZoom, maxZoom)
                // Each tile is charged as maxBitmapSize rounded up to whole blocks, and an exact
                // multiple still gets an extra block. For example, 20000 bytes with 4096-byte
                // blocks gives 4+1 = 5 blocks, or 20480 bytes per tile.
                return tileCnt.toString() + " tiles (~" + FileUtils.formatFileSize(tileCnt * ((mapInfo!!.maxBitmapSize / blockSize) + 1) * blockSize) + ")"
            }

            override fun onPostExecute(result: String) {
                tvInfo.setText(result)
                sbStop.setEnabled(true)
                if (positiveButton != null)
                    positiveButton!!.setEnabled(true)
            }

            /**
             * The seekbar and Start are disabled while counting, so the range and the download
             * cannot change under a running estimate.
             */
            override fun onPreExecute() {
                tvInfo.setText(R.string.op_in_progress)
                sbStop.setEnabled(false)
                if (positiveButton != null)
                    positiveButton!!.setEnabled(false)
            }
        }.execute()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // do nothing for now
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // do nothing
    }

    /**
     * The stop zoom is committed only when the thumb is released. A value not above minZoom snaps
     * back, so with minZoom 3, releasing at 3 restores the previous stop zoom.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val value = seekBar.getProgress()
        if (seekBar == sbStop) {
            if (value > minZoom) {
                stopZoom = value
                // Unlike the range shown at setup and on layer change, this label shows only the
                // stop zoom.
                tvZoomStop.setText(stopZoom.toString())
                estimateTiles(minZoom, stopZoom)
            } else {
                seekBar.setProgress(stopZoom)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A fresh client is made on every resume to pair with the release in onPause.
        taskRunner = LongRunningTaskClient(activity!!, null, null)
    }

    override fun onPause() {
        super.onPause()
        taskRunner?.release()
    }

    override fun onStart() {
        super.onStart()
        val dlg = dialog as AlertDialog
        if (null != dlg) {
            // super.onStart shows the dialog, so its buttons exist by this point. Start stays
            // disabled until the first estimate completes.
            positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE) as Button
            positiveButton!!.setEnabled(false)
        }
    }

    companion object {

        /**
         * Argument keys read in onCreateDialog.
         */
        private const val ARG_TYPE = "type"
        private const val ARG_TRACK_ROUTE_ID = "trackOrRouteId"
    }
}
