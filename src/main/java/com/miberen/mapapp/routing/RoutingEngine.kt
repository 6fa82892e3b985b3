package com.miberen.mapapp.routing

import android.content.Context
import android.os.AsyncTask
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.MapWebService
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.model.Route
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.mapapp.model.RouteSummary
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.HttpHelper
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Calculates routes with the routing service of the app's web service (MapWebService.getServiceUrl).
 *
 * Request: GET <service url>?type=<route type>&points=lat,lon|lat,lon|...
 * Answer: {"result":[{"distance":m, "duration":s, "points":[[lat,lon],...],
 * "instructions":[{"text":..., "distance":m, "duration":ms, "sign":n, "interval":[from,to]}]}]};
 * a failure carries "errorMessage" in the result object.
 */
class RoutingEngine : RoutingChecker {

    /**
     * Reports whether a route can be requested: the service URL is known and a network is up.
     */
    override fun checkRoutingAvailableAsync(ctx: Context, callback: RoutingChecker.ResultCallback, bbox: BBox?) {
        val appCtx = ctx.applicationContext
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void): Boolean =
                MapWebService.getServiceUrl() != null && AppUtils.isNetworkConnected(appCtx)

            override fun onPostExecute(result: Boolean) {
                callback.onResult(result)
            }
        }.execute()
    }

    /**
     * Blocking; call off the UI thread. The result holds the route (the given points as points, the
     * calculated path as viaPoints, the instructions) or, when not available, the error text as
     * label.
     */
    fun computeRoute(routeType: String, routePoints: List<AGeoPoint>): RoutingChecker.RouteInfo {
        val info = RoutingChecker.RouteInfo()
        try {
            val json = JSONObject(HttpHelper.fetchText(buildUrl(routeType, routePoints)))
            val result = json.getJSONArray("result").getJSONObject(0)
            if (!MapWebService.isResultOk(json)) {
                info.setLabel(result.optString("errorMessage"))
                return info
            }

            val path = ArrayList<AGeoPoint>()
            val pts = result.getJSONArray("points")
            for (i in 0 until pts.length()) {
                val p = pts.getJSONArray(i)
                path.add(AGeoPoint(p.getDouble(0), p.getDouble(1)))
            }

            val instructions = ArrayList<RouteInstruction>()
            val ins = result.optJSONArray("instructions")
            if (ins != null) {
                for (i in 0 until ins.length()) {
                    val o = ins.getJSONObject(i)
                    val ri = RouteInstruction()
                    ri.setText(o.optString("text"))
                    ri.setDistance(o.optDouble("distance", 0.0))
                    ri.setDuration(o.optLong("duration"))
                    ri.setTurnType(o.optInt("sign"))
                    val interval = o.optJSONArray("interval")
                    if (interval != null) {
                        ri.setPointIndices(IntArray(interval.length()) { interval.getInt(it) })
                    }
                    instructions.add(ri)
                }
            }

            val distance = result.getDouble("distance")
            val duration = result.optDouble("duration", 0.0)
            val summary = RouteSummary(routeType)
            summary.distance = distance
            info.setRoute(Route(summary, routeType, ArrayList(routePoints), path, instructions, null, distance, duration))
            info.setLabel(routeType)
            info.setAvailable(true)
        } catch (e: Exception) {
            AppLog.logException(e)
            info.setLabel(e.toString())
        }
        return info
    }

    private fun buildUrl(routeType: String, routePoints: List<AGeoPoint>): String {
        val base = MapWebService.getServiceUrl()
        val pts = routePoints.joinToString("|") { "${it.latitude},${it.longitude}" }
        val sep = if (base.contains('?')) '&' else '?'
        return base + sep + "type=" + URLEncoder.encode(routeType, "UTF-8") + "&points=" + URLEncoder.encode(pts, "UTF-8")
    }

    companion object {
        /**
         * Route types in the order of the route type spinners (array route_types).
         */
        private val ROUTE_TYPES = arrayOf("car", "bike", "foot")

        @JvmStatic
        fun getRouteType(index: Int): String = ROUTE_TYPES[if (index in ROUTE_TYPES.indices) index else 0]

        @JvmStatic
        fun getRouteTypeIndex(routeType: String): Int = maxOf(0, ROUTE_TYPES.indexOf(routeType))
    }
}
