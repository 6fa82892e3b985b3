/*
 * Builds and holds the paints, a reusable path and the derived spacing values that an axis view
 * draws with. The constructor reads optional colour and label-visibility attributes and creates
 * the paints from resource dimensions. It then derives the insets, total width and label baseline
 * from the label text size. Callers read everything through getters and may recolour the returned
 * paints in place. The label-visibility setter recomputes the two insets, and drawDashedLine
 * shares one path across calls, so its calls must not overlap.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.miberen.mapapp.R;

/**
 * Contains the drawing styles for the axis view.
 */
public final class AxisStyle {

    /**
     * The left and small insets depend on this flag and are recomputed whenever the setter changes
     * it.
     */
    private boolean showYAxisLabels;
    private int bgColor = Color.parseColor("#ffffffff");
    private int fgColor = Color.parseColor("#ff3333cc");
    private Paint primaryPaint;
    private Paint axisPaint;
    private Paint dashedPaint;
    private Paint labelPaint;
    private TextPaint titlePaint;
    /**
     * Reused by every drawDashedLine call, so no path is allocated per line.
     */
    private final Path linePath = new Path();

    private float dashSize;
    private float dashSpacing;
    private float tickOffset;
    private float labelMargin;
    private float leftInset;
    private float smallInset;
    private float labelBaseline;
    private float totalWidth;
    private float topPadding;
    /**
     * Fixed at the dip5 dimension; it replaces both insets whenever Y-axis labels are hidden.
     */
    private final float minSpacing;

