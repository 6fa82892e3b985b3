package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A simple detector of touch events at the edge of the screen.
 */
class EdgeTouchDetector {


    /**
     * The system edge slop in pixels, already scaled to the screen density.
     */
    private final float edgeSlop;
    private final Context context;

    private float maxX;
    private float maxY;


    /**
     * Convenience constructor to get a instance with the context set.
     *
     * @param context the current context
     */
    EdgeTouchDetector(Context context) {
        this.context = context;

        /*
         * Get the system wide edge slop value first
         */
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    /**
     * Checks whether the first or the second pointer of the event lies within the edge slop of the screen.
     *
     * @param me the MotionEvent of interest
     * @return {@code true} if one or more touch points indicate a touch event on the edge of the
     * screen, {@code false} otherwise.
     */
    boolean isEdgeTouch(MotionEvent me) {
        // Metrics are read on every call, so the current width and height are used after a
        // rotation or resize.
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        maxX = dm.widthPixels - edgeSlop;
        maxY = dm.heightPixels - edgeSlop;


        // A point counts as an edge touch within edgeSlop of any side. With width 1080 and slop 24
        // that means x < 24 or x > 1056.
        float min = edgeSlop;
        float x1 = me.getRawX();
        float y1 = me.getRawY();
        float x2 = getPointerX(me, 1);
        float y2 = getPointerY(me, 1);

        boolean edgeTouch1 = x1 < min || y1 < min || x1 > maxX || y1 > maxY;
        boolean edgeTouch2 = x2 < min || y2 < min || x2 > maxX || y2 > maxY;

        return edgeTouch1 || edgeTouch2;
    }

    /**
     * Adds the offset between the primary pointer's local and raw x. The argument is a pointer
     * index, and the result is 0f when the event has fewer pointers.
     */
    float getPointerX(MotionEvent me, int pointerIndex) {
        float rawX = me.getRawX() - me.getX();
        return pointerIndex < me.getPointerCount() ? me.getX(pointerIndex) + rawX : 0f;
    }

    float getPointerY(MotionEvent me, int pointerIndex) {
        float rawY = me.getRawY() - me.getY();
        return pointerIndex < me.getPointerCount() ? me.getY(pointerIndex) + rawY : 0f;
    }
}
