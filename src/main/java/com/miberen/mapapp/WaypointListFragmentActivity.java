/*
 * Hosts a WayPointListFragment and returns the chosen waypoints to the caller as their ids under
 * the "wps_ids" extra, with RESULT_OK. Once a result is set, the activity closes.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

import com.miberen.mapapp.model.BaseEntity;
import com.miberen.mapapp.model.WayPoint;

import java.util.ArrayList;

/**
 * Display a list with waypoints. The ids of the chosen waypoints are returned as result in the extra 'wps_ids'.
 */
public final class WaypointListFragmentActivity extends AbstractFolderSelectActivity {

    @Override
    public BaseListFragment<?> createFragment() {
        return new WayPointListFragment();
    }

    /**
     * A null waypoint does nothing, so no result is set and the activity stays open.
     */
    public final void returnPoint(WayPoint wp) {
        if (wp != null) {
            ArrayList<WayPoint> list = new ArrayList<>();
            list.add(wp);
            returnPoints(list);
        }
    }

    /**
     * A null or empty list is ignored without a result. Because the launching intent is reused,
     * its original extras go back to the caller together with "wps_ids".
     */
    public final void returnPoints(ArrayList<WayPoint> wayPoints) {
        if (wayPoints != null && wayPoints.size() > 0) {
            Intent intent = getIntent();
            intent.putExtra("wps_ids", BaseEntity.toIds(wayPoints));

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Transitions are set up before super.onCreate runs.
        setupTransitions();

        super.onCreate(savedInstanceState);
    }
}
