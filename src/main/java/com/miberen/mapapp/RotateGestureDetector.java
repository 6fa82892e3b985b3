/*
 * Tracks a two-finger rotation from raw touch events and reports angle changes to a
 * GestureListener. onTouchEvent routes events to handleInitialEvent until rotationDone is set,
 * then to handleRotatingEvent. Copies of a previous and a current event are kept, and the angle is
 * measured between the finger-to-finger vectors of the two.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

class RotateGestureDetector {

    private MotionEvent prevEvent, curEvent;
    private boolean rotating;
    /**
     * Switches onTouchEvent from the initial phase to the rotating phase; reset clears it.
     */
    boolean rotationDone;
    private EdgeTouchDetector edgeTouchDetector;
    private PointF midPoint = new PointF();
    private final Context context;
    private final GestureHandler.GestureListener listener;

    /**
     * Vector from the first pointer to the second in the previous and current events.
     */
    private float prevDx, prevDy, curDx, curDy;
    private float prevPressure;
    private float curPressure;

    RotateGestureDetector(Context ctx, GestureHandler.GestureListener listener) {
        this.context = ctx;
        this.edgeTouchDetector = new EdgeTouchDetector(ctx);
        this.listener = listener;
    }

    private void midpoint(float fx, float fy, float sx, float sy, PointF dst) {
        dst.x = (fx + sx) / 2F;
        dst.y = (fy + sy) / 2F;
    }

    private void fingerMidpoint(MotionEvent event, PointF dst) {
        midpoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1), dst);
    }

    /**
     * Recycles the held event copies and returns to the initial phase.
     */
    private void reset() {
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        if (curEvent != null) {
            curEvent.recycle();
            curEvent = null;
        }
        rotationDone = false;
        rotating = false;
    }

    /**
     * Needs prevEvent set and both events holding at least two pointers, since it reads pointer
     * index 1 from each.
     */
    private void saveEventState(MotionEvent event) {
        MotionEvent prev = prevEvent;

        if (curEvent != null) {
            curEvent.recycle();
            curEvent = null;
        }
        curEvent = MotionEvent.obtain(event);

        curPressure = event.getPressure(event.getActionIndex());
        prevPressure = prev.getPressure(prev.getActionIndex());

        float px0 = prev.getX(0);
        float py0 = prev.getY(0);
        float px1 = prev.getX(1);
        float py1 = prev.getY(1);

        prevDx = px1 - px0;
        prevDy = py1 - py0;

        float cx0 = event.getX(0);
        float cy0 = event.getY(0);
        float cx1 = event.getX(1);
        float cy1 = event.getY(1);

        curDx = cx1 - cx0;
        curDy = cy1 - cy0;
    }

    float getRotationAngle() {
        // Angle between the two finger vectors in degrees. Example: previous (100, 0) and current
        // (0, 100) give atan2 values 0 and pi/2, so 90.
        return (float) Math.toDegrees(Math.atan2(curDy, curDx) - Math.atan2(prevDy, prevDx));
    }

    private void handleRotatingEvent(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_UP:
                saveEventState(event);
                reset();
                break;

            case MotionEvent.ACTION_MOVE:
                saveEventState(event);

                // Moves whose pressure falls to 67% or less of the previous event's are skipped
                // without calling the listener.
                float pressureRatio = (curPressure / prevPressure);
                if(pressureRatio > 0.67f) {
                    fingerMidpoint(event, midPoint);
                    if (listener.onRotate(midPoint.x, midPoint.y, getRotationAngle())) {
                        // prevEvent advances only when the listener accepts a rotation, so after a
                        // rejected move the angle is still measured from the last accepted event.
                        prevEvent.recycle();
                        prevEvent = MotionEvent.obtain(event);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }

    }

    private void handleInitialEvent(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                reset();
                prevEvent = MotionEvent.obtain(event);
                saveEventState(event);
                // While the edge-touch check holds, the method returns early and rotationDone
                // stays false.
                rotating = edgeTouchDetector.isEdgeTouch(event);
                if (rotating) {
                    return;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!rotating)
                    return;
                
                rotating = edgeTouchDetector.isEdgeTouch(event);
                if (rotating) {
                    return;
                }
                break;
            }
            default:
                return;
        }
        // Reached when isEdgeTouch is false on the pointer-down or turns false during a move;
        // every other path returned above.
        rotationDone = true;
    }

    boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer index bits so that actions from any pointer compare equal to
        // the ACTION_ constants. The method always returns true.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (!rotationDone) {
            handleInitialEvent(action, event);
        } else {
            handleRotatingEvent(action, event);
        }
        return true;
    }
}
