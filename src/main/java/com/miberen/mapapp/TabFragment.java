package com.miberen.mapapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Fragment that is attached to a map-activity.
 */
public abstract class TabFragment<T> extends Fragment {

    /**
     * Stays null until setMapActivity is called; dismissLayerToggle dereferences it, so the
     * activity must be set before that call.
     */
    private TileMapActivity mapActivity;

    /**
     * Read from the "mapview_id" argument in onCreate. It stays 0 when the fragment has no
     * arguments or the key is absent.
     */
    private int mapViewId;

    private T value;

    /**
     * Set the hosting map-activity.
     */
    protected final void setMapActivity(TileMapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    /**
     * Set the value.
     */
    protected final void setValue(T value) {
        this.value = value;
    }

    /**
     * Get the hosting map-activity.
     */
    protected final TileMapActivity getMapActivity() {
        return mapActivity;
    }

    /**
     * Get the ID of the managed map view instance.
     */
    protected final int getMapViewId() {
        return mapViewId;
    }

    protected final T getValue() {
        return value;
    }

    /**
     * getSize hands out this same array, not a copy, so callers share one instance.
     */
    private int[] size = {0, 0};

    /**
     * Implement this to update this fragment's UI.
     */
    public abstract void refresh();

    /**
     * Hook for subclasses, does nothing by default.
     */
    public void onVisible() {
        // override if needed
    }

    /**
     * @return Default is <code>true</code>
     */
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional here. Without them the map view ID keeps its default of 0.
        Bundle args = getArguments();
        if (args != null) {
            mapViewId = args.getInt("mapview_id", 0);
        }
    }

    public final int[] getSize() {
        return size;
    }

    public final void dismissLayerToggle() {
        // Removal runs 300 ms later on the map activity's handler, not immediately.
        mapActivity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached or the activity may be finishing by the time
                // this runs, so both are checked again here.
                FragmentActivity activity = getActivity();
                if (activity == null || activity.isFinishing())
                    return;

                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                Fragment parent = fragmentManager.findFragmentByTag("layerToggle");
                // Only a layer toggle fragment that is added and visible is removed. When none is
                // present this does nothing.
                if (parent != null && parent.isAdded() && parent.isVisible()) {
                    fragmentManager.beginTransaction().remove(parent).commitAllowingStateLoss();
                }
            }
        }, 300);
    }
}
