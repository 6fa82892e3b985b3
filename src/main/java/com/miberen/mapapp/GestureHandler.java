/*
 * Converts the map surface's MotionEvents into pan, pinch-scale, long-press and gesture-end calls
 * on a GestureListener. onTouchEvent is the entry point. It first hands each event to a
 * RotateGestureDetector, then runs handleTouch, and reports onGestureEnd on up or cancel.
 * handleTouch keeps the previous touch position for single-finger pans and the previous focus and
 * finger distance for pinch steps, so each reported pan and scale is relative to the event before
 * it. Long presses are timed by a static Handler, which reads the static INSTANCE and the static
 * down position, so the most recently constructed handler receives them.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import com.miberen.mapapp.util.LineGeometry;

/**
 * The gesture handler for the map surface.
 */
class GestureHandler {

    /**
     * Callbacks fed by this class and by the rotation detector that receives the same listener;
     * handleTouch ignores the boolean each call returns.
     */
    interface GestureListener {

        boolean onDown();

        boolean onPan(float dx, float dy);

        boolean onRotate(float x, float y, float angle);

        boolean onScale(float x, float y, float scale, float dX, float dY);

        void onUp();

        void onGestureEnd(float x, float y);

        boolean onPinchStart();

        void onPinchEnd(float x, float y);

        void onLongPress(float x, float y);
    }

    /**
     * Pixel inset read from a dimension resource; it shrinks bounds and also sets the minimum
     * finger distance for a pinch step to be reported.
     */
    private final int edgeInset;
    private final RectF bounds;

    private final EdgeTouchDetector touchDetector;

    private RotateGestureDetector gestureDetector;


    /**
     * True from the second finger going down until one of two fingers lifts or the gesture is
     * cancelled; while set, ACTION_MOVE scales instead of panning.
     */
    private boolean multiTouch;
    /**
     * Set when a pinch begins; the first single-finger move afterwards only resets lastTouchX/Y
     * and clears it, so the remaining finger does not pan by the jump from focus to finger.
     */
    private boolean pinchStarted;
    private float pinchDistance;
    private float focusX;
    private float focusY;
    private boolean skipNextPan;

    private final PointF midpoint = new PointF();

    private float lastTouchX;
    private float lastTouchY;

    private LineGeometry geometry = new LineGeometry();

    private float lastPinchDistance;
    private float lastFocusX;
    private float lastFocusY;

    private float deltaX;
    private float deltaY;

    private int touchSlop;
    private int touchSlopSquared;


    /**
     * The static long-press Handler reads this instance's listener.
     */
    private static GestureHandler INSTANCE;

    /**
     * Position of the last down inside bounds, used for the long-press callback and the slop
     * check.
     */
    private static float downX;
    private static float downY;

    private boolean longPressEnabled = true;

