package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;

import com.miberen.mapapp.overlay.Overlay;

/**
 * Base class for components that keep the application context and a ready flag.
 */
public abstract class AppContextComponent extends Overlay {

    private final Context appContext;

    private boolean ready;

    /**
     * Constructor.
     *
     * @param ctx The context
     */
    protected AppContextComponent(Context ctx) {
        super();
        // Only the application context is kept, so holding this component never holds on to an
        // activity.
        appContext = ctx.getApplicationContext();
        // Components start ready; subclasses change the flag through setReady.
        ready = true;
    }

    /**
     * Getter for application context (not activity)
     */
    protected final Context getContext() {
        return appContext;
    }

    public abstract void onStop();

    public abstract void onModeChanged(int mode);

    public abstract void onLocationUpdate(Location location, float value, boolean gpsLoc);

    public abstract void onScaleChanged(float scale);

    protected final void setReady(boolean ready) {
        this.ready = ready;
    }

    protected final boolean getReady() {
        return ready;
    }
}
