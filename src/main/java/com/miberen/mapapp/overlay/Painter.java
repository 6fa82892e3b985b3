package com.miberen.mapapp.overlay;

import android.graphics.Canvas;

/**
 * A simple painter for single overlay items.
 */
public interface Painter {

    /**
     * Paint an item at x/y.
     * @param c The used canvas.
     * @param index The index of the item.
     * @param x The x position.
     * @param y The y position.
     * @return 'true' if painting was done.
     */
    boolean drawItem(Canvas c, int index, int x, int y);
}