    /**
     * Built without a Looper argument, so it posts to the looper of the thread that initializes
     * this class; each message of this kind delivers one long press at downX/downY.
     */
    private static Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 123:
                    if (INSTANCE != null) {
                        if (INSTANCE.listener != null) {
                            INSTANCE.listener.onLongPress(downX, downY);
                        }
                    }
                    break;
            }
        }
    };

    private static final int longPressTimeout;
    static {
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    private static final int tapTimeout;
    static {
        tapTimeout = ViewConfiguration.getTapTimeout();
    }

    private final GestureListener listener;

    GestureHandler(Context ctx, GestureListener listener, int width, int height) {

        this.listener = listener;
        touchDetector = new EdgeTouchDetector(ctx);
        Resources res = ctx.getResources();

        ViewConfiguration vc = ViewConfiguration.get(ctx);
        touchSlop = vc.getScaledTouchSlop();
        // Squared once so the move check compares squared distances without a square root, e.g.
        // slop 8 gives 64.
        touchSlopSquared = touchSlop * touchSlop;

        edgeInset = res.getDimensionPixelSize(de.miberen.tilemapview.R.dimen.dp42);
        bounds = new RectF(0f, 0f, width, height);
        // Long presses are armed only inside this inner rectangle, e.g. a 1080x1920 view with
        // inset 100 gives (100,100)-(980,1820).
        bounds.inset(edgeInset, edgeInset);
        gestureDetector = new RotateGestureDetector(ctx, listener);
        INSTANCE = this;
    }

    private void computeMidpoint(float x1, float y1, float x2, float y2, PointF pf) {
        pf.x = (x1 + x2) / 2f;
        pf.y = (y1 + y2) / 2f;
    }

    private boolean handleTouch(MotionEvent event) {

        int action = event.getActionMasked();
        int pointerCount = event.getPointerCount();

        float x = event.getX();
        float y = event.getY();

        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                lastTouchX = x;
                lastTouchY = y;

                if (longPressEnabled) {
                    if (bounds.contains(x, y)) {
                        longPressHandler.removeMessages(123);
                        downX = x;
                        downY = y;
                        // MotionEvent down time and Handler scheduling share the uptime clock, so
                        // the long press fires tapTimeout plus longPressTimeout after touch-down;
                        // the older message is removed first so only one is queued.
                        longPressHandler.sendEmptyMessageAtTime(123, event.getDownTime() + tapTimeout + longPressTimeout);
                    }
                }
                listener.onDown();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (longPressEnabled) {
                    longPressHandler.removeMessages(123);
                }
                listener.onUp();
                return true;
            }
            // Cancel does not call onUp; onTouchEvent still reports onGestureEnd.
            case MotionEvent.ACTION_CANCEL: {
                if (longPressEnabled) {
                    longPressHandler.removeMessages(123);
                }
                multiTouch = false;
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger cancels a pending long press even when the touch is then ignored
                // as an edge touch.
                longPressHandler.removeMessages(123);
                if (touchDetector.isEdgeTouch(event)) {
                    return false;
                }

                // Only the step to exactly two pointers starts a pinch; a third finger returns
                // false and leaves the pinch baseline untouched.
                if (pointerCount == 2) {
                    pinchStarted = true;
                    multiTouch = true;

                    float x0 = event.getX(0);
                    float x1 = event.getX(1);
                    float y0 = event.getY(0);
                    float y1 = event.getY(1);

                    computeMidpoint(x0, y0, x1, y1, midpoint);

                    lastFocusX = midpoint.x;
                    lastFocusY = midpoint.y;
                    lastPinchDistance = (float) geometry.distance(x0, y0, x1, y1);

                    skipNextPan = true;
                    listener.onPinchStart();
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                if (multiTouch) {
                    // The count still includes the lifting finger, so 2 means one finger remains;
                    // onPinchEnd receives the focus of the last reported scale step.
                    if (event.getPointerCount() == 2) {
                        multiTouch = false;
                        listener.onPinchEnd(focusX, focusY);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {

                if (!multiTouch) {
                    if (pinchStarted) {
                        lastTouchX = x;
                        lastTouchY = y;
                        pinchStarted = false;
                        return true;
                    }

                    if (longPressEnabled) {
                        // Truncated to ints before squaring, e.g. with slop 8 a move of 6 px in x
                        // and 6 px in y gives 72 > 64 and cancels the long press.
                        int sX = (int) (event.getX() - downX);
                        int sY = (int) (event.getY() - downY);
                        if (sX * sX + sY * sY > touchSlopSquared) {
                            longPressHandler.removeMessages(123);
                        }
                    }

                    deltaX = x - lastTouchX;
                    deltaY = y - lastTouchY;

                    // lastTouchX/Y only advance when a pan is reported, so moves without
                    // displacement emit nothing.
                    if (deltaX != 0f || deltaY != 0f) {
                        listener.onPan(deltaX, deltaY);

                        lastTouchX = x;
                        lastTouchY = y;
                    }
                    return true;
                }

                // multitouch -> scale
                if (pointerCount < 2) {
                    return false;
                }

                if (touchDetector.isEdgeTouch(event)) {
                    return false;
                }

                float x0 = event.getX(0);
                float x1 = event.getX(1);
                float y0 = event.getY(0);
                float y1 = event.getY(1);

                computeMidpoint(x0, y0, x1, y1, midpoint);

                float midX = midpoint.x;
                float midY = midpoint.y;


                float distance = (float) geometry.distance(x0, y0, x1, y1);
                // Fingers closer than edgeInset are consumed without scaling and without moving
                // the baselines.
                if (distance < edgeInset) {
                    return true;
                }

                focusX = midX;
                focusY = midY;
                pinchDistance = distance;

                // Ratio against the previous step, not the pinch start, e.g. 200 px then 250 px
                // gives 1.25; a zero previous distance yields 1.
                float scaleFactor = lastPinchDistance > 0 ? (pinchDistance / lastPinchDistance) : 1f;

                float panDX = focusX - lastFocusX;
                float panDY = focusY - lastFocusY;

                // The first scale step after a pinch starts reports no pan.
                if (skipNextPan) {
                    panDX = 0f;
                    panDY = 0f;
                    skipNextPan = false;
                }

                listener.onScale(focusX, focusY, scaleFactor, panDX, panDY);

                // Baselines advance every step, so the next factor and pan are incremental.
                lastPinchDistance = pinchDistance;
                lastFocusX = focusX;
                lastFocusY = focusY;
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Allows to enable/disable the long press detection.
     */
    void setLongPressEnabled(boolean enabled) {
        longPressEnabled = enabled;
        // Disabling also drops a pending long press.
        if (!longPressEnabled)
            longPressHandler.removeMessages(123);
    }

    boolean isLongPressEnabled() {
        return longPressEnabled;
    }

    boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        // The rotation detector sees every event first, whatever handleTouch returns.
        gestureDetector.onTouchEvent(event);

        boolean result = handleTouch(event);

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL) {

            // If no single-finger move followed the pinch, the end point is the last pinch focus
            // rather than the event position.
            float endX = pinchStarted ? focusX : event.getX();
            float endY = pinchStarted ? focusY : event.getY();
            listener.onGestureEnd(endX, endY);
            pinchStarted = false;
            // Up and cancel are always reported as handled.
            return true;
        }
        return result;
    }
}
