/*
 * Shows one bulk-downloaded tile cache entry on a map preview. onCreateView loads the entry from
 * the "_id" argument, centers and zooms the child TileMapPreviewFragment on its bounding box, and
 * overlays the box, track or route depending on the entry type. If the entry's tile source cannot
 * be resolved, an error panel appears whose button deletes the cached data through a
 * LongRunningTaskClient. That client is created in onResume and released in onPause.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.miberen.mapapp.lrt.DeleteBulkdownloadTask
import com.miberen.mapapp.lrt.LongRunningTaskClient
import com.miberen.mapapp.util.GeoUtils
import com.miberen.mapapp.model.AGeoPoint

class CacheCoverageFragment : Fragment(), TileMapPreviewFragment.ZoomListener, LongRunningTaskClient.ConnectionListener {

    private var taskRunner: LongRunningTaskClient? = null
    /**
     * Loaded from the "_id" argument in onCreateView; while it is null the delete button does
     * nothing.
     */
    private var cacheEntry: BulkDownloadDatabase.BulkDownloadInfo? = null

    private lateinit var mapPreviewFrag: TileMapPreviewFragment

    private lateinit var tvWarning: TextView
    private lateinit var errorContainer: View
    private lateinit var tvError: TextView
    private lateinit var btResolveError: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        var handledArgs = false

        val view = inflater.inflate(R.layout.cache_coverage_fragment, container, false)

        mapPreviewFrag = childFragmentManager.findFragmentById(R.id.map) as TileMapPreviewFragment
        assert(mapPreviewFrag != null)

        val display = (activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        // The shorter screen side is used for both width and height, so the computed zoom fits the
        // box into a square that suits either orientation.
        val shortSide = Math.min(display.height, display.width)

        val tvInfo = view.findViewById<TextView>(R.id.tv_info)
        val tvZoom = view.findViewById<TextView>(R.id.tv_zoom)

        tvWarning = view.findViewById(R.id.tv_warning)
        errorContainer = view.findViewById(R.id.container_error)
        tvError = view.findViewById(R.id.tv_error)
        btResolveError = view.findViewById(R.id.bt_delete)
        btResolveError.setOnClickListener {
            if (cacheEntry != null) {
                runDeleteTask(cacheEntry)
            }
        }

        val args = arguments
        // Without an "_id" argument, or when the tile source is missing, handledArgs stays false
        // and the preview falls back to plain initialize.
        if (args != null && args.containsKey("_id")) {
            val db = BulkDownloadDatabase.getInstance(activity!!)
            cacheEntry = db.getDownloadById(args.getLong("_id"))

            val tileSource = db.getTileCacheInfo(activity!!, cacheEntry!!)
            // A null tile source means the entry's map layer no longer exists, so the button is
            // relabelled to delete the cached data.
            if (tileSource == null) {
                btResolveError.setText(R.string.delete_cached_data)
                val text = StringBuilder(getString(R.string.error_occurred)).append("\n").append(getString(R.string.map_layer_no_longer_exists)).toString()
                showError(text)
            } else {
                handledArgs = true

                val mapCenter = AGeoPoint()
                cacheEntry!!.bbox!!.center(mapCenter)
                val zoom = GeoUtils.zoomForBox(cacheEntry!!.bbox!!, shortSide, shortSide, cacheEntry!!.baseScale, cacheEntry!!.toZoom, tileSource.tileSize)

                val initConfig = TileMapPreviewFragment.InitConfig(tileSource, mapCenter.latitude, mapCenter.longitude, zoom, true, true, true)
                initConfig.isShowZoomAnimation = false
                mapPreviewFrag.applyInitConfig(activity!!, initConfig)

                val textBuilder = StringBuilder(cacheEntry!!.name)
                // The entry type picks the overlay: "bbox" highlights the box, "track_min" draws
                // the loaded track and adds its owner's name when there is one, and "route_min"
                // draws the route and adds its name. Any other type shows only the entry name.
                if ("bbox" == cacheEntry!!.type) {
                    mapPreviewFrag.showBBoxHighlight(cacheEntry!!.bbox!!)
                } else if ("track_min" == cacheEntry!!.type) {
                    val trackSet = TrackManager.getInstance(activity!!).loadTrack(cacheEntry!!.itemId)!!
                    mapPreviewFrag.showTrackOverlay(trackSet, false)

                    textBuilder.append("\n")
                            .append(getString(R.string.track))
                    if (trackSet.owner != null) {
                        textBuilder.append(" ").append(trackSet.owner.name)
                    }
                } else if ("route_min" == cacheEntry!!.type) {
                    mapPreviewFrag.showTrack(cacheEntry!!.itemId, true)

                    val route = RouteStore.getInstance(context!!).getRoute(cacheEntry!!.itemId)!!
                    textBuilder
                            .append("\n")
                            .append(getString(R.string.route))
                            .append(" ")
                            .append(route.name)
                }

                tvInfo.text = textBuilder.toString()

                // Reads as the zoom-level label, a space, then the range, e.g. "5 - 12" for an
                // entry cached from zoom 5 to 12.
                tvZoom.text = StringBuilder()
                        .append(getString(R.string.zoomlevel))
                        .append(' ')
                        .append(cacheEntry!!.fromZoom)
                        .append(" - ")
                        .append(cacheEntry!!.toZoom)
                        .toString()
            }
        }

        if (!handledArgs) {
            mapPreviewFrag.initialize(activity!!)
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        // Paired with creation in onResume, so a new client is built each time the fragment
        // resumes.
        taskRunner?.release()
    }

    override fun onResume() {
        super.onResume()
        taskRunner = LongRunningTaskClient(activity!!, null, this)
    }

    override fun onConnected() {
    }

    override fun onZoomChanged(zoomlevel: Int) {
        // The warning fades in whenever the preview zoom leaves the inclusive fromZoom..toZoom
        // range; with 5..12, zoom 13 or 4 shows it and 12 hides it.
        if (zoomlevel > cacheEntry!!.toZoom || zoomlevel < cacheEntry!!.fromZoom) {
            tvWarning.text = "${getString(R.string.err_out_of_range)} !"
            ViewHelper.fadeIn(activity, tvWarning)
        } else {
            ViewHelper.fadeOut(activity!!, tvWarning)
        }
    }

    private fun showError(text: String) {
        tvError.text = text
        errorContainer.visibility = View.VISIBLE
    }

    /**
     * Run a task to delete the cache entry.
     */
    private fun runDeleteTask(entry: BulkDownloadDatabase.BulkDownloadInfo?) {
        val task = DeleteBulkdownloadTask(activity!!, entry!!, null)
        // Runs through the client created in onResume.
        taskRunner!!.execute(activity!!, fragmentManager!!, task, true)
    }

    companion object
}
