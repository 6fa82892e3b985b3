package com.miberen.mapapp.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ScrollView;

/**
 * Stateless helper used through INSTANCE; the private constructor blocks other instances.
 */
public final class ViewSnapshot {

    public static final ViewSnapshot INSTANCE = new ViewSnapshot();

    private ViewSnapshot() {}

    /**
     * Create a {@link Bitmap} out of the given view.
     *
     * @param useSpecificBGColor true to fill the background with bgColor instead of the view's background
     */
    public final Bitmap captureView(View view, boolean useSpecificBGColor, int bgColor) {
        // The view must already be measured: a zero width or height makes Bitmap.createBitmap
        // throw.
        int h = view.getMeasuredHeight();
        ScrollView sv = null;
        boolean fadingEdge = false;

        if (view instanceof ScrollView) {
            sv = (ScrollView) view;
            // For a ScrollView the bottom of its first child is the full content height, not just
            // the visible part, so the view must have a child.
            h = sv.getChildAt(0).getBottom();
            // Turned off so the capture shows no faded edges; the previous setting is restored after drawing.
            fadingEdge = sv.isVerticalFadingEdgeEnabled();
            sv.setVerticalFadingEdgeEnabled(false);
        }

        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), h, Bitmap.Config.ARGB_8888);
        // Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        // Get the view's background

        if (!useSpecificBGColor) {
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null) {
                // has background drawable, then draw it on the canvas
                bgDrawable.draw(canvas);
            } else {
                // does not have background drawable, then draw white background on the canvas
                canvas.drawColor(Color.WHITE);
            }
        } else {
            canvas.drawColor(bgColor);
        }
        // draw the view on the canvas
        view.draw(canvas);

        if (sv != null) {
            sv.setVerticalFadingEdgeEnabled(fadingEdge);
        }

        return returnedBitmap;

    }

}
