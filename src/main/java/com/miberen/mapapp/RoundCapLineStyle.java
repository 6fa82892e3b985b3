/*
 * A line paint set: a round-capped stroke whose width comes from dp3, then null, then a second
 * stroke whose width comes from dp6, passed in that order to the PaintSet constructor.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import de.miberen.tilemapview.R;

import org.jetbrains.annotations.NotNull;

public final class RoundCapLineStyle extends PaintSet {
    public RoundCapLineStyle(@NotNull Context ctx) {
        // Both strokes have alpha 0xcc, since parseColor reads the first two hex digits as alpha.
        super(PaintSet.INSTANCE.createStroke(ctx, Color.parseColor("#cc3333cc"),
                ctx.getResources().getDimension(R.dimen.dp3), Paint.Cap.ROUND), null,
                PaintSet.INSTANCE.createStroke(ctx, Color.parseColor("#ccffffff"),
                        ctx.getResources().getDimension(R.dimen.dp6)));
    }
}
