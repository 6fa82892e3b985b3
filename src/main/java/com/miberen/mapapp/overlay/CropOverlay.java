/*
 * Dims the map outside a rectangular frame that the user can resize by its corner and edge handles
 * or move as a whole, and converts that frame to a geographic box. The frame edges are kept in
 * view pixels. They are set lazily on the first drawOnMap to the middle half of the view, which
 * also stores the MapView that getBounds and invalidation need. The touch events arrive through
 * onLongPress. There, ACTION_DOWN hit-tests the handles and records a drag mode, ACTION_MOVE
 * applies the finger delta within the view and a minimum size, and ACTION_UP or ACTION_CANCEL ends
 * the drag.
 */
package com.miberen.mapapp.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;

/**
 * Overlay for selecting a rectangular area on the map.
 *
 */
public final class CropOverlay extends Overlay {

    public static final Companion companion = new Companion();

    // drag mode flags
    private static final int MOVE_CENTER = 1;
    /**
     * The edge bits combine, so a corner drag is one horizontal and one vertical bit, e.g.
     * MOVE_LEFT | MOVE_TOP = 6; MOVE_CENTER is only ever used alone.
     */
    private static final int MOVE_LEFT = 2;
    private static final int MOVE_TOP = 4;
    private static final int MOVE_RIGHT = 8;
    private static final int MOVE_BOTTOM = 16;

    /**
     * Captured once at the first draw; all drag bounds checks use these values.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Frame edges in view pixels; drags keep 0 <= left < right <= viewWidth and 0 <= top < bottom
     * <= viewHeight.
     */
    private float left;
    private float right;
    private float top;
    private float bottom;

    private boolean initialized;

    private final Paint fillPaint;
    private final Paint strokePaint;
    /**
     * A single RectF reused for every hit test in onLongPress.
     */
    private final RectF hitRect;
    private final float handleHalfSize;
    private final float handleRadius;
    private final float minSize;

    /**
     * Finger position of the previous event; each ACTION_MOVE delta is measured from it.
     */
    private float lastX;
    private float lastY;
    /**
     * 0 means no drag is active; it stays nonzero from a hit on ACTION_DOWN until ACTION_UP or
     * ACTION_CANCEL.
     */
    private int dragMode;

    /**
     * Returns null until the first drawOnMap has stored the MapView; it maps the upper-left and
     * lower-right pixel corners of the frame to geo points.
     */
    public final BBox getBounds() {
        if (mapView == null)
            return null;

        AGeoPoint ul = new AGeoPoint();
        mapView.pixelToGeo(left, top, ul);

        AGeoPoint lr = new AGeoPoint();
        mapView.pixelToGeo(right, bottom, lr);

        return new BBox(ul, lr);
    }

    private void setMapView(MapView mapView) {
        this.mapView = mapView;

        this.viewWidth = mapView.getWidth();
        this.viewHeight = mapView.getHeight();

        // Quarter of each dimension, e.g. a 1080 x 1920 view gives left 270, right 810, top 480
        // and bottom 1440.
        int w4 = this.viewWidth >> 2;
        int h4 = this.viewHeight >> 2;

        this.left = w4;
        this.right = this.viewWidth - w4;
        this.top = h4;
        this.bottom = this.viewHeight - h4;

        initialized = true;
    }

    private void setLastTouch(float lastX, float lastY) {
        this.lastX = lastX;
        this.lastY = lastY;
    }

    private MapView mapView;

