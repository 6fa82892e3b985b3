package com.miberen.mapapp.util;

import android.graphics.Canvas;

/**
 * Defines a simple method for drawing text on a canvas.
 */
public interface TextDrawer {

    enum VerticalAlign {
        TOP,
        CENTER,
        BOTTOM
    }

    enum HorizontalAlign {
        LEFT,
        CENTER,
        RIGHT
    }

    void drawText(Canvas c, float x, float y, float rotation);
}
