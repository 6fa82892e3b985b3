/*
 * Holds three paints for drawing an overlay: a filled paint in the base colour, plus a normal and
 * a highlighted outline stroke in fixed colours. The Companion builds them and emulates default
 * arguments: createStroke$default uses bit 4 of its mask to take the width from the dp2 dimension
 * and bit 8 to drop the stroke cap.
 */
package com.miberen.mapapp;

import kotlin.jvm.internal.DefaultConstructorMarker;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Holds the paint(s) for an overlay.
 */
public class OverlayPaints {

    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint outlineHighlightedPaint;

    /**
     * Only the fill follows baseColor; both outlines always use the two fixed colours and the
     * default stroke width.
     */
    public OverlayPaints(Context ctx, int baseColor) {
        this(
                COMPANION.createFill(baseColor),
                COMPANION.createStroke(ctx, "#99333333"),
                COMPANION.createStroke(ctx, "#ccffffff")
        );
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public OverlayPaints(Context ctx, String colString) {
        this(ctx, Color.parseColor(colString));
    }

    public OverlayPaints(Paint paint, Paint paintOutline, Paint paintOutlineHighlighted) {
        super();
        fillPaint = paint;
        strokePaint = paintOutline;
        outlineHighlightedPaint = paintOutlineHighlighted;
    }

    public final Paint getFillPaint() {
        return fillPaint;
    }

    public final Paint getStrokePaint() {
        return strokePaint;
    }

    public final Paint getOutlineHighlightedPaint() {
        return outlineHighlightedPaint;
    }

    public static final class Companion {
        private Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker kDefConstrMarker) {
            this();
        }

        /**
         * Bits in i2 pick which arguments get defaults. For example, i2 = 12 sets both 4 and 8, so
         * f becomes the dp2 dimension and cap becomes null.
         */
        public static Paint createStroke$default(Companion companion, Context context, int i, float f, Paint.Cap cap, int i2, Object obj) {
            if ((i2 & 4) != 0) {
                f = context.getResources().getDimension(de.miberen.tilemapview.R.dimen.dp2);
            }
            if ((i2 & 8) != 0) {
                cap = null;
            }
            return companion.createStroke(context, i, f, cap);
        }

        public final Paint createFill(int color) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
            return p;
        }

        /**
         * With a null cap, setStrokeCap is skipped and the Paint keeps its default cap.
         */
        public final Paint createStroke(Context ctx, int color, float width, Paint.Cap cap) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(width);
            if (cap != null) {
                p.setStrokeCap(cap);
            }
            return p;
        }

        public final Paint createStroke(Context ctx, String colorString) {
            // Mask 12 makes the width argument 0 a placeholder that is always replaced by the dp2
            // dimension.
            return createStroke$default(this, ctx, Color.parseColor(colorString), 0, null, 12, null);
        }
    }

    public static final Companion COMPANION = new Companion(null);
}
