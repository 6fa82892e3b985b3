/*
 * Lets the user pick a start point, an end point and a route type, computes a route in the
 * background and saves it. onCreateView binds the views, falls back to the last known location as
 * the start, and then takes start and end from the arguments. onStart, the swap button and the
 * route type spinner all lead to requestRoute, which runs the computation on an AsyncTask and
 * keeps the result in routeSource. calculateRoute, called from outside, stores that result through
 * RouteStore and then replaces the hosting activity with the route list. Because routeSource is
 * cleared when a new computation begins, calculateRoute does nothing while one is running.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.miberen.mapapp.export.ProgressAsyncTask
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteSummary
import com.miberen.mapapp.routing.RoutingChecker
import com.miberen.mapapp.routing.RoutingEngine
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.UnitFormatter
import android.os.AsyncTask
import com.miberen.mapapp.util.LocationUtil
import com.miberen.mapapp.util.StringUtils

/**
 * Screen to configure and calculate a route.
 */
class RouteCalcFragment : Fragment() {

    /**
     * Both points stay null until they are set from the location, the arguments or a swap, and
     * requestRoute needs both.
     */
    private var startPoint: AGeoPoint? = null
    private var endPoint: AGeoPoint? = null

    private lateinit var tvStart: TextView
    private lateinit var tvEnd: TextView
    private lateinit var btRouteInverse: ImageButton
    private lateinit var spinnerRouteType: Spinner
    private lateinit var cardviewMapview: CardView
    private lateinit var tvInfo: TextView
    private lateinit var mapPreview: TileMapPreviewFragment
    /**
     * The last route result, or null while a computation is pending; this is what calculateRoute
     * saves.
     */
    private var routeSource: RoutingChecker.RouteInfo? = null

