/*
 * Draws a formatted value and its unit symbol along the bottom edge of a given area. The value is
 * centered horizontally and the unit right-aligned in the corner, both on the same baseline a
 * small margin above the bottom. Colors and text size start at built-in defaults and can be
 * overridden from layout attributes through applyStyle, which refreshes both paints.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.miberen.mapapp.util.FormattedValue;
import de.miberen.tilemapview.R;

public final class UnitLabelRenderer {

    private final Paint mainPaint;
    private final Paint subPaint;
    /**
     * Inset from the right and bottom edges, shared by both texts.
     */
    private final float margin;

    private int mainLabelColor;
    private int subLabelColor;
    private float labelTextSize;

    private final Context context;

    public UnitLabelRenderer(Context ctx) {
        context = ctx;

        mainPaint = new Paint();
        mainPaint.setAntiAlias(true);
        mainPaint.setTextAlign(Paint.Align.CENTER);
        mainPaint.setTextSize(labelTextSize);
        mainPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mainPaint.setColor(subLabelColor);

        subPaint = new Paint();
        subPaint.setAntiAlias(true);
        subPaint.setTextAlign(Paint.Align.RIGHT);
        subPaint.setTextSize(context.getResources().getDimension(R.dimen.sp12));
        subPaint.setTypeface(Typeface.SANS_SERIF);
        subPaint.setColor(subLabelColor);

        margin = context.getResources().getDimension(R.dimen.dp3);

        mainLabelColor = Color.WHITE;
        subLabelColor = Color.WHITE;
        labelTextSize = context.getResources().getDimension(R.dimen.sp16);

        // the paints were created before the defaults were set
        subPaint.setColor(subLabelColor);
        mainPaint.setColor(mainLabelColor);
        mainPaint.setTextSize(labelTextSize);
    }

    /**
     * Draw the unit value.
     *
     * @param c          The canvas to draw onto.
     * @param unitValue  The value to draw.
     * @param w          The width of the space to use.
     * @param h          The height of the space to use.
     * @param paintValue The paint for the value. If null, the main paint will be used.
     */
    public void drawValue(Canvas c, FormattedValue unitValue, int w, int h, Paint paintValue) {
        // A caller-supplied paint replaces only the value's paint; the unit symbol always uses
        // subPaint.
        if (paintValue == null)
            paintValue = mainPaint;
        drawUnitSymbol(c, unitValue, w, h);
        drawValueText(c, unitValue, w, h, paintValue);
    }

    public void drawUnitSymbol(Canvas c, FormattedValue unitValue, int w, int h) {
        String unitLabel = unitValue.getUnitSymbol(context);
        // Right alignment anchors the end of the symbol at w - margin, so longer symbols grow
        // leftward.
        c.drawText(unitLabel, w - margin, h - margin, subPaint);
    }

    public void drawValueText(Canvas c, FormattedValue unitValue, int w, int h, Paint paint) {
        // draw the value now
        String txt = unitValue.getValue();
        // Centered on the full width w, independent of the unit symbol's width.
        float valueX = w / 2f;
        c.drawText(txt, valueX, h - margin, paint);
    }


    public void applyStyle(AttributeSet attrs) {
        final TypedArray a1 = context.obtainStyledAttributes(attrs, R.styleable.CLabel);
        mainLabelColor = a1.getColor(R.styleable.CLabel_dfMainLabelColor, mainLabelColor);
        subLabelColor = a1.getColor(R.styleable.CLabel_dfSubLabelColor, subLabelColor);
        a1.recycle();

        final TypedArray a2 = context.obtainStyledAttributes(attrs, R.styleable.DirectionView);
        // The size is read as a plain float rather than a dimension, so the attribute value is
        // used directly as pixels.
        labelTextSize = a2.getFloat(R.styleable.DirectionView_dvLabelTextSize, labelTextSize);
        // Read after the CLabel value, so the DirectionView text color wins when both are set.
        subLabelColor = a2.getColor(R.styleable.DirectionView_dvLabelTextColor, subLabelColor);
        a2.recycle();

        // The paints are refreshed here because they hold the values given at set time rather than
        // reading these fields when drawing.
        subPaint.setColor(subLabelColor);
        mainPaint.setColor(mainLabelColor);
        mainPaint.setTextSize(labelTextSize);
    }
}
