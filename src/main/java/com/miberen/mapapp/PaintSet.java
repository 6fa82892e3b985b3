package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import de.miberen.tilemapview.R;

/**
 * The paints of a drawn shape: the main paint (fill, or the line itself), the outline and the
 * outline of a highlighted shape. INSTANCE makes the paints.
 */
public class PaintSet {

    public static final Factory INSTANCE = new Factory();

    private final Paint paint;
    private final Paint paintOutline;
    private final Paint paintOutlineHighlighted;

    public PaintSet(Paint paint, Paint paintOutline, Paint paintOutlineHighlighted) {
        this.paint = paint;
        this.paintOutline = paintOutline;
        this.paintOutlineHighlighted = paintOutlineHighlighted;
    }

    /**
     * An area in the given colour ("#AARRGGBB"): filled with it at a quarter of its alpha,
     * outlined with it, and outlined in white when highlighted.
     */
    public PaintSet(Context ctx, String color) {
        this(INSTANCE.createFill(withQuarterAlpha(Color.parseColor(color))),
                INSTANCE.createStroke(ctx, Color.parseColor(color)),
                INSTANCE.createStroke(ctx, Color.parseColor("#ccffffff")));
    }

    private static int withQuarterAlpha(int color) {
        return Color.argb(Color.alpha(color) / 4, Color.red(color), Color.green(color), Color.blue(color));
    }

    public final Paint getPaint() {
        return paint;
    }

    public final Paint getPaintOutline() {
        return paintOutline;
    }

    public final Paint getPaintOutlineHighlighted() {
        return paintOutlineHighlighted;
    }

    public static final class Factory {

        private Factory() {
        }

        public Paint createFill(int color) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL);
            p.setColor(color);
            return p;
        }

        /**
         * A 2 dp stroke.
         */
        public Paint createStroke(Context ctx, int color) {
            return createStroke(ctx, color, ctx.getResources().getDimension(R.dimen.dp2));
        }

        public Paint createStroke(Context ctx, int color, float width) {
            return createStroke(ctx, color, width, Paint.Cap.BUTT);
        }

        public Paint createStroke(Context ctx, int color, float width, Paint.Cap cap) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(color);
            p.setStrokeWidth(width);
            p.setStrokeCap(cap);
            p.setStrokeJoin(Paint.Join.ROUND);
            return p;
        }
    }
}
