/*
 * Shows a small status panel for the map's tiled overlay and keeps it in step with the map. A
 * Handler polls once a second. On each tick it compares the map's zoom level with the tile cache's
 * zoom range, checks whether the visible area meets a bounded cache's bounds, and looks at pending
 * tile requests. It then applies the resulting state to the views, but only when the state
 * changes. Polling starts in onActivityCreated and stops in onDestroy, and tileCache and state are
 * shared between the lifecycle methods and the handler.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.miberen.mapapp.dialog.ActionDialogFragment
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.ui.AProgressbar

class TileOverlayStateFragment : Fragment() {

    enum class TileOverlayState {
        NOT_VISIBLE, NO_DATA_AT_GIVEN_ZOOM, NO_DATA_AT_GIVEN_BOUNDS, LOADING_TILES
    }

    private lateinit var rootView: View
    private lateinit var tvTitle: TextView
    private lateinit var tvNote: TextView
    private lateinit var tvZoomLevels: TextView
    private lateinit var progressbar: AProgressbar

    private var mapView: MapView? = null
    private var tileCache: TileProvider? = null

    /**
     * Drives the poll loop: every tick re-posts message 0 to itself, so the loop runs until that
     * message is removed.
     */
    private var handler: Handler? = StateHandler()
    /**
     * Last state applied to the views; it starts as NOT_VISIBLE to match the root view, which
     * onCreateView creates as GONE.
     */
    private var state = TileOverlayState.NOT_VISIBLE

    private inner class StateHandler : Handler() {

        /**
         * Reused on every tick by hasTilesOutOfBounds instead of allocating a new box.
         */
        private val bounds = BBox()

        private fun setLeftIcon(view: TextView, resId: Int) {
            view.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
        }

        /**
         * Does nothing when b equals the current state, so views are touched only on transitions.
         * For example, going from NOT_VISIBLE to LOADING_TILES shows the progress bar and loading
         * note, hides the zoom range, and then fades the panel in. Entering NOT_VISIBLE only fades
         * the panel out and leaves the texts as they were.
         */
        private fun updateState(b: TileOverlayState) {
            if (state != b) {
                when (b) {
                    TileOverlayState.NO_DATA_AT_GIVEN_ZOOM -> {
                        progressbar.visibility = View.GONE
                        tvZoomLevels.visibility = View.VISIBLE
                        setLeftIcon(tvNote, R.drawable.ic_warning_orange_16dp)
                        tvNote.text = "No data at given zoom level"
                    }
                    TileOverlayState.NO_DATA_AT_GIVEN_BOUNDS -> {
                        progressbar.visibility = View.GONE
                        tvZoomLevels.visibility = View.GONE
                        setLeftIcon(tvNote, R.drawable.ic_warning_orange_16dp)
                        tvNote.text = "No data at current location"
                    }
                    TileOverlayState.LOADING_TILES -> {
                        progressbar.visibility = View.VISIBLE
                        tvZoomLevels.visibility = View.GONE
                        setLeftIcon(tvNote, R.drawable.ic_file_download_black_16dp)
                        tvNote.setText(R.string.loading_please_wait)
                    }
                    TileOverlayState.NOT_VISIBLE -> ViewHelper.fadeOut(context, rootView)
                }

                // Compared with the old state before it is replaced below; b cannot be NOT_VISIBLE
                // here because of the equality check, so this fires on every move out of the
                // hidden state.
                if (state == TileOverlayState.NOT_VISIBLE) {
                    ViewHelper.fadeIn(context, rootView)
                }

                state = b
            }
        }

        /*
         * Returns 'true' if the current map bounds do not intersect
         * the bounds of the tile cache.
         */
        private fun hasTilesOutOfBounds(): Boolean {
            val tc = tileCache
            // Caches that are not a BoundedTileSource never count as out of bounds, so only zoom
            // and pending requests decide their state.
            if (tc !is BoundedTileSource) return false

            // The shared box is handed to the map view before the intersection test; mapView must
            // already be set, which handleMessage relies on since it reads the zoom level first.
            mapView!!.zoomToBox(bounds)
            return !bounds.intersects(tc.bounds)

        }

        /**
         * Decides the state in priority order: a zoom outside the cache range wins over bounds,
         * and bounds win over loading. With a range of 5 to 12, zoom 14 gives
         * NO_DATA_AT_GIVEN_ZOOM. Zoom 10 inside the bounds with 3 pending requests gives
         * LOADING_TILES, and with 0 pending requests gives NOT_VISIBLE.
         */
        override fun handleMessage(msg: Message) {
            if (tileCache != null) {
                val zoomLevel = mapView!!.zoomLevel
                val newState =
                        if (zoomLevel < tileCache!!.minZoom) TileOverlayState.NO_DATA_AT_GIVEN_ZOOM
                        else if (zoomLevel > tileCache!!.maxZoom) TileOverlayState.NO_DATA_AT_GIVEN_ZOOM
                        else if (hasTilesOutOfBounds()) TileOverlayState.NO_DATA_AT_GIVEN_BOUNDS
                        else if (mapView == null) TileOverlayState.NOT_VISIBLE // shouldn't happen as we check above

                        // the one who loads tiles will have some pending requests
                        else if (mapView!!.pendingRequests > 0) TileOverlayState.LOADING_TILES

                        // all tiles are loaded and will be hidden
                        else TileOverlayState.NOT_VISIBLE

                updateState(newState)
            } else if (mapView != null) {
                // With no cache yet, this tick only fetches it from the map view; the state is
                // first evaluated on the next tick.
                tileCache = mapView!!.tiledOverlayTileCache
            }

            // Reschedules on every path, including when both the cache and the map view are
            // missing.
            sendEmptyMessageDelayed(0, 1000L)
        }
    }

    private fun findMapView(): ScreenTileMapView {
        val activity = activity as TileMapActivity
        return activity.getMapView(0) as ScreenTileMapView
    }

    private fun findTileCache(): TileProvider? {
        val mapView = findMapView()
        return mapView.tiledOverlayTileCache
    }

    /**
     * For minZoom 3 and maxZoom 17 this gives "(3 - 17)".
     */
    private fun formatZoomRange(hv: TileProvider): String {
        return "(${hv.minZoom} - ${hv.maxZoom})"
    }

    /**
     * A null provider is ignored and leaves the current title, range and cache in place; otherwise
     * the next tick evaluates against the new provider.
     */
    fun showTileCacheInfo(tileProvider: TileProvider?) {
        if (tileProvider != null) {
            tvTitle.text = tileProvider.getDisplayName(context)
            tvZoomLevels.text = formatZoomRange(tileProvider)
            tileCache = tileProvider
        }
    }

    /**
     * Unlike onCreateView, this casts without null checks: the activity must be a TileMapActivity
     * whose first map view is a ScreenTileMapView. A null cache keeps any provider that
     * showTileCacheInfo has already set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.mapView = findMapView()

        val hv = findTileCache()
        if (hv != null) {
            this.tileCache = hv
        }

        // Start checking the state
        handler!!.sendEmptyMessage(0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.frag_tiledoverlay_state, container, false)
        rootView.visibility = View.GONE

        tvTitle = rootView.findViewById<View>(R.id.tv_title) as TextView
        tvNote = rootView.findViewById<View>(R.id.tv_note) as TextView
        tvZoomLevels = rootView.findViewById<View>(R.id.tv_zoomlevels) as TextView
        progressbar = rootView.findViewById<View>(R.id.progress) as AProgressbar

        // Fills the title and zoom range early when a cache is already available; if the activity
        // is null here, both texts are left unset.
        val activity = activity as TileMapActivity?
        val screenMapView = if (activity != null) activity.getMapView(0) as ScreenTileMapView? else null
        val hv = screenMapView?.tiledOverlayTileCache
        if (hv != null) {
            tvTitle.text = hv.getDisplayName(context)
            tvZoomLevels.text = formatZoomRange(hv)
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // When this preference is true, the panel sits at the parent's bottom with a dip96 bottom
        // margin; otherwise it sits below the toolbar container. In both cases it matches the
        // container's width through left and right alignment.
        val tbAtBottom = prefs.getBoolean("map_tb_bottom", false)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.toolbar_container)
        params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.toolbar_container)
        if (tbAtBottom) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.dip96))
        } else {
            params.addRule(RelativeLayout.BELOW, R.id.toolbar_container)
        }
        rootView.layoutParams = params

        // Only the two no-data states open the dialog; taps while loading or hidden do nothing.
        rootView.setOnClickListener {
            when (state) {
                TileOverlayState.NO_DATA_AT_GIVEN_BOUNDS,
                TileOverlayState.NO_DATA_AT_GIVEN_ZOOM -> {
                    val b = ActionDialogFragment()
                    val args = Bundle()
                    args.putString("title", getString(R.string.dlg_map_out_of_bounds_title))
                    args.putString("msg", getString(R.string.dlg_map_out_of_bounds_msg))
                    args.putString("bt.pos.txt", getString(R.string.set_map_to_bounds))
                    args.putString("bt.neg.txt", getString(R.string.disable))
                    args.putInt("action", 623476)
                    b.arguments = args
                    DialogUtils.showDialogIfAlive(this@TileOverlayStateFragment.activity, b)
                }
                else -> {}
            }
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        tileCache = null
        // Clearing queued messages before dropping the reference keeps handleMessage from running
        // again and re-posting itself.
        handler!!.removeMessages(0)
        handler = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the title survives recreation. It is restored in onViewStateRestored, which runs
        // after onCreateView and so overrides the title that onCreateView set from the cache.
        outState.putString("title", tvTitle.text.toString())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null && savedInstanceState.containsKey("title")) {
            tvTitle.text = savedInstanceState.getString("title")
        }
    }

    companion object {
    }
}
