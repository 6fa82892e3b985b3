/*
 * Grid activity whose single fragment is a ShapeListFragment offering shapes for selection.
 */
package com.miberen.mapapp;

import android.os.Bundle;

/**
 * Show Grid with shapes avail for user selection.
 */
public final class ShapeGridViewFragmentActivity extends SingleFragmentActivity {

    @Override
    public SelectGridFragment<ShapeInfo> createFragment() {
        return new ShapeListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept ahead of super.onCreate, the same order WaypointGridViewFragmentActivity uses.
        enableExitTransition();
        super.onCreate(savedInstanceState);
    }
}
