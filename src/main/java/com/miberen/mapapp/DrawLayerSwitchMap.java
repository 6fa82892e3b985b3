package com.miberen.mapapp;

/**
 * Ordinal lookup table for switching over {@link DrawLayer.Position} values.
 */
public final class DrawLayerSwitchMap {

    /**
     * Indexed by ordinal. Positions other than TOPMOST and GROUND stay 0, which a switch sends to
     * its default branch.
     */
    public static final int[] $SwitchMap$com$miberen$mapapp$DrawLayer$Position = new int[DrawLayer.Position.values().length];

    static {
        $SwitchMap$com$miberen$mapapp$DrawLayer$Position[DrawLayer.Position.TOPMOST.ordinal()] = 1;
        $SwitchMap$com$miberen$mapapp$DrawLayer$Position[DrawLayer.Position.GROUND.ordinal()] = 2;
    }
}
