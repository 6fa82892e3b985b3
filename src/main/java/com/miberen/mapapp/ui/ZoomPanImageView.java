/*
 * Draws one bitmap through a matrix and lets the user pan it with one finger and pinch-zoom it
 * with two. setBitmap and onSizeChanged rebuild the matrix from scratch, centring the bitmap at
 * the given scale. Touch input then edits that same matrix step by step: pans go through
 * translateBy, and pinches go through ScaleListener, which pans by the focus movement and scales
 * around the focus. A new size or bitmap therefore discards any zoom or pan the user made.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class ZoomPanImageView extends View {

    private final Matrix matrix = new Matrix();
    private float scale;

    private int bitmapWidth, bitmapHeight;
    private int viewWidth, viewHeight;
    private boolean boundsClamped;

    private Bitmap bitmap;

    private final ScaleGestureDetector scaleDetector;

    private float lastX, lastY;

    private final float[] matrixValues;

    public ZoomPanImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());
        matrixValues = new float[9];
    }

    public ZoomPanImageView(Context ctx) {
        this(ctx, null);
    }

    /**
     * Needs both a bitmap and a non-zero view size, so a bitmap set before layout is placed once
     * onSizeChanged runs. For example, a 400x1200 bitmap in a 1000x800 view is translated by (300,
     * -200), scaled about the view centre (500, 400), then moved down by 200, which at scale 1
     * puts its top edge at the view's top.
     */
    private void updateMatrix() {

        if (bitmap == null)
            return;


        if (getWidth() > 0 && getHeight() > 0) {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();

            float dx = (bmpWidth / 2f);
            float dy = (bmpHeight / 2f);

            float centerX = getWidth() / 2f - dx;
            float centerY = getHeight() / 2f - dy;

            matrix.setTranslate(centerX, centerY);

            matrix.postScale(this.scale, this.scale, centerX + dx, centerY + dy);

            if (bmpHeight > getHeight()) {
                float offsetY = (bmpHeight - getHeight()) / 2f;
                matrix.postTranslate(0, offsetY);
            }
        }
    }

    /**
     * Throws IllegalArgumentException for a null or recycled bitmap; scale is the zoom that
     * updateMatrix applies.
     */
    public final void setBitmap(Bitmap bmp, float scale) {
        if (bmp == null || bmp.isRecycled())
            throw new IllegalArgumentException("The bmp must not be null or recycled!");

        bitmap = bmp;
        bitmapWidth = bmp.getWidth();
        bitmapHeight = bmp.getHeight();
        this.scale = scale;
        updateMatrix();
        invalidate();

    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null) {
            // A recycled bitmap cannot be drawn, so drawing is skipped.
            if (bitmap.isRecycled())
                return;

            c.drawBitmap(bitmap, matrix, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // The scale detector sees every event first, and while a pinch is in progress the pan code
        // is bypassed.
        boolean retVal = scaleDetector.onTouchEvent(e);

        if (retVal && scaleDetector.isInProgress()) {
            return true;
        }

        float curX;
        float curY;

        switch (e.getActionMasked()) {

            // Returning true for ACTION_DOWN makes the view receive the following MOVE events, and
            // the recorded point is the start of the pan.
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                curX = e.getX();
                curY = e.getY();
                translateBy(curX - lastX, curY - lastY);
                lastX = curX;
                lastY = curY;

                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Restarts the pan from the finger that stays down.
                int keep = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(keep);
                lastY = e.getY(keep);
                return super.onTouchEvent(e);

            default:
                return super.onTouchEvent(e);
        }

        return true;
    }

    /**
     * Shares the matrix lock with scaleBy. When boundsClamped is set, the current translation and
     * scaled size are read back from the matrix. dx becomes 0 if the new left edge would be left
     * of 0 or the right edge past the view width, and dy becomes 0 if the bottom edge would pass
     * the view height.
     */
    private boolean translateBy(float dx, float dy) {
        synchronized (matrix) {
            if (boundsClamped) {
                matrix.getValues(matrixValues);

                float curRelX = matrixValues[Matrix.MTRANS_X];
                float curRelY = matrixValues[Matrix.MTRANS_Y];

                float scaleX = matrixValues[Matrix.MSCALE_X];
                float scaleY = matrixValues[Matrix.MSCALE_Y];

                float curWidthScaled = bitmapWidth * scaleX;
                float curHeightScaled = bitmapHeight * scaleY;

                float newTranslateY = curRelY + dy;

                if (newTranslateY < 0)
                    dy = Math.abs(newTranslateY);
                else if ((newTranslateY + curHeightScaled) > getHeight())
                    dy = 0;

                float newTranslateX = curRelX + dx;
                if (newTranslateX < 0 || (newTranslateX + curWidthScaled) > getWidth())
                    dx = 0;
            }
            matrix.postTranslate(dx, dy);
        }

        return true;
    }

    private boolean scaleBy(float scaleX, float scaleY, float focusX, float focusY) {
        synchronized (matrix) {
            matrix.postScale(scaleX, scaleY, focusX, focusY);
        }
        return true;
    }

    /**
     * onScaleBegin seeds the last focus. Each onScale first pans by how far the focus moved, then
     * scales around the new focus. For example, a focus moving from (100, 100) to (110, 95) with
     * factor 1.05 translates by (10, -5) and then scales by 1.05 about (110, 95).
     */
    private final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        private float lastFocusX, lastFocusY;

        public boolean onScale(ScaleGestureDetector detector) {

            float scaleFactor = detector.getScaleFactor();

            float curFocusX = detector.getFocusX();
            float curFocusY = detector.getFocusY();

            float moveX = curFocusX - lastFocusX;
            float moveY = curFocusY - lastFocusY;

            translateViewBy(ZoomPanImageView.this, moveX, moveY);
            scaleViewBy(ZoomPanImageView.this, scaleFactor, scaleFactor, curFocusX, curFocusY);

            lastFocusX = curFocusX;
            lastFocusY = curFocusY;

            invalidate();

            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            // Returning true lets the detector continue with the gesture.
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Static wrappers through which ScaleListener reaches translateBy and scaleBy.
     */
    public static boolean translateViewBy(ZoomPanImageView zpiv, float dx, float dy) {
        return zpiv.translateBy(dx, dy);
    }

    public static boolean scaleViewBy(ZoomPanImageView zpiv, float scaleX, float scaleY, float focusX, float focusY) {
        return zpiv.scaleBy(scaleX, scaleY, focusX, focusY);
    }
}
