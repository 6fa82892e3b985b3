/*
 * Runs a support-library action mode in which map taps and touches go to a MeasureOverlay layer,
 * and the overlay's running path length or polygon area and perimeter appear in a custom
 * action-bar view. The activity calls startActionMode. onCreateActionMode then fetches the
 * overlay, inflates the readout views, may add a path/area chooser, and registers this object as
 * the overlay's callback before setting isActive. While active, onTap, onTouch and addPoint
 * forward input to the overlay, and refreshMeasurementViews pulls a fresh result into the shared
 * measureData and invalidates the mode so undo and redo are re-evaluated. onDestroyActionMode
 * removes the chooser and the layer and clears isActive.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.support.v7.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.GridCoord
import com.miberen.mapapp.util.UnitFormatter
import com.miberen.mapapp.util.UtmConverter
import com.miberen.mapapp.util.ScreenUtil
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.xml.KmlHandlerFactory
import com.miberen.mapapp.xml.TrackRecorder

/**
 * Action mode for measuring paths and areas on the map with the [MeasureOverlay].
 *
 * While [isActive] is true, taps and touch events are forwarded to the measure overlay.
 */
class OverlayTouchHandler(private val mapActivity: TileMapActivity) : ActionMode.Callback, MeasureCallback {
    /**
     * Flag, if the overlay touch-handling is active or not.
     */
    var isActive = false
        /**
         * Only onCreateActionMode (sets true) and onDestroyActionMode (sets false) write this;
         * onTap and onTouch return false while it is false.
         */
        private set

    /* local formatting instances */
    private val distanceFormat = FormattedValue()

    /**
     * These views are assigned in onCreateActionMode; reading them before it has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var tvValLength: TextView
    private lateinit var tvValArea: TextView
    private lateinit var tvValPerimeter: TextView
    /**
     * Stays null when the two map corners fall in different zone bands or the UTM step throws,
     * which is why onDestroyActionMode checks it.
     */
    private var typeView: View? = null
    /** Floating image view handed to the measure overlay. */
    private var dimView: ImageView? = null
    private lateinit var rbTypePath: RadioButton
    private lateinit var rbTypeArea: RadioButton
    /**
     * Set by onTypeChanged just before it checks a radio button in code, so the button listener
     * does not send the type change back to the overlay; the listeners clear it again.
     */
    private var suppressCheck: Boolean = false
    /** The [MeasureOverlay] layer instance. */
    private lateinit var measureOverlay: MeasureOverlay
    /**
     * Null until startActionMode runs; refreshMeasurementViews dereferences it with !!, so no
     * refresh may happen before the mode exists.
     */
    private var actionMode: ActionMode? = null
    /**
     * One result object is reused for every refresh; fillResult overwrites its fields each time.
     */
    private val measureData = MeasureOverlay.MeasureResult()

    /**
     * Get the `ScreenTileMapView` instance.
     */
    override fun getMapView(): MapView = (LayerToggleListener.getMapView(mapActivity) as ScreenTileMapView?)!!

    /**
     * Update the measure texts, invalidate the action mode.
     */
    private fun refreshMeasurementViews() {
        updateMeasureTexts()
        // Invalidation makes the framework call onPrepareActionMode, which re-enables or disables
        // undo and redo after each change.
        actionMode!!.invalidate()
    }

    /**
     * Update viewswitcher info based on the current measure result.
     */
    private fun updateMeasureTexts() {

        // The overlay's current type decides which readout is filled: length for a path, area plus
        // perimeter for an area.
        measureOverlay.fillResult(measureData)
        when (measureOverlay.type) {
            MeasureOverlay.MeasureType.PATH -> {
                tvValLength.text = measureData.format(mapActivity)
                // The child index is written only when it differs, so repeated refreshes in one
                // mode leave the switcher alone.
                if (viewSwitcher.displayedChild != 0) {
                    viewSwitcher.displayedChild = 0
                }
            }
            MeasureOverlay.MeasureType.AREA -> {
                tvValArea.text = UnitFormatter.INSTANCE.formatArea(measureData.area)
                // In area mode the result's length field is shown as the perimeter, formatted
                // coarsely with the reused distanceFormat.
                tvValPerimeter.text = mapActivity.getString(R.string.perimeter) + ": " +
                        UnitFormatter.INSTANCE.formatDistanceCoarse(measureData.length, distanceFormat).getDisplayText(mapActivity)
                if (viewSwitcher.displayedChild != 1) {
                    viewSwitcher.displayedChild = 1
                }
            }
        }
    }

