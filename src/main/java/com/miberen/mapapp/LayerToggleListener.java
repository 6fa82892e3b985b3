package com.miberen.mapapp;

/**
 * Callback for the layers fragment.
 */
public interface LayerToggleListener {

    /**
     * Gets called if a layer item gets tapped.
     *
     * @return <code>true</code> if the listener has handled the tap, else <code>false</code>.
     */
    boolean onItemTap(LayerManager.LayerInfo item, int mapViewId);

    /**
     * Gets called if a layer item gets tapped long.
     *
     * @return <code>true</code> if the listener has handled the tap, else <code>false</code>.
     */
    boolean onItemLongTap(LayerManager.LayerInfo item, int mapViewId);

    /**
     * Called if a layer was removed.
     */
    void onLayerRemoved(int mapViewId);

    /**
     * Called if a layer was added.
     */
    void onLayerAdded(int mapViewId);

    /**
     * Gets the map view for the given map view ID.
     */
    MapView getMapView(int mapViewId);

    /**
     * Get the overlay manager for the given map view ID.
     */
    LayerNameFormatter getOverlayManager(int mapViewId);

    /**
     * Like every other callback, these lookups are keyed by map view ID, so an implementation
     * serving several map views must answer for each view separately.
     */
    long getFirstId(int mapViewId);

    long getLastId(int mapViewId);

    /**
     * The default map view (id 0).
     */
    default MapView getMapView() {
        return getMapView(0);
    }

    default MapView getDefaultMapView() {
        return getMapView(0);
    }

    static MapView getMapView(TileMapActivity host) {
        return host.getMapView(0);
    }

    static OverlayManager getOverlayManager(TileMapActivity host) {
        return host.getOverlayManager();
    }
}