    /**
     * Sets up the drawing properties.
     * @param context the context.
     * @param attrs resource attributes.
     */
    public AxisStyle(Context context, AttributeSet attrs) {
        if (context == null)
            throw new NullPointerException();

        showYAxisLabels = true;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AxisView);
            if (a.hasValue(R.styleable.AxisView_bgColor)) {
                bgColor = a.getColor(R.styleable.AxisView_bgColor, bgColor);
            }
            if (a.hasValue(R.styleable.AxisView_fgColor)) {
                fgColor = a.getColor(R.styleable.AxisView_fgColor, fgColor);
            }
            if (a.hasValue(R.styleable.AxisView_showYAxisLabels)) {
                setShowYAxisLabels(a.getBoolean(R.styleable.AxisView_showYAxisLabels, showYAxisLabels));
            }
            // Returns the typed array to the pool; it must not be read after this.
            a.recycle();
        }

        Resources r = context.getResources();

        primaryPaint = new Paint();
        primaryPaint.setColor(Color.parseColor("#ff33cc33"));
        primaryPaint.setTextSize(24f);
        primaryPaint.setAntiAlias(true);
        primaryPaint.setStrokeWidth(r.getDimension(R.dimen.dp1));
        primaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStrokeMiter(r.getDimension(R.dimen.dp2));

        axisPaint = new Paint();
        axisPaint.setColor(Color.parseColor("#ff333333"));
        axisPaint.setStrokeWidth(r.getDimension(R.dimen.dp1));
        axisPaint.setStyle(Paint.Style.STROKE);

        // Copies the axis paint, so dashed lines inherit its stroke width before the colour and
        // style are set again.
        dashedPaint = new Paint(axisPaint);
        dashedPaint.setColor(Color.parseColor("#ff333333"));
        dashedPaint.setStyle(Paint.Style.STROKE);

        dashSize = r.getDimension(R.dimen.dp3);
        // Equal on and off lengths: each dash and each gap is dashSize long, starting with a dash
        // at phase 0.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{dashSize, dashSize}, 0f));

        // Dash spacing, label margin and tick offset all equal the dash size.
        dashSpacing = dashSize;
        minSpacing = r.getDimension(R.dimen.dip5);
        labelMargin = dashSize;
        tickOffset = dashSize;

        float labelTextSize = r.getDimension(R.dimen.sp10);
        // With labels shown, the left inset is five times and the small inset twice the label text
        // size, e.g. 20 px gives 100 and 40. Without labels, both fall back to minSpacing. These
        // lines set the final values after the paints exist.
        leftInset = showYAxisLabels ? (5 * labelTextSize) : minSpacing;
        smallInset = showYAxisLabels ? (2 * labelTextSize) : minSpacing;
        // The sum is rounded up to whole pixels before the dip1 pixel size is added, e.g. dash 6
        // and label 20 give ceil(32) plus dip1.
        totalWidth = (int) Math.ceil(dashSpacing + labelTextSize + tickOffset) + r.getDimensionPixelSize(R.dimen.dip1);
        // Half the label size, rounded up first, plus one dash: a 20.5 px label and a 6 px dash
        // give 21 / 2 + 6 = 16.5.
        labelBaseline = (float) (Math.ceil(labelTextSize) / 2.0 + dashSize);
        topPadding = r.getDimension(R.dimen.dp12);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(labelTextSize);
        // Right-aligned, so label text ends at the x it is drawn at.
        labelPaint.setTextAlign(Paint.Align.RIGHT);

        titlePaint = new TextPaint();
        // Centred, so a title is drawn around the given x.
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(r.getDimension(R.dimen.sp11));
    }

    /**
     * @return The paint for the primary representation (i.e. a graph).
     */
    public final Paint getPrimaryPaint() {
        return primaryPaint;
    }

    /**
     * @return The paint for the axis lines.
     */
    public final Paint getAxisPaint() {
        return axisPaint;
    }

    /**
     * @return The paint for the dashed lines.
     */
    public final Paint getDashedPaint() {
        return dashedPaint;
    }

    /**
     * @return The paint for the labels.
     */
    public final Paint getLabelPaint() {
        return labelPaint;
    }

    /**
     * @return The paint for the axis titles.
     */
    public final TextPaint getTitlePaint() {
        return titlePaint;
    }

    /**
     * Convenient method to draw a dashed line.
     * @param c the {@link Canvas}
     * @param x1 x1
     * @param y1 y1
     * @param x2 x2
     * @param y2 y2
     */
    public final void drawDashedLine(Canvas c, float x1, float y1, float x2, float y2) {
        if (c == null)
            throw new NullPointerException();

        // Clears the previous segment; without the reset the path would keep earlier lines and
        // draw them again.
        linePath.reset();
        linePath.moveTo(x1, y1);
        linePath.lineTo(x2, y2);
        c.drawPath(linePath, dashedPaint);
    }

    /**
     * @return should the Y-axis labels be visible?
     */
    public final boolean getShowYAxisLabels() {
        return showYAxisLabels;
    }

    /**
     * Set should the Y-axis labels be visible?
     * @param show flag
     */
    public final void setShowYAxisLabels(boolean show) {
        // Only a real change triggers recomputation. The insets use the label paint's current text
        // size, so a size set on the returned paint is picked up here.
        if (show != this.showYAxisLabels) {
            this.showYAxisLabels = show;
            this.leftInset = showYAxisLabels ? labelPaint.getTextSize() * 5 : minSpacing;
            this.smallInset = showYAxisLabels ? labelPaint.getTextSize() * 2 : minSpacing;
        }
    }

    public final float getDashSpacing() {
        return dashSpacing;
    }

    public final float getTickOffset() {
        return tickOffset;
    }

    public final float getLabelMargin() {
        return labelMargin;
    }

    public final float getLeftInset() {
        return leftInset;
    }

    public final float getSmallInset() {
        return smallInset;
    }

    public final float getLabelBaseline() {
        return labelBaseline;
    }

    public final float getTotalWidth() {
        return totalWidth;
    }

    public final float getTopPadding() {
        return topPadding;
    }

    public final float getMinSpacing() {
        return minSpacing;
    }

    /**
     * Has only a private constructor and no members; its one instance is the Companion field.
     */
    public static final class AxisStyleCompanion {
        private AxisStyleCompanion() {
        }
    }

    public static final AxisStyleCompanion Companion = new AxisStyleCompanion();
}