    override fun onTypeChanged(type: MeasureOverlay.MeasureType) {
        // Called by the overlay through MeasureCallback when it changes type itself; the flag
        // keeps the following check event from calling changeType again.
        suppressCheck = true
        when (type) {
            MeasureOverlay.MeasureType.PATH -> rbTypePath.isChecked = true
            MeasureOverlay.MeasureType.AREA -> rbTypeArea.isChecked = true
        }
        refreshMeasurementViews()
    }

    /**
     * Forwards a tap to the measure overlay while active.
     */
    fun onTap(x: Float, y: Float): Boolean {
        if (!isActive)
            return false

        // The overlay's return value tells the caller whether the tap was consumed.
        return measureOverlay.onTap(x, y, getMapView())

    }

    /**
     * Forwards a touch event to the measure overlay while active.
     */
    fun onTouch(e: MotionEvent): Boolean {
        if (!isActive)
            return false

        // Every forwarded event reaches the overlay, but the readouts are refreshed only on
        // ACTION_UP, once per finished gesture instead of on every move.
        if (measureOverlay.onLongPress(e, getMapView())) {
            if (e.action == MotionEvent.ACTION_UP) {
                refreshMeasurementViews()
            }

            return true
        }

        return false
    }

    fun startActionMode() {
        // The returned mode is kept for invalidate in refreshMeasurementViews and for
        // finishActionMode.
        actionMode = mapActivity.startSupportActionMode(this)
    }

    /**
     * Converts the event's screen pixel to a geo point and adds it without checking isActive; it
     * always reports the event as handled.
     */
    fun addPoint(e: MotionEvent): Boolean {
        val gp = AGeoPoint()
        mapActivity.mapView.pixelToGeo(e.x, e.y, gp)
        measureOverlay.addPoint(mapActivity.mapView, gp)
        refreshMeasurementViews()
        return true
    }

    fun finishActionMode() {
        if (actionMode != null) {
            // Finishing the mode leads to onDestroyActionMode, which tears down the chooser and
            // the layer.
            actionMode!!.finish()
        }
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            // Reads the first segment of the first track from a bundled KML asset, adds each
            // point, then centers and zooms the map to the points' bounding box.
            ACTION_IMPORT_KML_ID -> {
                val mapView = mapActivity.mapView
                val kmlImporter = KmlHandlerFactory()
                val trackHandler = TrackRecorder()
                kmlImporter.parseStream(trackHandler, mapActivity.assets.open("Umriss_BRD.kml"), null)
                val geoFixes = trackHandler.tracks?.firstOrNull()?.segments?.firstOrNull()?.points
                for (tp in geoFixes!!) {
                    measureOverlay.addPoint(mapView, AGeoPoint(tp.latitude, tp.longitude))
                }
                val box = BBox.fromPoints(geoFixes)
                val center = AGeoPoint()
                box.center(center)

                mapView.setMapCenter(center)
                mapView.applyZoomLevel(mapView.getZoomForBox(box))
                mapView.cancelTileRequests()
                refreshMeasurementViews()
                return true
            }
            ACTION_UNDO_ID -> {
                // When there is nothing to undo or redo, the branch falls through to the final
                // return false.
                if (measureOverlay.undo()) {
                    refreshMeasurementViews()
                    return true
                }
            }
            ACTION_REDO_ID -> {
                if (measureOverlay.redo()) {
                    refreshMeasurementViews()
                    return true
                }
            }
            ACTION_UNITS_ID -> {
                try {
                    // The settings activity's class name comes from a string resource and is
                    // loaded by reflection; if it is missing, the error is only logged and the
                    // click still counts as handled.
                    val settingsClass = Class.forName(mapActivity.getString(R.string.prefs_activity_units_and_formats))
                    val settingsIntent = Intent(mapActivity, settingsClass)
                    mapActivity.startActivity(settingsIntent)
                } catch (e: ClassNotFoundException) {
                    AppLog.logException(e)
                }
                return true
            }

            ACTION_SAVE_ID -> {
                // A path is saved as a path collection and an area as a polygon collection, both
                // built from the overlay's point list.
                val fc = when (measureOverlay.type) {
                    MeasureOverlay.MeasureType.PATH -> FeatureFactory.INSTANCE.buildPathCollection(mapActivity, measureOverlay.pointList)
                    MeasureOverlay.MeasureType.AREA -> FeatureFactory.INSTANCE.buildPolygonCollection(mapActivity, measureOverlay.pointList)
                }
                val store = FeatureStore.getInstance(mapActivity)
                val id = store.saveFeatureCollection(fc, mapActivity.getString(R.string.measure), measureOverlay.getTypeName(mapActivity))
                // An id of -1 is treated as a failed save; only a successful save opens the shape
                // grid activity.
                if (id != -1L) {
                    mapActivity.startActivity(Intent(mapActivity, ShapeGridViewFragmentActivity::class.java))
                }
                return true
            }
            else -> return false
        }
        // Reached only when undo or redo had nothing to do.
        return false
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Orientation stays locked while measuring and is unlocked again in onDestroyActionMode.
        ScreenUtil.setOrientationLocked(mapActivity, true)

