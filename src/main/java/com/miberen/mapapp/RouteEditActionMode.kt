/*
 * Runs an editing session for a point-to-point route on the map through a support ActionMode.
 * onCreateActionMode builds the menu and a distance view, stops the waypoint layer taking touches,
 * takes the route overlay from the overlay manager, loads a stored route when routeId is not -1,
 * and adds a routing panel from an async check. Only after that does `active` turn true, so that
 * onTap, onDrag and onAddPoint pass map gestures to the overlay. Each edit then either reroutes on
 * an AsyncTask, when route calculation is on, or updates the distance text and invalidates the
 * menu so onPrepareActionMode can set item states from the overlay's undo, redo and selection
 * state. onDestroyActionMode offers to save unsaved edits unless the mode was cancelled, restores
 * waypoint touches, stores the route type and removes the overlays.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.AsyncTask
import android.support.v7.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.overlay.WayPointOverlay2 as WaypointOverlay
import com.miberen.mapapp.RouteOverlay as EditP2PRouteOverlay
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.model.RouteSummary
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.routing.RoutingChecker
import com.miberen.mapapp.routing.RoutingEngine
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.GeoPathEncoder
import com.miberen.mapapp.util.PrefsUtils
import com.miberen.mapapp.util.UnitFormatter
import org.json.JSONException
import org.json.JSONObject

/**
 * Action mode for editing a point-to-point route on the map.
 */
