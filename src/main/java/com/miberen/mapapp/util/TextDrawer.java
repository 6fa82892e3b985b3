/*
 * Contract for objects that draw their text onto an Android Canvas at a point, with a rotation
 * angle and with horizontal and vertical alignment chosen through the two enums.
 */
package com.miberen.mapapp.util;

import android.graphics.Canvas;
import android.graphics.PointF;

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

    void draw(Canvas c, float x, float y);

    void drawAt(Canvas c, PointF p);

    void setRotation(float angle);

    void setHorizontalAlign(HorizontalAlign hAlign);

    void setVerticalAlign(VerticalAlign vAlign);
}