        // The cast throws ClassCastException if that layer index holds something else;
        // onDestroyActionMode removes the same index.
        measureOverlay = LayerToggleListener.getOverlayManager(mapActivity).getLayer(25) as MeasureOverlay

        val mapView = mapActivity.mapView
        val inflater = mapActivity.layoutInflater

        // rootView is passed only for layout parameters; the view is not attached because it
        // becomes the mode's custom view further down.
        val cView = inflater.inflate(R.layout.actionview_measure, mapActivity.rootView as ViewGroup, false)
        viewSwitcher = cView.findViewById(R.id.viewswitcher)
        tvValLength = cView.findViewById(R.id.tv_length)
        tvValArea = cView.findViewById(R.id.tv_area)
        tvValPerimeter = cView.findViewById(R.id.tv_perimeter)
        // The perimeter starts as a formatted zero distance before any point exists.
        tvValPerimeter.text = UnitFormatter.INSTANCE.formatDistanceCoarse(0.0, null).getDisplayText(mapActivity)
        // Any exception while converting corners or building the chooser is logged, and the mode
        // continues without the chooser.
        try {
            val utmConverter = UtmConverter()
            /*
             * The path/area type chooser is only offered if both corners of the
             * visible map lie in the same UTM zone band.
             */
            val r = Rect()
            // The corners of the visible map in screen pixels.
            r.set(0, 0, mapView.width, mapView.height)
            val pt1 = AGeoPoint()
            mapView.pixelToGeo(r.left.toFloat(), r.top.toFloat(), pt1)
            // Both corner points are normalized before UTM conversion.
            pt1.normalize()
            val pt2 = AGeoPoint()
            mapView.pixelToGeo(r.right.toFloat(), r.bottom.toFloat(), pt2)
            pt2.normalize()

            val utmCoord1 = GridCoord()
            utmConverter.pointToUtm(pt1, utmCoord1)
            val utmCoord2 = GridCoord()
            utmConverter.pointToUtm(pt2, utmCoord2)
            if (utmCoord1.zoneBand == utmCoord2.zoneBand) {
                typeView = inflater.inflate(R.layout.actionmode_measure_type, mapActivity.rootView as ViewGroup, false)
                rbTypePath = typeView!!.findViewById(R.id.bt_type_path)
                // Only a user check (not an uncheck) switches the overlay's type and refreshes;
                // the flag is cleared whether or not the event was acted on.
                rbTypePath.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (!suppressCheck) {
                        if (isChecked) {
                            measureOverlay.changeType(mapView!!, MeasureOverlay.MeasureType.PATH)
                            refreshMeasurementViews()
                        }
                    }
                    suppressCheck = false
                }
                rbTypeArea = typeView!!.findViewById(R.id.bt_type_area)
                rbTypeArea.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (!suppressCheck) {
                        if (isChecked) {
                            measureOverlay.changeType(mapView!!, MeasureOverlay.MeasureType.AREA)
                            refreshMeasurementViews()
                        }
                    }
                    suppressCheck = false
                }

                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                // The chooser is added hidden at the bottom-left of rootView and handed to
                // ViewHelper.fadeIn.
                typeView!!.visibility = View.GONE
                mapActivity.rootView.addView(typeView, params)
                ViewHelper.fadeIn(mapActivity, typeView!!)
            }
        } catch (e: Exception) {
            AppLog.logException(e)
        }


        mode.customView = cView

        val res = mapActivity.resources
        // The spot view is created and added to rootView only once, then reused by later action
        // modes.
        if (dimView == null) {
            dimView = ImageView(mapActivity)
            dimView!!.setBackgroundColor(Color.parseColor("#ffcccccd"))
            dimView!!.visibility = View.GONE

            // The dip1 size is used both as inner padding and as the view's outer margin.
            val pad = res.getDimensionPixelSize(R.dimen.dip1)
            dimView!!.setPadding(pad, pad, pad, pad)

            val s = res.getDimensionPixelSize(R.dimen.dip96)
            val params = RelativeLayout.LayoutParams(s, s)
            params.addRule(RelativeLayout.ALIGN_LEFT)
            // The top margin is dip64 plus that padding, e.g. at 2 px per dip 128 + 2 = 130 px.
            params.topMargin = res.getDimensionPixelSize(R.dimen.dip64)
            params.topMargin += pad
            params.leftMargin = pad

            mapActivity.rootView.addView(dimView, params)
        }

        // The callback and spot view are set on each new mode because the overlay is fetched again
        // every time.
        measureOverlay.setCallback(this)
        measureOverlay.setSpotView(dimView!!)

        // Undo and redo always show as icons, while units and save go to the overflow; their
        // enabled state is set in onPrepareActionMode.
        menu.add(Menu.NONE, ACTION_UNDO_ID, Menu.NONE, R.string.undo).setIcon(R.drawable.jk_tb_undo_state).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, ACTION_REDO_ID, Menu.NONE, R.string.redo).setIcon(R.drawable.jk_tb_redo_state).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, ACTION_UNITS_ID, Menu.NONE, R.string.units_and_formats).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, ACTION_SAVE_ID, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        mapActivity.showToolbarTips()
        // Set last so that input forwarding starts only after every view and the callback are in
        // place.
        isActive = true
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        if (typeView != null) {
            ViewHelper.fadeOut(mapActivity, typeView)
            // The spot view is not removed here; it stays in rootView for the next mode.
            mapActivity.rootView.removeView(typeView)
        }

        LayerToggleListener.getOverlayManager(mapActivity).removeLayer(25)
        mapActivity.showToolbar()
        ScreenUtil.setOrientationLocked(mapActivity, false)
        isActive = false
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val undoItem = menu.findItem(ACTION_UNDO_ID)
        // Called on each invalidate, so the item states follow the overlay's undo and redo
        // history.
        undoItem.isEnabled = measureOverlay.canUndo()

        val redoItem = menu.findItem(ACTION_REDO_ID)
        redoItem.isEnabled = measureOverlay.canRedo()
        return true
    }

    companion object {
        /**
         * Menu item ids that onActionItemClicked switches on; undo, redo, units and save are added
         * to the menu in onCreateActionMode.
         */
        private const val ACTION_UNDO_ID = 1
        private const val ACTION_REDO_ID = 2
        private const val ACTION_UNITS_ID = 3
        private const val ACTION_SAVE_ID = 4
        private const val ACTION_IMPORT_KML_ID = 10
    }

}
