/*
 * Shows a dialog that estimates, downloads and records map tiles for a bounding box over a chosen
 * zoom range. It can also hand the work to a long-running background task. onCreate reads the tile
 * provider, bbox, start zoom and scale from the arguments. onCreateView wires the views and calls
 * initWithBBox, which builds the TileDownloader and the first size estimate. The action button
 * starts the downloader and posts message 1, whose handler refreshes the progress views and may
 * repost itself after 500 ms depending on the downloader's isFinished flag. Network callbacks stop
 * the download, and some completed or cancelled runs are stored in BulkDownloadDatabase, named by
 * a reverse-geocoded place when a network is up.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.miberen.mapapp.dialog.ActionDialogFragment
import com.miberen.mapapp.lrt.LongRunningTaskClient
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.search.NominatimAddressHelper
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileUtils
import com.miberen.mapapp.util.ScreenUtil
import com.miberen.mapapp.util.ViewUtil
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.DecimalFormat

/**
 * Listens for network changes so a running download can be stopped, and for the task client's
 * connection so it can tell whether background downloads are offered.
 */
class BulkDownloadFragment : DialogFragment(), NetworkChangeReceiver.NetworkListener,
    LongRunningTaskClient.ConnectionListener {

    companion object {}

    /**
     * Set from the task client's busy flag in onConnected, and copied into canRunInBackground
     * there.
     */
    private var taskRunning = false

    private var networkMonitor: NetworkChangeReceiver? = null

    private var longRunningTaskManager: LongRunningTaskClient? = null

    /**
     * When true, starting a download turns the action button into a run-in-background button
     * instead of disabling it.
     */
    private var canRunInBackground = false

    private var requestQueue: RequestQueue? = null

    private lateinit var viewSwitcher: ViewSwitcher

    private lateinit var viewSwitcherBottom: ViewSwitcher

    private lateinit var description: TextView

    private lateinit var tvMinZoom: TextView

    private lateinit var tvMaxZoom: TextView

    private lateinit var seekBar: SeekBar

    private lateinit var dlProgressPercent: TextView

    private lateinit var dlProgressTiles: TextView

    private lateinit var tileCount: TextView

    private lateinit var details2: TextView

    private lateinit var details3: TextView

    private lateinit var cancelButton: Button

    private lateinit var actionButton: Button

    private lateinit var progressBar: ProgressBar

    private lateinit var tcInfo: TileProvider

    private lateinit var bbox: BBox

    private var zoomStart: Int = 0

    /**
     * Passed through unchanged to the database record and to the background task.
     */
    private var baseScale: Float = 0.toFloat()

    private var zoomEnd: Int = 0

    private var cacheDir: File? = null

    private var availableBytes: Long = 0

    private var totalTiles: Int = 0

    /**
     * Assigned from FileUtils.getAvailableSpaceForFile; the handler subtracts the downloader's
     * estimated bytes from it and stops the download when less than 1 MB would remain.
     */
    private var totalBytes: Long = 0

    private lateinit var bulkDownload: TileDownloader

    /**
     * -1 means no database row exists yet; startBackgroundDownload inserts a row in that case and
     * updates the stored row otherwise.
     */
    private var downloadId = -1L

    /**
     * Selects what the action button does. It moves to RUN_IN_BG only when canRunInBackground is
     * true, and the handler sets it back to DOWNLOAD.
     */
    private var actionState = ActionState.DOWNLOAD

    /**
     * The percent sign makes DecimalFormat multiply by 100, so a fraction of 0.426 is shown as "43
     * %".
     */
    private val percentFormat = DecimalFormat("0 %")

    /**
     * A downgraded connection and a lost connection are handled the same way, through
     * stopOnNetworkChange.
     */
    override fun onConnectionDowngraded(netInfo: NetworkInfo) {
        stopOnNetworkChange()
    }

    override fun onConnected() {
        taskRunning = longRunningTaskManager!!.isBusy
        canRunInBackground = taskRunning
    }

    override fun onConnectionUpgraded(netInfo: NetworkInfo) {
    }

    override fun onConnectivityLost() {
        stopOnNetworkChange()
    }

    init {
        // Back presses and touches outside do not close the dialog, so it closes only through
        // dismiss calls in this class.
        isCancelable = false
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Locking orientation keeps a rotation from recreating the activity while the dialog is
        // attached; onDetach unlocks it again.
        ScreenUtil.setOrientationLocked(requireActivity(), true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = arguments
        if (extras != null) {
            // tcId and bboxString must be present: tcInfo and bbox are lateinit and are read in
            // initWithBBox from onCreateView.
            if (extras.containsKey("tcId")) {
                val tcId = extras.getLong("tcId")
                // The !! throws if the layer manager returns no tile cache for this id.
                tcInfo = LayerManager.getInstance(requireActivity()).getTileCacheInfo(requireActivity(), tcId)!!
            }
            if (extras.containsKey("bboxString")) {
                val bbString = extras.getString("bboxString")
                bbox = BBox.parseBBox(bbString)
            }
            if (extras.containsKey("zoomStart")) {
                // This value is replaced in initWithBBox by the map view's current zoom level.
                zoomStart = extras.getInt("zoomStart")
            }
            if (extras.containsKey("baseScale")) {
                baseScale = extras.getFloat("baseScale")
            }
        }
        // Each new dialog starts with no stored database row.
        downloadId = -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog!!.setTitle(R.string.cache_map)
        val v = inflater.inflate(R.layout.frag_bulkdownload, container, false)

        description = v.findViewById(R.id.blk_desc)
        viewSwitcher = v.findViewById(R.id.viewswitcher)
        viewSwitcherBottom = v.findViewById(R.id.viewswitcher_bottom)
        tvMinZoom = v.findViewById(R.id.min)
        tvMaxZoom = v.findViewById(R.id.max)
        seekBar = v.findViewById(R.id.seekbar)
        dlProgressPercent = v.findViewById(R.id.percent)
        dlProgressTiles = v.findViewById(R.id.details)
        tileCount = v.findViewById(R.id.tilecount)
        details2 = v.findViewById(R.id.details2)
        details3 = v.findViewById(R.id.details3)


        cancelButton = v.findViewById(R.id.bt_cancel)
        actionButton = v.findViewById(R.id.bt_action)
        progressBar = v.findViewById(R.id.progressbar)

        // The seek bar holds an offset above zoomStart, not an absolute zoom level; initWithBBox
        // sets its maximum.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progressZoomOffset: Int, fromUser: Boolean) {
                if (fromUser) {
                    // zoomEnd is the deepest zoom level to download. For example, zoomStart 12
                    // plus offset 3 gives 15.
                    zoomEnd = zoomStart + progressZoomOffset
                    updateEstimate(zoomEnd)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // While a download is running, the first click stops it and relabels the button "close"; a
        // click when nothing is running dismisses the dialog.
        cancelButton.setOnClickListener(
            object : View.OnClickListener {

                override fun onClick(v: View) {
                    if (bulkDownload.isRunning) {
                        // Runs of at least 10 newly created tiles are stored before stopping;
                        // smaller runs are dropped without a database row.
                        if (bulkDownload.tilesCreated >= 10) {
                            startBackgroundDownload()
                        }
                        bulkDownload.stopDownload()
                        resetProgressViews()
                        cancelButton.setText(R.string.close)
                    } else {
                        dismiss()
                    }
                }
            }
        )

        actionButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                when (actionState) {
                    ActionState.DOWNLOAD -> {
                        if (!bulkDownload.isRunning) {
                            // networkMonitor is created in onResume, so it is set whenever the
                            // dialog can be clicked.
                            if (!networkMonitor!!.isConnected) {
                                Toast.makeText(requireActivity(), R.string.no_network_connection, Toast.LENGTH_LONG).show()
                                return
                            }
                            // For example, zoomStart 12 with progress 3 gives zoomEnd 15, and
                            // totalTiles counts the tiles of levels 12 through 15 and becomes the
                            // progress bar's maximum.
                            zoomEnd = zoomStart + seekBar.progress
                            totalTiles = bulkDownload.countTiles(zoomStart, zoomEnd).toInt()
                            progressBar.max = totalTiles
                            bulkDownload.startDownload(zoomStart, zoomEnd)
                            cancelButton.setText(android.R.string.cancel)

                            /*
                             * if downloads can be continued in the background, change the button text to
                             * given that option. Otherwise only accept the cancel button. Disable the
                             * first button because the download is running.
                             */
                            if (canRunInBackground) {
                                actionButton.setText(R.string.run_in_bg)
                                actionState = ActionState.RUN_IN_BG
                            } else {
                                ViewUtil.INSTANCE.setButtonEnabledState(actionButton, false)
                            }
                            resetProgressViews()

                            // Message 1 starts the refresh loop in the handler.
                            handler.sendMessage(handler.obtainMessage(1))
                        }
                    }
                    ActionState.RUN_IN_BG -> {
                        // Any exception while handing off is logged, and the dialog is still
                        // dismissed afterwards.
                        try {
                            // The foreground download is stopped before the same bbox and zoom
                            // range are handed to the long-running task. downloadId may still be -1 if
                            // nothing was stored.
                            bulkDownload.stopDownload()
                            val t = CacheMapBBoxLongRunningTask(
                                requireActivity(),
                                tcInfo,
                                bbox,
                                zoomStart,
                                zoomEnd,
                                baseScale,
                                downloadId
                            )
                            longRunningTaskManager!!.execute(requireActivity(), fragmentManager!!, t)
                        } catch (e: Exception) {
                            AppLog.logException(e)
                        }
                        dismiss()
                    }
                }
            }
        })

        initWithBBox(bbox)

        return v
    }

    override fun onDetach() {
        ScreenUtil.setOrientationLocked(requireActivity(), false)
        (activity as TileMapActivity).getOverlayManager().removeLayer(14)
        super.onDetach()
    }

    override fun onPause() {
        super.onPause()
        // These release calls pair with onResume, which builds a fresh client and receiver on
        // every resume.
        longRunningTaskManager?.release()
        networkMonitor?.unregister()
    }

    override fun onResume() {
        super.onResume()
        longRunningTaskManager = LongRunningTaskClient(requireActivity(), null, this)
        networkMonitor = NetworkChangeReceiver(requireActivity(), this)
    }

    private fun updateEstimate(targetZoom: Int) {
        val tiles = bulkDownload.countTiles(zoomStart, targetZoom)
        // The estimate multiplies the tile count by the provider's maximum bitmap size, for
        // example 2000 tiles at 20 KB each come to about 40 MB. trim then drops leading and
        // trailing characters at or below a space.
        var sizeLabel = FileUtils.getSizeLabel(tiles * tcInfo.maxBitmapSize.toLong())
        sizeLabel = sizeLabel.trim { it <= ' ' }
        tileCount.text = TextFormatter.formatHtml(activity, R.string.blk_tilecount_estsize_0_0, tiles, sizeLabel)
        description.text = TextFormatter.formatHtml(activity, R.string.blk_desc_0_0, zoomStart, targetZoom)
        // Every new estimate re-enables the action button, including one made after a finished
        // download had disabled it.
        ViewUtil.INSTANCE.setButtonEnabledState(actionButton, true)
    }

    /**
     * Once the bbox is calculated, initialize the downloader and update estimates.
     */
    private fun initWithBBox(box: BBox) {
        cacheDir = AppUtils.getAppRootDir(requireActivity())
        availableBytes = FileUtils.getBlockSizeForPath(cacheDir)
        totalBytes = FileUtils.getAvailableSpaceForFile(cacheDir)
        // The downloader writes below the app root directory found above.
        bulkDownload = TileDownloader(requireContext(), tcInfo, box, cacheDir!!)

        // Assumes the host is a TileMapActivity whose map view is a ScreenTileMapView, and the
        // casts throw otherwise.
        val mv = (activity as TileMapActivity).getMapView() as ScreenTileMapView
        zoomStart = mv.zoomLevel
        tvMinZoom.text = zoomStart.toString()
        tvMaxZoom.text = tcInfo.maxZoom.toString()
        // For example, map zoom 12 and provider maximum 18 give a seek range of 0 to 6.
        val diff = tcInfo.maxZoom - zoomStart
        seekBar.max = diff

        dlProgressPercent.text = "0%"
        details2.text = ""
        details3.text = ""
        tileCount.text = ""

        resetProgressViews()

        // Defaults to one level deeper than the map, capped at maxZoom: map zoom 18 with maximum
        // 18 gives target 18 and progress 0.
        val targetZoom = Math.min(mv.zoomLevel + 1, tcInfo.maxZoom)
        updateEstimate(targetZoom)

        // A progress change made in code reports fromUser as false, so the listener leaves zoomEnd
        // unchanged here. zoomEnd is set only when the user moves the bar or starts a download.
        seekBar.progress = targetZoom - zoomStart
    }

    /**
     * Stores the download under the given location name, or under the formatted bbox center if there is none.
     */
    private fun startDownload(locationName: String?) {
        // The dialog may be closed before the place-name lookup answers: its views keep the context.
        val ctx = viewSwitcherBottom.context
        // Without a place name, the bbox center is formatted with the user's coordinate format and
        // a space separator.
        var locName = locationName
        if (locName == null) {
            val prefs = CoordinateFormatFactory.formatFromPreferences(ctx)
            val center = AGeoPoint()
            bbox.center(center)
            locName = prefs.formatPoint(center, " ")
        }
        // The returned row id is kept, so later calls to startBackgroundDownload update this row
        // instead of inserting a new one.
        downloadId = BulkDownloadDatabase.getInstance(ctx).insertBboxDownload(
            ctx,
            locName,
            null,
            tcInfo,
            bbox,
            zoomStart,
            zoomEnd,
            baseScale,
            totalTiles.toLong(),
            bulkDownload.tilesCreated.toLong(),
            bulkDownload.tilesExisting.toLong(),
            bulkDownload.tilesSkipped.toLong(),
            bulkDownload.bytesWritten
        )
    }

    private fun resetProgressViews() {
        dlProgressPercent.text = ""
        dlProgressTiles.text = ""
        // Child 1 is shown once the downloader reports finished, and child 0 otherwise.
        viewSwitcher.displayedChild = if (bulkDownload.isFinished) 1 else 0
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private val handler = object : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // Once the fragment is detached the context is null, nothing is reposted, and
                    // the loop ends.
                    val ctx = context
                    if (ctx != null) {
                        val loaded = FileUtils.getSizeLabel(bulkDownload.estimatedBytes)
                        // For example, 500 MB in totalBytes and 120 MB estimated leave 380 MB, far
                        // above the 1 MB stop threshold.
                        val remainingBytes = totalBytes - bulkDownload.estimatedBytes
                        val remaining = FileUtils.getSizeLabel(remainingBytes)
                        details3.text = TextFormatter.formatHtml(ctx, R.string.blk_prg_msg_size_0_0, loaded, remaining)
                        progressBar.progress = bulkDownload.tilesDone

                        // The fraction is capped at 1.0, so 1200 tiles done out of 1000 still
                        // shows 100 %.
                        val fraction = Math.min(1.0, bulkDownload.tilesDone.toDouble() / totalTiles.toDouble())

                        dlProgressPercent.text = percentFormat.format(fraction)
                        dlProgressTiles.text = bulkDownload.tilesDone.toString() + " / " + totalTiles.toString()
                        details2.text = TextFormatter.formatHtml(
                            ctx, R.string.blk_prg_msg_0_0_0,
                            Integer.toString(bulkDownload.tilesCreated),
                            Integer.toString(bulkDownload.tilesExisting),
                            Integer.toString(bulkDownload.tilesSkipped)
                        )

                        /* if available space drops below 1 MB stop the download */
                        if (remainingBytes < 1024 * 1024) {
                            bulkDownload.stopDownload()

                            resetProgressViews()

                            val warningDialog = ActionDialogFragment()
                            val args = Bundle()
                            args.putString("title", getString(R.string.dlg_wrn_sdcard_space_title))
                            args.putString("msg", getString(R.string.dlg_wrn_sdcard_space_msg))
                            args.putBoolean("bt.neg.visible", false)
                            warningDialog.arguments = args
                            DialogUtils.showDialogIfAlive(activity, warningDialog)
                        }
                        if (bulkDownload.isFinished) {
                            sendMessageDelayed(obtainMessage(1), 500)
                        } else {
                            // This drops any refresh still queued before the end-of-run handling.
                            removeMessages(1)

                            /*
                             * if the download could have been moved to the background, set the
                             * button text to 'Download' again.
                             */
                            if (canRunInBackground) {
                                actionButton.setText(R.string.download)
                                actionState = ActionState.DOWNLOAD
                            }
                            resetProgressViews()
                            // For example, with 500 total tiles, 320 created, 180 existing and 0
                            // skipped, the run is complete: the button reads "close", the action
                            // button is disabled and the run is stored. With even one tile
                            // skipped, the action button is re-enabled instead.
                            if (bulkDownload.tilesCreated + bulkDownload.tilesExisting >= totalTiles && bulkDownload.tilesSkipped == 0) {
                                cancelButton.setText(R.string.close)
                                ViewUtil.INSTANCE.setButtonEnabledState(actionButton, false)
                                startBackgroundDownload()
                            } else {
                                ViewUtil.INSTANCE.setButtonEnabledState(actionButton, true)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun startBackgroundDownload() {
        // The first call goes through the place-name lookup to insert a row, and later calls only
        // refresh the counts of the stored row.
        if (downloadId == -1L) {
            fetchAddressAndDownload()
        } else {
            BulkDownloadDatabase.getInstance(requireActivity()).updateDownloadStats(
                requireActivity(),
                downloadId,
                null,
                tcInfo,
                zoomStart,
                zoomEnd,
                totalTiles.toLong(),
                bulkDownload.tilesCreated.toLong(),
                bulkDownload.tilesExisting.toLong(),
                bulkDownload.tilesSkipped.toLong(),
                bulkDownload.bytesWritten
            )
        }
    }

    private fun fetchAddressAndDownload() {
        val center = AGeoPoint()
        bbox.center(center)
        // Connectivity is checked here directly through ConnectivityManager rather than through
        // networkMonitor. Offline, the row is stored at once under the coordinate name.
        val cm = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val isConnectedToNetwork = activeNetwork?.isConnected == true
        if (isConnectedToNetwork) {
            reverseGeocode(center.latitude, center.longitude)
        } else {
            startDownload(null)
        }
    }

    private fun getRequestQueue(): RequestQueue {
        // Created on first use and stopped once a lookup has answered.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(activity)
        }
        return requestQueue!!
    }

    private fun stopRequestQueue() {
        requestQueue?.stop()
        requestQueue = null
    }

    private fun reverseGeocode(lat: Double, lon: Double) {
        // Child 1 of the bottom switcher is shown during the lookup, and both the success and
        // error paths switch back to 0.
        viewSwitcherBottom.displayedChild = 1

        val addressHelper = NominatimAddressHelper(requireContext())
        val url = addressHelper.reverseUrl(lat, lon)

        val req = JsonObjectRequest(
            Request.Method.GET, url, null,
            Response.Listener<JSONObject> { response ->
                var addressStr: String? = null
                try {
                    val adr = response.getJSONObject("address")
                    // Joins the county, state, country and continent values from the "address"
                    // object. On a JSON error addressStr stays null, and startDownload falls back
                    // to coordinates.
                    addressStr = NominatimAddressHelper.joinValues(
                        adr,
                        "county",
                        "state",
                        "country",
                        "continent"
                    )
                } catch (e: JSONException) {
                    AppLog.logException(e)
                }
                stopRequestQueue()
                startDownload(addressStr)
                viewSwitcherBottom.displayedChild = 0
            },
            Response.ErrorListener { error ->
                handler.post {
                    stopRequestQueue()
                    startDownload(null)
                    viewSwitcherBottom.displayedChild = 0
                }
            }
        )
        // Uses a 1000 ms timeout, one retry and a backoff multiplier of 1, so a slow lookup gives
        // up after two short attempts.
        req.setRetryPolicy(DefaultRetryPolicy(1000, 1, 1f))
        getRequestQueue().add(req)
    }

    /**
     * Called if the connectivity was lost or changed to a lower connectivity.
     */
    private fun stopOnNetworkChange() {
        // The view reset and toast are posted to the button's UI queue instead of running inside
        // the network callback.
        bulkDownload.stopDownload()
        actionButton.post {
            resetProgressViews()
            Toast.makeText(requireActivity(), R.string.stopped_due_to_network_change, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * DOWNLOAD starts a foreground download, and RUN_IN_BG hands the same bbox and zoom range to
     * the long-running task and closes the dialog.
     */
    enum class ActionState {
        DOWNLOAD, RUN_IN_BG
    }
}
