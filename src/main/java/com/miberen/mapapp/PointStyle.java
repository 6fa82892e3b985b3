/*
 * Adds a fixed circle radius to a PaintSet's fill, outline and highlighted-outline paints.
 * PointFeature draws both of its circles with this radius.
 */
package com.miberen.mapapp;

import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

/**
 * A paint set with a radius.
 */
public class PointStyle extends PaintSet {

    /**
     * Set once by the constructor and passed unchanged to Canvas.drawCircle.
     */
    private final float radius;

    public PointStyle(@NotNull Paint paint, @NotNull Paint paintOutline, @NotNull Paint paintOutlineHighlighted, float radius) {
        super(paint, paintOutline, paintOutlineHighlighted);
        Intrinsics.checkParameterIsNotNull(paint, "paint");
        Intrinsics.checkParameterIsNotNull(paintOutline, "paintOutline");
        Intrinsics.checkParameterIsNotNull(paintOutlineHighlighted, "paintOutlineHighlighted");
        this.radius = radius;
    }

    public final float getRadius() {
        return radius;
    }

}
