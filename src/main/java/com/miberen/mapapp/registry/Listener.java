package com.miberen.mapapp.registry;

/**
 * A registry entry of one {@link Provider.Kind}.
 */
public interface Listener {

    /**
     * @return the id of an extra preference XML resource, or -1 for none.
     */
    int getPreferencesResId();
}
