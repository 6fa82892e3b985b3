package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.overlay.Overlay;

import java.util.ArrayList;

/**
 * Names and switches the map-view overlays for the layer lists (implemented by {@link OverlayManager}).
 */
public interface LayerNameFormatter {

    /**
     * The label shown for the overlay in lists.
     */
    String getOverlayLabel(Context ctx, Overlay overlay);

    /**
     * Same as {@link #getOverlayLabel}.
     */
    default String getLayerLabel(Context ctx, Overlay overlay) {
        return getOverlayLabel(ctx, overlay);
    }

    /**
     * Same as {@link #getOverlayLabel}.
     */
    default String getLabel(Context ctx, Overlay overlay) {
        return getOverlayLabel(ctx, overlay);
    }

    /**
     * The overlays the user can switch (not the built-in ones).
     */
    ArrayList<Overlay> getAllOverlays();

    /**
     * Shows or hides the overlay; returns true when it was removed instead.
     */
    boolean setOverlayActive(Overlay overlay, boolean active);
}
