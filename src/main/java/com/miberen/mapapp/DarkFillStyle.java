/*
 * A point style made from one fill, two strokes and the dp6 dimension, handed to PointStyle when
 * it is created.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Color;

import de.miberen.tilemapview.R;

import org.jetbrains.annotations.NotNull;

public final class DarkFillStyle extends PointStyle {
    public DarkFillStyle(@NotNull Context ctx) {
        // With eight hex digits parseColor takes alpha first, so the fill is alpha 0x33 and the
        // strokes 0xcc.
        super(PaintSet.INSTANCE.createFill(Color.parseColor("#333333cc")),
                PaintSet.INSTANCE.createStroke(ctx, Color.parseColor("#cc333333")),
                PaintSet.INSTANCE.createStroke(ctx, Color.parseColor("#ccffffff")),
                ctx.getResources().getDimension(R.dimen.dp6));
    }
}