    private lateinit var coordFormatter: CoordinateFormat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.ns_calc_route_fragment, container, false)

        tvStart = v.findViewById(R.id.tv_route_start)
        tvEnd = v.findViewById(R.id.tv_route_end)

        btRouteInverse = v.findViewById(R.id.bt_route_inverse)
        btRouteInverse.setOnClickListener { swapPoints() }

        spinnerRouteType = v.findViewById(R.id.spinner_route_type)
        spinnerRouteType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            // Any route type change recalculates the route, or marks the start field when no start
            // point is set yet.
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                requestRoute()
            }
        }

        cardviewMapview = v.findViewById(R.id.cardview_mapview)
        tvInfo = v.findViewById(R.id.tv_info)

        // The map preview is a child fragment declared in the layout, so it is looked up through
        // childFragmentManager; the cast fails if that id holds another fragment type.
        mapPreview = childFragmentManager.findFragmentById(R.id.frag_map_preview) as TileMapPreviewFragment

        // coordFormatter is assigned only further down, so a point shown from here must carry a non-blank
        // name; showPointName reads coordFormatter only for unnamed points.
        if (startPoint == null) {
            useCurrentLocation()
        }

        coordFormatter = CoordinateFormatFactory.formatFromPreferences(context!!)

        // Arguments are applied after the location fallback, so a start point passed in replaces
        // the current location.
        arguments?.let {
            if (it.containsKey(EXTRA_START_PT)) {
                startPoint = it.getParcelable<AGeoPoint>(EXTRA_START_PT) as AGeoPoint
                showPointName(tvStart, startPoint)
            }
            if (it.containsKey(EXTRA_END_PT)) {
                endPoint = it.getParcelable<AGeoPoint>(EXTRA_END_PT) as AGeoPoint
                showPointName(tvEnd, endPoint)
            }
        }

        return v
    }

    override fun onStart() {
        super.onStart()
        // onStart runs every time the fragment becomes visible again, so once both points are set
        // the route is recomputed on each return to the screen.
        if (startPoint != null && endPoint != null) requestRoute()
    }

    private fun showPointName(tv: TextView, pt: AGeoPoint?) {
        if (pt == null) return
        // A non-blank "name" extra wins; otherwise the point's coordinates are shown in the format
        // taken from preferences.
        val name = pt.getExtra("name")
        if (!StringUtils.isBlank(name)) {
            tv.text = name
            return
        }

        tv.text = coordFormatter.formatPoint(pt)
    }

    private fun useCurrentLocation() {
        // The early return keeps a start point that is already chosen, for example one kept on the
        // fragment across view recreation.
        if (startPoint != null) return

        // If no location is known, the start stays null and the start field gets its error on the
        // next requestRoute.
        val loc = LocationUtil.getBestLastKnownLocation(activity)
        if (loc != null) {
            startPoint = AGeoPoint(loc.latitude, loc.longitude)
            startPoint!!.putExtra("name", getString(R.string.my_location))
            showPointName(tvStart, startPoint)
        }
    }

    /**
     * Calculates the route between start and end with the selected route type. The result becomes
     * the route source that calculateRoute saves; it is shown on the map preview and in the info
     * line, or its error text when it is not available.
     */
    private fun requestRoute() {
        // The error is set before the null checks, so a missing start is flagged even though no
        // route is computed; a missing end returns silently.
        showStartError()
        val start = startPoint ?: return
        val end = endPoint ?: return
        // start, end and the route type from the spinner position are captured here, so later
        // changes to the fields do not affect this computation.
        val routeType = RoutingEngine.getRouteType(spinnerRouteType.selectedItemPosition)
        object : AsyncTask<Void, Void, RoutingChecker.RouteInfo>() {
            override fun onPreExecute() {
                routeSource = null
                tvInfo.setText(R.string.loading_please_wait)
            }

            override fun doInBackground(vararg params: Void): RoutingChecker.RouteInfo =
                RoutingEngine().computeRoute(routeType, listOf(start, end))

            override fun onPostExecute(result: RoutingChecker.RouteInfo) {
                // The result is dropped when the activity is gone or finishing, because the view
                // updates and the activity cast below depend on it.
                if (activity == null || activity!!.isFinishing) return
                routeSource = result
                val route = result.getRoute()
                // A result that is unavailable or has no route shows only its label, while
                // routeSource still holds it.
                if (!result.isAvailable() || route == null) {
                    tvInfo.text = result.getLabel()
                    return
                }
                tvInfo.text = TextFormatter.formatAppString(activity, R.string.length_0,
                    UnitFormatter.INSTANCE.formatDistance(route.summary.distance, FormattedValue()).toString(activity))
                // The preview is fitted to the bounding box of the route's via points, and the
                // same points are drawn as the route.
                mapPreview.showRoute(BBox.fromPoints(route.viaPoints), route.viaPoints)
                // a route to save: the screen's Save is enabled
                (activity as? SaveableActivity)?.markDirty()
            }
        }.execute()
    }

    private fun showStartError() {
        if (startPoint == null) {
            tvStart.error = "Choose start!"
        }
    }

    private fun swapPoints() {
        // A swap needs both points, so with either one missing the button does nothing, not even
        // its animation.
        if (startPoint == null || endPoint == null) return

        // Turns the button half a turn around its own centre (0.5 relative pivot on both axes)
        // over 300 ms.
        val ra = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        ra.duration = 300L
        btRouteInverse.startAnimation(ra)

        // pt is built from the old start before startPoint is overwritten with the end point.
        val pt = AGeoPoint(startPoint!!)
        startPoint = endPoint
        endPoint = pt

        showPointName(tvStart, startPoint)
        showPointName(tvEnd, endPoint)
        requestRoute()
    }

    fun calculateRoute() {
        // Nothing is saved until a computation has finished with an available result.
        val rs = routeSource ?: return

        if (!rs.isAvailable()) return

        // The activity is captured before the task starts; it is finished when the save completes.
        val act = activity!!
        val task = object : ProgressAsyncTask<Void, Void, Long>(act) {

            // Built in onPreExecute on the main thread because it reads the text views, and used
            // afterwards in doInBackground.
            private lateinit var routeInfo: RouteSummary

            override fun doInBackground(vararg params: Void?): Long {
                // insertRoute returns a Long that onPostExecute receives; the via points are
                // passed for both point arguments.
                return RouteStore.get(context!!)
                    .insertRoute(routeInfo, rs.getRoute()!!.viaPoints, rs.getRoute()!!.viaPoints)
            }

            override fun onPreExecute() {
                super.onPreExecute()
                // The route name is the displayed start and end text joined by " - "; for example,
                // "Home" and "Station" give "Home - Station".
                routeInfo = RouteSummary("${tvStart.text} - ${tvEnd.text}")
                routeInfo.profileType = 4
            }

            override fun onPostExecute(result: Long) {
                super.onPostExecute(result)
                // The current screen is finished and the route list is started with
                // FLAG_ACTIVITY_CLEAR_TOP, so an existing list instance in the back stack comes to
                // the top and the activities above it are removed.
                act.finish()

                val intent = Intent(act, P2PRouteListFragmentActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                act.startActivity(intent)
            }
        }
        task.execute()
    }

    companion object {
        /**
         * Argument keys under which callers pass the start and end AGeoPoint as Parcelables.
         */
        const val EXTRA_START_PT = "start.gp"
        const val EXTRA_END_PT = "end.gp"
    }
}
