package com.miberen.mapapp.registry;

/**
 * A plugin held by the {@link Registry}.
 */
public abstract class Provider {

    /**
     * The kinds of registry entries.
     */
    public enum Kind {
        Map_Marker
    }

    public boolean matches(Criteria c) {
        return c != null && c.isMatch(this);
    }

    /**
     * Called by {@link Registry#startAll()}.
     */
    public abstract void start();
}
