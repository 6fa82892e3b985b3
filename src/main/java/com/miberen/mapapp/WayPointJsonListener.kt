package com.miberen.mapapp

import com.android.volley.Response
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.search.NominatimAddressHelper
import com.miberen.mapapp.util.AppLog
import org.json.JSONException
import org.json.JSONObject

class WayPointJsonListener<T>(private val callBack: TileMapActivity.AddWaypointCallback,
                                      private val drh: NominatimAddressHelper,
                                      private val wayPoint: WayPoint) : Response.Listener<JSONObject> {

    /**
     * Road becomes the name and district the description; on JSON errors existing values are kept.
     */
    override fun onResponse(jsonObj: JSONObject) {
        try {
            val r = drh.getRoad(jsonObj)
            val d = drh.getDistrict(jsonObj)
            if (r != null) {
                wayPoint.name = r
            }
            if (d != null) {
                wayPoint.description = d
            }
        } catch (e: JSONException) {
            AppLog.logException(e)
        }

        // A missing or blank name gets a unique one, so the callback never sees an unnamed
        // waypoint.
        if (wayPoint.name == null || wayPoint.name!!.isBlank()) {
            wayPoint.name = LayerManager2.getInstance(callBack.activity.applicationContext).uniqueName("")
        }
        // The callback always fires, even when parsing failed.
        callBack.onWaypointSelected(wayPoint)
    }
}
