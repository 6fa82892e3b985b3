/*
 * Maps each MapView.OverlayLayer ordinal to an integer case number usable in a switch.
 */
package com.miberen.mapapp;

/**
 * Ordinal lookup table for switching over {@link MapView.OverlayLayer} values.
 */
public final class DrawLayerSwitchMap {

    public static final int[] $SwitchMap$com$miberen$mapapp$DrawLayer$Position = new int[MapView.OverlayLayer.values().length];

    static {
        // TOPMOST gets 1, GROUND 2; other layers keep 0.
        $SwitchMap$com$miberen$mapapp$DrawLayer$Position[MapView.OverlayLayer.TOPMOST.ordinal()] = 1;
        $SwitchMap$com$miberen$mapapp$DrawLayer$Position[MapView.OverlayLayer.GROUND.ordinal()] = 2;
    }
}