class RouteEditActionMode(
    private val mapActivity: TileMapActivity,
    val routeId: Long
) : ActionMode.Callback, EditP2PRouteOverlay.MapViewProvider {

    /**
     * Application context, used for formatting distances, for the snap request and for building
     * the snapped-path overlay; toasts and dialogs use mapActivity instead.
     */
    private val context: Context
    private val unitSettings: FormattedValue
    /**
     * When true, edits start routing, and the distance text and saving use routeResult instead of
     * the raw overlay points.
     */
    private var calcRoute: Boolean = false
    private var routeOverlay: EditP2PRouteOverlay? = null
    private var indicatorView: ImageView? = null
    private var route: RouteSummary? = null
    /**
     * Last successful routing result, set by calculateRoute or setRouteResult. It is kept when
     * calculation is switched off, but it is read only while calcRoute is true.
     */
    private var routeResult: RoutingChecker.RouteInfo? = null
    private lateinit var distanceText: TextView
    private var actionMode: ActionMode? = null
    /**
     * Set only by cancelActionMode, so onDestroyActionMode can tell a cancel from a normal finish
     * and skip the save prompt.
     */
    private var finishing: Boolean = false
    private var routingView: View? = null
    private var calcRouteCheckBox: CheckBox? = null
    private var progressBar: AProgressbar? = null
    private var routeTypeSpinner: Spinner? = null
    private var preferences: SharedPreferences? = null
    private var waypointTouchDisabled = false
    /**
     * Gate for the gesture methods; true from the end of onCreateActionMode until
     * onDestroyActionMode.
     */
    private var active = false

    /**
     * Starts as the type at index 0. onCreateActionMode replaces it with the stored value, and the
     * spinner replaces it on each selection.
     */
    private var routeType: String? = RoutingEngine.getRouteType(0)

    private var routingEngine: RoutingEngine? = null

    /**
     * Resolved from the activity on each call rather than cached, so the overlay always gets the
     * activity's current map view.
     */
    override fun getMapView(): MapView = this.screenMapView

    /**
     * A new, unsaved route is marked by routeId -1. The mode accepts touches only once
     * onCreateActionMode has run.
     */
    constructor(mapActivity: TileMapActivity) : this(mapActivity, -1) {
        this.active = false
    }

    /**
     * Runs for both constructors, so every instance has its own formatter and routing engine. That
     * is why routingEngine is never null in the shown code.
     */
    init {
        context = mapActivity.applicationContext
        unitSettings = FormattedValue()
        routingEngine = RoutingEngine()
    }

    fun setRouteResult(result: RoutingChecker.RouteInfo?) {
        this.routeResult = result
    }

    /**
     * Needs routeOverlay, so it works only after onCreateActionMode. The `!!` on the geo point
     * throws for a waypoint that has none. A point equal to the first entry of the overlay's route
     * list is not added again.
     */
    fun addWaypoint(wp: WayPoint) {
        val geoPoint = wp.getGeoPoint()!!
        if (routeOverlay!!.getRoutePointCount() > 0) {
            val lastGp = routeOverlay!!.getRouteList()?.firstOrNull()
            if (lastGp == geoPoint) {
                return
            }
        }

        // The waypoint's name goes onto the point as its "label" extra, so the overlay can show
        // it.
        geoPoint.putExtra("label", wp.getName())

        val mapView = MapHost.DefaultsBridge.getMapView(this.mapActivity) as ScreenTileMapView
        routeOverlay!!.addRoutePoint(mapView, geoPoint)
        // Centers the map on the new point and cancels pending tile loads for the old view.
        // refreshMenu then needs actionMode to be set.
        mapView.mapCenter = geoPoint
        mapView.cancelTileRequests()
        refreshMenu()
    }

    fun setCalcRoute(value: Boolean) {
        this.calcRoute = value
    }

    /**
     * Returns false while inactive, so the caller can handle the tap itself.
     */
    fun onTap(x: Float, y: Float): Boolean {
        if (!active) {
            return false
        }
        return routeOverlay!!.onTap(
            x,
            y,
            MapHost.DefaultsBridge.getMapView(this.mapActivity) as ScreenTileMapView
        )
    }

    fun onDrag(event: MotionEvent): Boolean {
        if (!active) {
            return false
        }

        // The overlay reports through onLongPress whether it consumed the drag. Routing or a menu
        // refresh happens only on ACTION_UP, so a drag is rerouted once rather than on every move.
        if (routeOverlay!!.onLongPress(event, MapHost.DefaultsBridge.getMapView(this.mapActivity) as ScreenTileMapView)) {
            if (event.action == MotionEvent.ACTION_UP) {
                if (calcRoute) {
                    calculateRoute()
                } else {
                    refreshMenu()
                }
            }
            return true
        }

        return false
    }

    fun isActive(): Boolean {
        return active
    }

    fun onAddPoint(event: MotionEvent): Boolean {
        if (!active) {
            return false
        }

        if (routeOverlay!!.onTouchOnMap(event, MapHost.DefaultsBridge.getMapView(this.mapActivity) as ScreenTileMapView)) {
            // A route needs two points. With one point, for example the first tap, only the
            // distance and menu are refreshed.
            if (calcRoute && routeOverlay!!.getRoutePointCount() > 1) {
                calculateRoute()
            } else {
                refreshMenu()
            }
            return true
        }

        return false
    }


    fun isCalcRoute(): Boolean {
        return calcRoute
    }

    /**
     * onCreateActionMode runs inside startSupportActionMode, before actionMode is assigned here.
     * So code reached from onCreateActionMode must not call refreshMenu.
     */
    fun startActionMode() {
        actionMode = mapActivity.startSupportActionMode(this)
    }

    fun finishActionMode() {
        if (actionMode != null) {
            actionMode!!.finish()
        }
    }

    /**
     * Sets finishing before finish(), so the onDestroyActionMode it triggers skips the save
     * prompt. finishActionMode leaves the flag alone and lets the prompt happen.
     */
    fun cancelActionMode() {
        finishing = true
        if (actionMode != null) {
            actionMode!!.finish()
        }
    }

    val screenMapView: ScreenTileMapView
        get() = mapActivity.mapView

    /**
     * needsConfirmation is false from the Save item and true from onDestroyActionMode. With fewer
     * than two points nothing is saved. The RouteSummary is made once and keeps the given routeId
     * (-1 for a new route) and a unique name based on the "route" string.
     */
    private fun applyRoute(needsConfirmation: Boolean) {
        if (routeOverlay!!.getRoutePointCount() < 2) {
            return
        }

        if (route == null) {
            route = RouteSummary(
                routeId,
                RouteStore.getInstance(mapActivity).uniqueName(mapActivity.getString(R.string.route))
            )
        }

        // A calculated route is saved only when calculation is on and the last result is
        // available. Otherwise the overlay's raw point list is saved.
        if (calcRoute && routeResult != null && routeResult!!.isAvailable()) {
            val r = routeResult!!.route
            mapActivity.showSaveRouteDialog(needsConfirmation, route!!, r!!)
        } else {
            val routePoints = routeOverlay!!.getRouteList()
            mapActivity.showSaveRouteDialogForPoints(needsConfirmation, route!!, routePoints!!)
        }
    }

    /**
     * The point list is read on the UI thread before the task starts, and the background step only
     * computes the route from it. With fewer than two points the overlay's computed route is reset
     * instead.
     */
    private fun calculateRoute() {
        val routePoints = routeOverlay!!.getRouteList()

        if (routePoints == null || routePoints.size < 2) {
            routeOverlay!!.resetRoute()
            refreshMenu()
            return
        }

        object : AsyncTask<Void, Void, RoutingChecker.RouteInfo>() {
            override fun doInBackground(vararg params: Void): RoutingChecker.RouteInfo {
                return routingEngine!!.computeRoute(routeType!!, routePoints)
            }

            override fun onPostExecute(result: RoutingChecker.RouteInfo) {
                // The three routing widgets are created together in the routing callback, so
                // checking progressBar is enough to cover the spinner and checkbox too.
                if (progressBar != null) {
                    progressBar!!.visibility = View.GONE
                    routeTypeSpinner!!.isEnabled = true
                    calcRouteCheckBox!!.isEnabled = true
                }

                // On failure the result's label is shown as a toast, and routeResult and the
                // overlay keep their previous state.
                if (!result.isAvailable()) {
                    Toast.makeText(mapActivity, result.label, Toast.LENGTH_LONG).show()
                    return
                }

                routeResult = result
                MapState.INSTANCE.setSelectedIndex(4)
                val r = result.route
                // The overlay is reloaded from the result's via points, so the drawn line follows
                // the computed route rather than the tapped points.
                routeOverlay!!.loadRoute(r!!.viaPoints)
                val mapView = MapHost.DefaultsBridge.getMapView(mapActivity) as ScreenTileMapView
                mapView.cancelTileRequests()
                refreshMenu()
            }

            override fun onPreExecute() {
                if (progressBar != null) {
                    progressBar!!.visibility = View.VISIBLE
                    progressBar!!.setIndeterminate(true)
                    routeTypeSpinner!!.isEnabled = false
                    calcRouteCheckBox!!.isEnabled = false
                }
            }
        }.execute()
    }

    /**
     * Needs actionMode to be set, so it must not run before startActionMode has returned.
     */
    private fun refreshMenu() {
        updateDistanceText()
        actionMode!!.invalidate()
    }

    /**
     * Example: with calculation on and a result, the routed summary distance is shown; otherwise
     * the overlay's own route length is formatted. Either way the coarse distance is put into the
     * length_0 string.
     */
    private fun updateDistanceText() {
        val distance: String
        if (calcRoute && routeResult != null) {
            val r = routeResult!!.route
            distance = UnitFormatter.INSTANCE.formatDistanceCoarse(r!!.summary.distance, unitSettings)
                .toString(context)
        } else {
            distance = UnitFormatter.INSTANCE.formatDistanceCoarse(routeOverlay!!.getRouteLength(), unitSettings)
                .toString(context)
        }
        distanceText.text =
            TextFormatter.formatAppString(mapActivity, R.string.length_0, distance)

    }

    /**
     * Returns false for unknown ids so the ActionMode can handle them elsewhere. Every handled
     * item returns true.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            // Delete reroutes or refreshes only when the overlay reports that a selected point was
            // removed.
            MENU_DELETE_PT -> if (routeOverlay!!.deleteSelectedPoint(mapActivity.mapView)) {
                if (calcRoute) {
                    calculateRoute()
                } else {
                    refreshMenu()
                }
            }
            MENU_REVERSE -> {
                routeOverlay!!.reverseRoute(mapActivity.mapView)
                if (calcRoute) {
                    calculateRoute()
                }
            }
            MENU_CLEAR -> {
                routeOverlay!!.clearRoute(mapActivity.mapView)
            }
            MENU_SAVE -> {
                applyRoute(false)
            }
            // Opens the app's default activity with "req_code" 1, under request code
            // REQ_MANAGE_WAYPOINTS, for the activity's result.
            MENU_APPEND_WP -> {
                val appSpecifics = MapAppSpecificsHolder.getInstance(mapActivity)
                val intent = Intent(mapActivity, appSpecifics.getDefaultActivityClass())
                intent.putExtra("req_code", 1)
                mapActivity.startActivityForResult(intent, REQ_MANAGE_WAYPOINTS)
            }
            MENU_CHOOSE_MAP -> {
                mapActivity.showChooseMapDialog()
            }
            MENU_UNDO -> {
                // Undo and redo act only when the overlay reports a change, and then reroute or
                // refresh just like the other edits.
                if (routeOverlay!!.undo()) {
                    if (calcRoute) {
                        calculateRoute()
                    } else {
                        refreshMenu()
                    }
                }
            }
            MENU_REDO -> {
                if (routeOverlay!!.redo()) {
                    if (calcRoute) {
                        calculateRoute()
                    } else {
                        refreshMenu()
                    }
                }
            }
            MENU_SNAP2_WALKPATHS -> {
                // Sends the overlay's points with the value 10.0 to the snap service on a
                // background thread. It reads the "GPoly" string from the JSON "result" object and
                // decodes it with GeoPathEncoder. A JSONException is logged and gives null.
                object : AsyncTask<Void, Void, ArrayList<AGeoPoint>?>() {
                    override fun doInBackground(vararg params: Void): ArrayList<AGeoPoint>? {
                        try {
                            val resp = MapWebService.snapToPaths(
                                context,
                                routeOverlay!!.getRoutePoints(),
                                10.0
                            )
                            val json = JSONObject(resp)
                            val result = json.getJSONObject("result")
                            if (result != null) {
                                val encoder = GeoPathEncoder()
                                val gPath = result.getString("GPoly")
                                return encoder.decode(gPath)
                            }
                        } catch (e: JSONException) {
                            AppLog.logException(e)
                        }

                        return null
                    }

                    /**
                     * A null path does nothing. Otherwise the snapped path is added as a separate
                     * line overlay, and the edited route points are left unchanged.
                     */
                    override fun onPostExecute(path: ArrayList<AGeoPoint>?) {
                        if (path == null) {
                            return
                        }
                        val mapView = mapActivity.mapView
                        val line = com.miberen.mapapp.overlay.RouteOverlay(context)
                        line.setPoints(path)
                        mapView.addOverlay(line)
                        mapView.cancelTileRequests()
                    }
                }.execute()
            }
            else -> return false
        }

        return true
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Save, undo and redo start disabled. onPrepareActionMode enables them from the overlay's
        // state after each invalidate.
        menu.add(
            Menu.NONE,
            MENU_SAVE,
            Menu.NONE,
            R.string.save
        ).setIcon(R.drawable.jk_tb_save_state).setEnabled(false).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM
        )
        menu.add(
            Menu.NONE,
            MENU_UNDO,
            Menu.NONE,
            R.string.undo
        ).setIcon(R.drawable.jk_tb_undo_state).setEnabled(false)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(
            Menu.NONE,
            MENU_REDO,
            Menu.NONE,
            R.string.redo
        ).setIcon(R.drawable.jk_tb_redo_state).setEnabled(false).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS
        )

        menu.add(
            Menu.NONE,
            MENU_DELETE_PT,
            Menu.NONE,
            R.string.delete_route_point
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(
            Menu.NONE,
            MENU_APPEND_WP,
            Menu.NONE,
            R.string.append_waypoint
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(
            Menu.NONE,
            MENU_REVERSE,
            Menu.NONE,
            R.string.reverse_route
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(
            Menu.NONE,
            MENU_CLEAR,
            Menu.NONE,
            R.string.clear_route
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(
            Menu.NONE,
            MENU_CHOOSE_MAP,
            Menu.NONE,
            R.string.choose_map
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // The custom view holds distanceText, which is lateinit and must be assigned here before
        // updateDistanceText runs below.
        val inflater = mapActivity.layoutInflater
        val actionView = inflater.inflate(
            R.layout.actionview_p2peditroute,
            null
        )
        distanceText = actionView.findViewById<View>(R.id.tv_route_dist) as TextView
        mode.customView = actionView

        val resources = mapActivity.resources
        // The indicator is created once per instance and added to the map container once. Later
        // sessions reuse it, and it is passed to the overlay as its spot view.
        if (indicatorView == null) {
            indicatorView = ImageView(mapActivity)
            indicatorView!!.setBackgroundColor(Color.parseColor("#cccccc"))
            indicatorView!!.visibility = View.GONE

            val padding = resources.getDimensionPixelSize(R.dimen.dip1)
            indicatorView!!.setPadding(padding, padding, padding, padding)
            val indicatorSize = resources.getDimensionPixelSize(R.dimen.dip96)
            val indicatorParams = RelativeLayout.LayoutParams(indicatorSize, indicatorSize)
            indicatorParams.addRule(RelativeLayout.ALIGN_LEFT)
            // The top margin is the dip64 dimension plus the padding, and the left margin is the
            // padding.
            indicatorParams.topMargin =
                mapActivity.resources.getDimensionPixelSize(R.dimen.dip64)
            indicatorParams.topMargin += padding
            indicatorParams.leftMargin = padding
            mapActivity.mapContainer.addView(indicatorView, indicatorParams)
        }

        val host = MapHost.DefaultsBridge.getOverlayManager(mapActivity)
        // While editing, the waypoint layer ignores touches so that taps reach the route overlay.
        // waypointTouchDisabled records this so that onDestroyActionMode re-enables touch only on an
        // overlay that was actually changed.
        if (host.hasOverlay(LAYER_WAYPOINTS)) {
            val wpOverlay =
                host.getOverlay(LAYER_WAYPOINTS) as WaypointOverlay
            wpOverlay.setTouchDisabled(true)
            waypointTouchDisabled = true
        }


        // The route overlay comes from layer LAYER_ROUTES and is cast to the edit overlay. It gets
        // this instance as its callback and map view provider.
        routeOverlay = host.getOverlay(LAYER_ROUTES) as EditP2PRouteOverlay
        routeOverlay!!.setCallback(this)
        routeOverlay!!.setSpotView(indicatorView!!)

        // For a stored route, the map is centered on the box of its points and zoomed one level
        // below the level that fits the box. Then the points go into the overlay. A route with no
        // points leaves the map and overlay unchanged.
        if (routeId != -1L) {
            val routeRepos = RouteStore.getInstance(mapActivity)
            route = routeRepos.getRoute(routeId)
            val pts = routeRepos.getPoints(routeId)
            if (pts != null && !pts.isEmpty()) {
                val box = BBox.fromPoints(pts)
                val mapView = MapHost.DefaultsBridge.getMapView(mapActivity) as ScreenTileMapView
                val z = mapView.getZoomForBox(box)
                mapView.mapCenter = box.center(AGeoPoint())
                mapView.applyZoomLevel(z - 1)
                routeOverlay!!.setRoute(pts, routeId)
            }
        }

        updateDistanceText()

        mapActivity.showToolbarTips()
        mapActivity.hideDatafield()

        // The preferences file is named after this class. "routetype" is read here and written
        // back in onDestroyActionMode.
        preferences = mapActivity.getSharedPreferences(
            RouteEditActionMode::class.java.name,
            Context.MODE_PRIVATE
        )
        routeType = preferences!!.getString("routetype", RoutingEngine.getRouteType(0))

        if (routingEngine != null) {
            // The routing panel is built in the async callback, so it can appear after `active` is
            // already true. Until then progressBar and the other widgets stay null.
            routingEngine!!.checkRoutingAvailableAsync(mapActivity,
                object : RoutingChecker.ResultCallback {
                    override fun onResult(available: Boolean) {

                        routingView = mapActivity.layoutInflater.inflate(
                            R.layout.actionmode_editroute_routing, null
                        )
                        calcRouteCheckBox = routingView!!.findViewById<View>(
                            R.id.cb_calc_route
                        ) as CheckBox
                        calcRouteCheckBox!!.setChecked(isCalcRoute())
                        progressBar = routingView!!.findViewById<View>(
                            R.id.pb_calc_route
                        ) as AProgressbar
                        routeTypeSpinner = routingView!!.findViewById<View>(
                            R.id.sp_calc_route
                        ) as Spinner
                        // The spinner starts at the stored route type. Later selections change
                        // routeType and reroute only when calculation is on.
                        routeTypeSpinner!!.setSelection(RoutingEngine.getRouteTypeIndex(routeType!!))
                        routeTypeSpinner!!.onItemSelectedListener =
                                object : AdapterView.OnItemSelectedListener {
                                    override fun onNothingSelected(parent: AdapterView<*>) {}

                                    override fun onItemSelected(
                                        parent: AdapterView<*>,
                                        view: View,
                                        position: Int,
                                        id: Long
                                    ) {
                                        routeType = RoutingEngine.getRouteType(position)
                                        if (calcRoute) {
                                            calculateRoute()
                                        }
                                    }
                                }

                        val routingViewParams = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                        routingViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        routingViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        routingView!!.layoutParams = routingViewParams
                        routingView!!.visibility = View.GONE

                        mapActivity.mapContainer.addView(routingView)

                        // Checking turns calculation on and routes at once. Unchecking clears the
                        // overlay's computed route, cancels tile requests on map view 0 and shows
                        // the overlay length again.
                        calcRouteCheckBox!!.setOnCheckedChangeListener { button, checked ->
                            setCalcRoute(checked)
                            if (checked) {
                                calculateRoute()
                            } else {
                                routeOverlay!!.resetRoute()
                                mapActivity.getMapView2(0).cancelTileRequests()
                                updateDistanceText()
                            }
                        }

                        ViewHelper.fadeIn(mapActivity, routingView!!)
                    }
                }, null
            )
        }
        // Set last, so gestures arriving during setup are ignored until routeOverlay has been
        // assigned.
        active = true

        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {

        // canUndo stands for unsaved edits here. The prompt must run before LAYER_ROUTES is
        // removed below, because applyRoute reads the overlay's points.
        if (routeOverlay!!.canUndo() && !finishing) {
            applyRoute(true)
        }

        // Touch is restored only if this session disabled it.
        if (waypointTouchDisabled) {
            val host = MapHost.DefaultsBridge.getOverlayManager(mapActivity)
            val wpOverlay =
                host.getOverlay(LAYER_WAYPOINTS) as WaypointOverlay
            wpOverlay.setTouchDisabled(false)
        }

        // preferences is set in onCreateActionMode, so this expects that method to have run first.
        val editor = preferences!!.edit()
        editor.putString("routetype", routeType)
        PrefsUtils.commitEditor(editor)

        // The finally block clears `active` even if removing the overlays throws, so later
        // gestures are not passed to a removed overlay.
        try {
            val host = MapHost.DefaultsBridge.getOverlayManager(mapActivity)
            host.removeOverlay(LAYER_ROUTES)
            val mapView = mapActivity.mapView
            mapView.cancelTileRequests()
            mapView.clearOverlays()

        } finally {
            active = false
        }

        if (routingView != null) {
            ViewHelper.fadeOut(mapActivity, routingView!!)
            mapActivity.mapContainer.removeView(routingView)
        }

        mapActivity.showToolbar()
        mapActivity.showDatafield()
    }

    /**
     * Save and Undo share one rule: both are enabled exactly when the overlay can undo. Redo
     * follows canRedo, and Delete needs a selected point. Items are looked up by id, and a missing
     * item is skipped.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        var mi = menu.findItem(MENU_SAVE)
        if (mi != null) {
            mi.isEnabled = routeOverlay!!.canUndo()
        }

        mi = menu.findItem(MENU_UNDO)
        if (mi != null) {
            mi.isEnabled = routeOverlay!!.canUndo()
        }

        mi = menu.findItem(MENU_REDO)
        if (mi != null) {
            mi.isEnabled = routeOverlay!!.canRedo()
        }

        mi = menu.findItem(MENU_DELETE_PT)
        if (mi != null) {
            mi.isEnabled = routeOverlay!!.hasSelectedPoint()
        }
        return true
    }

    /**
     * Menu ids are the keys onActionItemClicked switches on. The layer numbers are keys for the
     * overlay manager and must match the layers the map registers.
     */
    companion object {
        private const val MENU_SAVE = 1
        private const val MENU_UNDO = 5
        private const val MENU_REDO = 6
        private const val MENU_APPEND_WP = 7
        private const val MENU_CHOOSE_MAP = 8
        private const val MENU_SNAP2_WALKPATHS = 9

        /** Delete the selected point.  */
        private const val MENU_DELETE_PT = 2

        /** Reverse routes.  */
        private const val MENU_REVERSE = 3

        /** Clear routes.  */
        private const val MENU_CLEAR = 4

        private const val REQ_MANAGE_WAYPOINTS = 24

        private const val LAYER_WAYPOINTS = 2
        private const val LAYER_ROUTES = 9
    }
}
