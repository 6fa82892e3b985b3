package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint

/**
 * Implemented by a host activity that takes picked waypoints itself instead of having them shown
 * on the map activity.
 */
interface WayPointsCallback {
    fun onWayPointsSelected(wayPoints: ArrayList<WayPoint>)
}
