/*
 * A point style with a fill paint, two stroke paints and the dp6 dimension, all passed to the
 * PointStyle constructor.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Color;

import de.miberen.tilemapview.R;

import org.jetbrains.annotations.NotNull;

public final class PurpleBorderStyle extends PointStyle {
    public PurpleBorderStyle(@NotNull Context ctx) {
        // parseColor reads eight hex digits alpha first, so the fill and both strokes have alpha
        // 0xcc.
        super(PaintSet.INSTANCE.createFill(Color.parseColor("#cccc33cc")),
                PaintSet.INSTANCE.createStroke(ctx, Color.parseColor("#cc333333")),
                PaintSet.INSTANCE.createStroke(ctx, Color.parseColor("#ccffffff")),
                ctx.getResources().getDimension(R.dimen.dp6));
    }
}
