package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Color;

import de.miberen.tilemapview.R;

/**
 * The default style of a polygon: a light blue fill, a 3 dp blue outline, and a 6 dp white
 * outline when highlighted (the colours of RoundCapLineStyle).
 */
public final class PolygonStyle extends PaintSet {
    public PolygonStyle(Context ctx) {
        super(PaintSet.INSTANCE.createFill(Color.parseColor("#443333cc")),
                PaintSet.INSTANCE.createStroke(ctx, Color.parseColor("#cc3333cc"),
                        ctx.getResources().getDimension(R.dimen.dp3)),
                PaintSet.INSTANCE.createStroke(ctx, Color.parseColor("#ccffffff"),
                        ctx.getResources().getDimension(R.dimen.dp6)));
    }
}
