package com.miberen.mapapp

/**
 * The map screen as seen by its dialogs and action modes: the layer callbacks of
 * [LayerToggleListener] plus access to its map view and overlays.
 */
interface MapHost : LayerToggleListener {

    /**
     * Reaches the default map view (id 0) and the overlay manager of a map screen.
     */
    object DefaultsBridge {
        @JvmStatic
        fun getMapView(host: TileMapActivity): MapView = host.getMapView(0)

        @JvmStatic
        fun getOverlayManager(host: TileMapActivity): OverlayManager = host.getOverlayManager()
    }

    companion object {
        fun getMapView(host: TileMapActivity): MapView = DefaultsBridge.getMapView(host)

        fun getOverlayManager(host: TileMapActivity): OverlayManager = DefaultsBridge.getOverlayManager(host)

        fun getOverlayHost(host: TileMapActivity): OverlayManager = DefaultsBridge.getOverlayManager(host)
    }
}
