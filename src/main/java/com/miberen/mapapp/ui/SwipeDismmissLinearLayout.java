/*
 * A LinearLayout that lets a child be dragged sideways with ViewDragHelper and calls a
 * DismissListener when the child reaches the layout's full width. onFinishInflate creates the
 * helper, and onInterceptTouchEvent and onTouchEvent feed events into it. DragCallback clamps the
 * motion, records dragX, and on release settles the child at 0 or at dragRange, with computeScroll
 * driving that animation. Touch handling needs onFinishInflate to have run first.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.miberen.mapapp.util.AppLog;

public class SwipeDismmissLinearLayout extends LinearLayout {

    enum Side {
        Right(0),
        Left(1);

        final int value;

        Side(int value) {
            this.value = value;
        }
    }

    public class DragCallback extends ViewDragHelper.Callback {

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            switch (side) {
                case Right:
                    return Math.max(0, left);
                case Left:
                default:
                    return Math.max(0, left);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets ViewDragHelper treat the child as draggable on the horizontal
            // axis.
            return dragRange;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            AppLog.logAppMessage("onViewPositionChanged#left: " + left);

            switch (side) {
                case Right:
                    // dragX keeps the latest offset for the halfway test in onViewReleased. The
                    // dismiss fires only when the offset equals dragRange exactly, which happens
                    // when the child settles at the right.
                    dragX = left;
                    if (dismissListener != null && left == dragRange) {
                        dismissListener.onDismiss();
                    }
                    break;
                case Left:
                default:
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Fling right or if dragged halfway across the screen, snap to the right.
            boolean settleToRight = xvel > flingThreshold ||
                    (!(xvel < -flingThreshold) && dragX >= dragRange / 2.f);

            AppLog.logAppMessage("  settleDestX: " +  (settleToRight ? dragRange : 0));

            // For example, with dragRange 600, xvel 0 and dragX 320 the child settles at 600,
            // while xvel -900 settles it at 0 whatever dragX is. A true result means motion
            // remains, so an invalidation is posted to keep computeScroll running.
            if (dragHelper.settleCapturedViewAt((settleToRight ? dragRange : 0), 0)) {
                ViewCompat.postInvalidateOnAnimation(SwipeDismmissLinearLayout.this);
            }
        }

        @Override
        public boolean tryCaptureView(View pressedView, int pointerId) {
            AppLog.logAppMessage("tryCaptureView: " + pressedView + " -> " + pressedView.getTag());
            // Every pressed child can be captured.
            return true;
        }
    }

    public interface DismissListener {

        void onDismiss();
    }

    private ViewDragHelper dragHelper;

    /**
     * Compared with release velocities, which ViewDragHelper reports in pixels per second.
     */
    private final double flingThreshold = 800;

    private int dragX;
    private int dragRange;
    private int[] location;

    private Side side = Side.Right;

    private DismissListener dismissListener;

    public SwipeDismmissLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        location = new int[2];
    }

    @Override
    public void computeScroll() {
        // Each call moves the settle on by one step, and posting another frame while it returns
        // true continues until the child comes to rest.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        // Must exist before any touch event or computeScroll call, because those use dragHelper
        // without a null check.
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once the helper begins a drag, it takes the gesture from the children and later events
        // arrive in onTouchEvent.
        if (dragHelper.shouldInterceptTouchEvent(ev)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.getLocationOnScreen(location);
        switch (side) {
            case Right:
            case Left:
                // The drag range is the full width, so a dismiss needs the child moved right by
                // its whole width.
                dragRange = w;
                break;
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this layout.
        return true;
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }
}
