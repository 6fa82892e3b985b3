/*
 * Builds the outlines the compass draws: a star, a triangle, and north and south arrows. Each is
 * laid out in its own fixed coordinates and then resized. It also builds a path effect that stamps
 * a pointed dash along a stroke. The class keeps no state, so the one shared instance serves every
 * caller.
 */
package com.miberen.mapapp.views;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;

public final class CompassShapes {
    public static final CompassShapes instance = new CompassShapes();

    private CompassShapes() {
    }

    /**
     * Resizes uniformly so the larger side of the path's bounds equals scale; for the star, whose
     * bounds are 6 by 6, a scale of 30 gives factor 5. A scale of exactly 1 skips this and keeps
     * the raw coordinates, so the star then stays 6 units wide rather than 1.
     */
    private void scalePath(Path p, float scale) {
        if (scale != 1f) {
            RectF bounds = new RectF();
            p.computeBounds(bounds, true);
            float factor = scale / Math.max(bounds.width(), bounds.height());

            Matrix m = new Matrix();
            m.postScale(factor, factor);
            p.transform(m);
        }
    }

    /**
     * Unlike the other shapes, this one is scaled by multiplying its points directly: it runs 12 *
     * scale along the stroke and 8 * scale across it.
     */
    private Path createDashShape(float scale) {
        Path p = new Path();
        p.moveTo(4f * scale, 0f);
        p.lineTo(0f, -4f * scale);
        p.lineTo(8f * scale, -4f * scale);
        p.lineTo(12f * scale, 0f);
        p.lineTo(8f * scale, 4f * scale);
        p.lineTo(0f, 4f * scale);
        p.close();
        return (p);
    }

    public Path createStar(float scale) {
        Path p = new Path();

        p.moveTo(-0.7f, -0.7f);
        p.lineTo(0f, -3f);
        p.lineTo(0.7f, -0.7f);
        p.lineTo(3f, 0f);
        p.lineTo(0.7f, 0.7f);
        p.lineTo(0f, 3f);
        p.lineTo(-0.7f, 0.7f);
        p.lineTo(-3f, 0f);
        p.close();

        scalePath(p, scale);
        return p;
    }

    public Path createTriangle(float scale) {
        Path p = new Path();
        p.moveTo(-5f, 0f);
        p.lineTo(5f, 0f);
        p.lineTo(0f, 10f);
        p.lineTo(-5f, 0f);
        p.close();

        scalePath(p, scale);
        return p;
    }

    public Path createNorthArrow(float scale) {
        Path p = new Path();
        p.moveTo(-6f, 11f);
        p.lineTo(0f, 22f);
        p.lineTo(6f, 11f);
        p.lineTo(1.8f, 12f);
        p.lineTo(1.8f, 4f);
        p.lineTo(-1.8f, 4f);
        p.lineTo(-1.8f, 12f);
        p.close();

        scalePath(p, scale);
        return p;
    }

    public Path createSouthArrow(float scale) {
        Path p = new Path();
        p.moveTo(-6f, -2f);
        p.lineTo(0f, -12f);
        p.lineTo(6f, -2f);
        p.lineTo(2f, -2f);
        p.lineTo(2f, 10f);
        p.lineTo(-2f, 10f);
        p.lineTo(-2f, -2f);
        p.close();

        scalePath(p, scale);
        return p;
    }

    /**
     * The advance of 12 * scale equals the dash's length, so stamps sit end to end, and ROTATE
     * turns each stamp to follow the path's direction.
     */
    public PathDashPathEffect createDashEffect(float scale) {
        return new PathDashPathEffect(createDashShape(scale), scale * 12f, 0f, PathDashPathEffect.Style.ROTATE);
    }
}
