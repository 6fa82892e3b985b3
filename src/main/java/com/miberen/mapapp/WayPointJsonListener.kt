/*
 * Volley response listener that fills in a waypoint from a reverse-geocoding JSON reply. The road
 * becomes the name and the district becomes the description, and the finished waypoint is then
 * passed to the callback.
 */
package com.miberen.mapapp

import com.android.volley.Response
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.search.NominatimAddressHelper
import com.miberen.mapapp.util.AppLog
import org.json.JSONException
import org.json.JSONObject

class WayPointJsonListener<T>(private val callBack: TileMapActivity.AddWaypointCallback,
                                      private val addressHelper: NominatimAddressHelper,
                                      private val wayPoint: WayPoint) : Response.Listener<JSONObject> {

    override fun onResponse(jsonObj: JSONObject) {
        try {
            val road = addressHelper.getRoad(jsonObj)
            val district = addressHelper.getDistrict(jsonObj)
            if (road != null) {
                wayPoint.name = road
            }
            if (district != null) {
                wayPoint.description = district
            }
        } catch (e: JSONException) {
            AppLog.logException(e)
        }

        // A null or whitespace-only name falls back to a unique name from LayerManager2.
        if (wayPoint.name == null || wayPoint.name!!.isBlank()) {
            wayPoint.name = LayerManager2.getInstance(callBack.activity.applicationContext).uniqueName("")
        }
        callBack.onWaypointSelected(wayPoint)
    }
}
