/*
 * Shows a dialog with a tile map, lets the user frame a crop overlay on it, and hands the
 * overlay's bounds to the host activity or target fragment. onCreateView finds the views and wires
 * the buttons. onActivityCreated sets up the tile source, and its onMessage callback initializes
 * the map. The map then calls onMapChanged, which creates and adds the overlay. The checkbox,
 * touch and set-button handlers all use bboxOverlay with !!, so they expect onMapChanged to have
 * run already.
 */
package com.miberen.mapapp

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.overlay.CropOverlay
import com.miberen.mapapp.ui.SMZoomControls

/**
 * Pick a bounding box on a map
 */
class SpecifyBBoxOnMapDialogFragment : DialogFragment() {

    private var mapView: ScreenTileMapView? = null
    private lateinit var zoomCtrls: SMZoomControls
    private lateinit var tvText: TextView
    private lateinit var progressContainer: View
    private lateinit var cbShowBBoxOverlay: CheckBox
    private lateinit var btSet: Button

    private var bboxShown = false
    private var bboxOverlay: CropOverlay? = null

    /**
     * Scroll and long-press return false, and only touch-down is forwarded to the overlay.
     */
    private val mapCallback = object : TileMapViewCallback {
        override fun onZoomChanged(zoom: Int) {
            updateZoomControls(zoom)
        }

        override fun onScroll(absX: Float, absY: Float) = false
        override fun onRotationChanged(rotation: Float) {}
        override fun onLongPress(event: MotionEvent) = false

        override fun onTouchDown(event: MotionEvent): Boolean {
            // When the overlay is hidden, touches go to the map. Otherwise the overlay's handling
            // result is returned to the map.
            return if (!bboxOverlay!!.isVisible) {
                false
            } else bboxOverlay!!.onLongPress(event, mapView!!)

        }

        override fun onTouchUp(event: MotionEvent) {}
        override fun onMapChanged() {
            val res = resources
            // 0xff3333cc is a Long literal in Kotlin because it exceeds Int.MAX_VALUE, so toInt()
            // turns it into the negative Int ARGB value. 0x66000000 already fits in an Int.
            bboxOverlay = CropOverlay(res.getDimensionPixelSize(R.dimen.dip24), 0x66000000, 0xff3333cc.toInt(), res.getDimension(R.dimen.dip2))
            mapView!!.addOverlay(bboxOverlay!!)
            bboxShown = true
        }


        override fun onScaleChanged(scale: Float) {}
    }

    private fun updateZoomControls(zoom: Int) {
        val tileCache = mapView!!.tileCache
        // For example, with a maxZoom of 18, zoom-in is disabled at level 18 and enabled at 17.
        zoomCtrls.setIsZoomInEnabled(zoom < tileCache.maxZoom)
        zoomCtrls.setIsZoomOutEnabled(zoom > tileCache.minZoom)
        zoomCtrls.setZoomLevel(zoom)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val act = activity!!
        val rootDir = AppUtils.getAppRootDir(act)
        val tcInfo = AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo()
        // An error hides the progress and shows the message instead. The map is initialized only
        // in onMessage.
        tcInfo.handleTileError(act, object : TileProvider.TileErrorListener {
            override fun onError(tcInfo: TileProvider, errCode: TileProvider.TileErrorListener.ErrorType, msg: String?) {
                progressContainer.visibility = View.GONE
                tvText.text = msg
                tvText.visibility = View.VISIBLE
            }

            override fun onMessage(tcInfo: TileProvider, msg: String?) {
                mapView!!.initialize(activity, rootDir, tcInfo, mapCallback, null, 1.0, 1.0, 2)
                progressContainer.visibility = View.GONE
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature has to run before the dialog's content is set, so it is called right
        // after the base class creates the dialog.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frag_specify_bbox_on_map, container, false)
        mapView = v.findViewById(R.id.mapview)
        mapView!!.setShowZoomAnimation(false)
        zoomCtrls = v.findViewById(R.id.zoom_controls)
        tvText = v.findViewById(R.id.tv_text)
        progressContainer = v.findViewById(R.id.container_progress)
        btSet = v.findViewById(R.id.bt_set)
        // The activity takes priority over the target fragment. The dialog is dismissed even if
        // neither one implements the callback.
        btSet.setOnClickListener { v ->
            if (activity is SpecifyBBoxCallback) {
                (activity as SpecifyBBoxCallback).onBBoxSelected(bboxOverlay!!.bounds)
            } else if (targetFragment != null && targetFragment is SpecifyBBoxCallback) {
                (targetFragment as SpecifyBBoxCallback).onBBoxSelected(bboxOverlay!!.bounds)
            }
            dismiss()
        }

        cbShowBBoxOverlay = v.findViewById(R.id.cb_show_bbox)
        // Checking the box enables the set button and shows the overlay together, and also cancels
        // pending tile requests.
        cbShowBBoxOverlay.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            btSet.isEnabled = isChecked
            bboxOverlay!!.isVisible = isChecked
            mapView!!.cancelTileRequests()
        }

        zoomCtrls.setOnZoomInClickListener { v ->
            if (mapView!!.zoomInAt(null)) {
                updateZoomControls(mapView!!.zoomLevel)
            }
        }
        zoomCtrls.setOnZoomOutClickListener { v ->
            if (mapView!!.zoomOutAt(null)) {
                updateZoomControls(mapView!!.zoomLevel)
            }
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map is destroyed first and then told to pause loading.
        if (mapView != null) {
            mapView!!.destroy()
            mapView!!.pauseLoading()
        }
    }

    /**
     * Callback to receive the bounding box selected on the map.
     */
    interface SpecifyBBoxCallback {
        fun onBBoxSelected(box: BBox)
    }

}
