/*
 * Grid activity whose single fragment is a WayPointGridFragment for choosing waypoints.
 */
package com.miberen.mapapp;

import android.os.Bundle;

import com.miberen.mapapp.model.WayPoint;

/**
 * Display a Grid with waypoints.
 */
public final class WaypointGridViewFragmentActivity extends SingleFragmentActivity {

    @Override
    public SelectGridFragment<WayPoint> createFragment() {
        return new WayPointGridFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enabled before super.onCreate, in the same order as in ShapeGridViewFragmentActivity.
        enableExitTransition();
        super.onCreate(savedInstanceState);
    }

}
