/*
 * A point style built from one fill paint, two stroke paints and a size from the dp6 dimension,
 * all passed to the PointStyle constructor.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Color;

import de.miberen.tilemapview.R;

import org.jetbrains.annotations.NotNull;

public final class DarkBorderStyle extends PointStyle {
    public DarkBorderStyle(@NotNull Context ctx) {
        // parseColor reads eight hex digits alpha first, so the fill has alpha 0x33 while both
        // strokes use 0xcc.
        super(PaintSet.INSTANCE.createFill(Color.parseColor("#333333cc")),
                PaintSet.INSTANCE.createStroke(ctx, Color.parseColor("#cc333333")),
                PaintSet.INSTANCE.createStroke(ctx, Color.parseColor("#ccffffff")),
                ctx.getResources().getDimension(R.dimen.dp6));
    }
}