    public CropOverlay(int handleSize, int overlayColor, int frameColor, float frameStrokeWidth) {
        fillPaint = new Paint();
        fillPaint.setColor(overlayColor);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(frameColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(frameStrokeWidth);
        strokePaint.setAntiAlias(true);

        this.hitRect = new RectF();

        // For example, handleSize 40 gives a 20 px half-width for the touch zones, 10 px drawn
        // circles and an 80 px minimum frame width and height.
        this.handleHalfSize = (float) handleSize / 2f;
        this.handleRadius = this.handleHalfSize / 2f;
        this.minSize = handleSize * 2f;
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix matrix) {
        if (!initialized) {
            setMapView(mapView);
        }

        // The top and bottom bands span the full width, while the side bands only fill between top
        // and bottom, so the four dimmed areas do not overlap.
        c.drawRect(0f, 0f, viewWidth, top, fillPaint);
        c.drawRect(0f, bottom, viewWidth, viewHeight, fillPaint);
        c.drawRect(0f, top, left, bottom, fillPaint);
        c.drawRect(right, top, viewWidth, bottom, fillPaint);

        // The same paint is used for the frame outline and the filled handle dots, so its style is
        // switched before each use.
        strokePaint.setStyle(Paint.Style.STROKE);
        c.drawRect(left, top, right, bottom, strokePaint);

        strokePaint.setStyle(Paint.Style.FILL);
        float hw = (right - left) * 0.5f;
        float vh = (bottom - top) * 0.5f;
        float cxLeft = left;
        float cxRight = right;
        float cxHCenter = left + hw;
        float cyTop = top;
        float cyBottom = bottom;
        float cyHCenter = top + vh;

        // Draws handles at the four edge midpoints, then at the four corners.
        c.drawCircle(cxLeft, cyHCenter, handleRadius, strokePaint);
        c.drawCircle(cxRight, cyHCenter, handleRadius, strokePaint);
        c.drawCircle(cxHCenter, cyTop, handleRadius, strokePaint);
        c.drawCircle(cxHCenter, cyBottom, handleRadius, strokePaint);
        c.drawCircle(left, top, handleRadius, strokePaint);
        c.drawCircle(right, top, handleRadius, strokePaint);
        c.drawCircle(left, bottom, handleRadius, strokePaint);
        c.drawCircle(right, bottom, handleRadius, strokePaint);
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        boolean changed = false;

        float x = e.getX();
        float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Corners are tested first as squares around each corner point; with a half-size
                // of 20 and a corner at (270, 480), the zone spans x 250..290 and y 460..500.
                hitRect.set(left, top, left, top);
                hitRect.inset(-handleHalfSize, -handleHalfSize);
                if (hitRect.contains(x, y))
                    dragMode = MOVE_LEFT | MOVE_TOP;
                else {
                    hitRect.set(left, bottom, left, bottom);
                    hitRect.inset(-handleHalfSize, -handleHalfSize);
                    if (hitRect.contains(x, y))
                        dragMode = MOVE_LEFT | MOVE_BOTTOM;
                    else {
                        hitRect.set(right, bottom, right, bottom);
                        hitRect.inset(-handleHalfSize, -handleHalfSize);
                        if (hitRect.contains(x, y))
                            dragMode = MOVE_RIGHT | MOVE_BOTTOM;
                        else {
                            hitRect.set(right, top, right, top);
                            hitRect.inset(-handleHalfSize, -handleHalfSize);
                            if (hitRect.contains(x, y))
                                dragMode = MOVE_RIGHT | MOVE_TOP;
                        }
                    }
                }
                // inset(-h, h) widens the left or right edge line horizontally but shortens it by
                // h at both ends, so the corner zones stay with the corner tests above.
                if (dragMode == 0) {
                    hitRect.set(left, top, left, bottom);
                    hitRect.inset(-handleHalfSize, handleHalfSize);
                    if (hitRect.contains(x, y))
                        dragMode |= MOVE_LEFT;
                    else {
                        hitRect.set(right, top, right, bottom);
                        hitRect.inset(-handleHalfSize, handleHalfSize);
                        if (hitRect.contains(x, y))
                            dragMode |= MOVE_RIGHT;
                    }
                }
                // Likewise for the top and bottom edges, shortened at the ends and widened
                // vertically.
                if (dragMode == 0) {
                    hitRect.set(left, top, right, top);
                    hitRect.inset(handleHalfSize, -handleHalfSize);
                    if (hitRect.contains(x, y))
                        dragMode |= MOVE_TOP;
                    else {
                        hitRect.set(left, bottom, right, bottom);
                        hitRect.inset(handleHalfSize, -handleHalfSize);
                        if (hitRect.contains(x, y))
                            dragMode |= MOVE_BOTTOM;
                    }
                }
                // Only a touch inside the frame that hit no handle moves the whole frame.
                if (dragMode == 0) {
                    hitRect.set(left, top, right, bottom);
                    if (hitRect.contains(x, y))
                        dragMode = MOVE_CENTER;
                }
                if (dragMode > 0) {
                    changed = true;
                    setLastTouch(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode > 0) {
                    changed = true;
                    float deltaX = x - lastX;
                    float deltaY = y - lastY;
                    boolean modified = false;
                    // The move is all or nothing: with left 10 and deltaX -15 the whole step is
                    // rejected instead of being clamped to the view border.
                    if (dragMode == MOVE_CENTER) {
                        if (bottom + deltaY <= viewHeight && top + deltaY >= 0 && left + deltaX >= 0 && right + deltaX <= viewWidth) {
                            modified = true;
                            top += deltaY;
                            bottom += deltaY;
                            left += deltaX;
                            right += deltaX;
                        }
                    } else {
                        // The else-if makes left and right exclusive, and likewise top and bottom,
                        // so a corner moves exactly one vertical and one horizontal edge.
                        if ((dragMode & MOVE_LEFT) > 0) {
                            float temp = left + deltaX;
                            // Keeps the width above minSize, e.g. with right 810 and minSize 80,
                            // left may move up to just below 730.
                            if (temp >= 0 && temp < right - minSize) {
                                modified = true;
                                left = temp;
                            }
                        } else if ((dragMode & MOVE_RIGHT) > 0) {
                            float temp = right + deltaX;
                            if (temp <= viewWidth && temp > left + minSize) {
                                modified = true;
                                right = temp;
                            }
                        }
                        if ((dragMode & MOVE_TOP) > 0) {
                            float temp = top + deltaY;
                            if (temp >= 0 && temp < bottom - minSize) {
                                modified = true;
                                top = temp;
                            }
                        } else if ((dragMode & MOVE_BOTTOM) > 0) {
                            float temp = bottom + deltaY;
                            if (temp <= viewHeight && temp > top + minSize) {
                                modified = true;
                                bottom = temp;
                            }
                        }
                    }
                    // Updated even when the step was rejected, so the next delta is measured from
                    // where the finger is now.
                    lastX = x;
                    lastY = y;
                    if (modified) {
                        // Redraws only when an edge actually moved; it relies on the mapView field
                        // stored by the first draw.
                        mapView.invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragMode > 0) {
                    changed = true;
                    dragMode = 0;
                }
                break;
        }

        return changed;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
