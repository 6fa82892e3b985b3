/*
 * Declares the adding and counting operations for a collection of waypoints.
 */
package com.miberen.mapapp.overlay;

import com.miberen.mapapp.model.WayPoint;

import java.util.ArrayList;

public interface WayPointList {
    void addAll(ArrayList<WayPoint> list);

    int size();

    void add(WayPoint wpt);
}
