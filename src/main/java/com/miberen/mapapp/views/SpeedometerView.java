/*
 * Draws a circular speed gauge with a gradient sector whose sweep is speed over the scale maximum.
 * Spokes in the background color leave tick marks in an outer ring, and a thicker spoke marks
 * where the sweep starts. The speed shows as a whole number in the center, with an optional unit
 * label below it. onSizeChanged derives the center, radius, tick layout, text sizes and gradient
 * that onDraw then uses, and setSpeed raises the scale maximum whenever a speed exceeds it.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

import de.miberen.tilemapview.R;

public final class SpeedometerView extends View implements CompassViewSync {

    private double speed = 0f;
    /**
     * Full scale of the gauge; it only grows, being rounded up to a multiple of 10 in setSpeed.
     */
    private double maxSpeed = 20D;
    private int radius;
    private float centerY;
    private float centerX;
    private int bgColor = Color.BLACK;
    private int segBgColor = Color.parseColor("#ff333333");
    private int textColor = Color.WHITE;
    private String unitLabel;
    /**
     * Width of the ring that keeps the tick marks, set to a third of the radius on sizing.
     */
    private int tickOffset = 8;
    private int tickCount = 36;
    private boolean unitLabelVisible;

    private final boolean autoScale = true;


    private final PointF unitVector = new PointF();

    private final RectF arcBounds = new RectF();

    private final Paint fillPaint;
    private final Paint arcPaint;
    private final Paint valuePaint;
    private final Paint unitPaint;

    /**
     * The pattern has no fraction digits, so the speed is shown as a whole number.
     */
    private final static DecimalFormat formatter = new DecimalFormat("##");

    /**
     * Attributes are read before the paints are created, so the paints start with the configured
     * background and text colors.
     */
    public SpeedometerView(final Context context, final AttributeSet attrs, final Typeface valueTypeface) {
        super(context, attrs);

        if (attrs != null) {
            readAttributes(attrs);
        }

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(bgColor);

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(0xaacc8888);

        valuePaint = new TextPaint();
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(textColor);
        valuePaint.setAntiAlias(true);

        unitPaint = new TextPaint();
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setColor(textColor);
        unitPaint.setAntiAlias(true);

        if (valueTypeface != null) {
            valuePaint.setTypeface(valueTypeface);
            unitPaint.setTypeface(valueTypeface);
        }
    }

    /**
     * Sine goes to x and cosine to y, so 0 degrees points down the screen and 90 degrees points
     * right, where drawArc's start angle of 0 also lies.
     */
    private void computeUnitVector(final int angleInDegrees, final PointF res) {
        final double angleInRadians = (Math.PI / 180) * angleInDegrees;
        res.x = (float) Math.sin(angleInRadians);
        res.y = (float) Math.cos(angleInRadians);
    }

    private void readAttributes(final AttributeSet attrs) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SpeedometerView);
        textColor = typedArray.getColor(R.styleable.SpeedometerView_spTextColor, Color.WHITE);
        bgColor = typedArray.getColor(R.styleable.SpeedometerView_spBgColor, Color.BLACK);
        segBgColor = typedArray.getColor(R.styleable.SpeedometerView_spSegBgColor, Color.parseColor("#ff333333"));

        typedArray.recycle();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        float cx = centerX;
        float cy = centerY;

        fillPaint.setColor(bgColor);
        canvas.drawCircle(cx, cy, radius, fillPaint);

        fillPaint.setColor(segBgColor);
        canvas.drawCircle(cx, cy, radius - 2, fillPaint);

        // A speed of 15 on a maximum of 20 sweeps 270 degrees clockwise from the right-hand side.
        final float sweepAngle = (float) (360.0 * speed / maxSpeed);
        arcBounds.set(cx - radius + 2f, cy - radius + 2f, cx + radius - 2f, cy + radius - 2f);
        canvas.drawArc(arcBounds, 0f, sweepAngle, true, arcPaint);

        fillPaint.setColor(bgColor);
        int startAngle = 0;
        // Integer division; 36 ticks give a 10-degree step and 24 give 15, and both divide 360
        // exactly.
        final float step = (360 / tickCount);
        fillPaint.setStrokeWidth(1f);

        // Spokes run from the center to the rim in the background color; the disc drawn after them
        // covers their inner part, leaving only short marks in the outer ring.
        for (int i = 0; i < tickCount; i++) {
            computeUnitVector(startAngle, unitVector);
            final float startX = (int) (unitVector.x * radius) + cx;
            final float startY = (int) (unitVector.y * radius) + cy;
            canvas.drawLine(cx, cy, startX, startY, fillPaint);
            startAngle += (int) step;
        }

        fillPaint.setStrokeWidth(3f);
        // The thicker spoke at 90 degrees marks the zero point of the speed sector.
        computeUnitVector(90, unitVector);
        canvas.drawLine(cx, cy, (int) (unitVector.x * radius) + cx, (int) (unitVector.y * radius) + cy, fillPaint);

        fillPaint.setStrokeWidth(1f);
        fillPaint.setColor(bgColor);
        canvas.drawCircle(cx, cy, radius - 2 - tickOffset, fillPaint);

        final float textHSize = valuePaint.getTextSize();
        // Moving the baseline down by a third of the text size roughly centers the number; the
        // unit label sits half a text size lower.
        int tY = (int) (cy + textHSize / 3);
        canvas.drawText(formatter.format(speed), cx, tY, valuePaint);

        if (unitLabelVisible) {
            if (unitLabel != null) {
                tY += (int) (textHSize / 2);
                canvas.drawText(unitLabel, cx, tY, unitPaint);
            }

        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (heightMode != MeasureSpec.EXACTLY) {
            height -= 2;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        centerX = w / 2f;
        centerY = h / 2f;
        // A 300 by 240 view gives radius 120, tickOffset 40, 36 ticks and maxW 78, so the value
        // size is 62.4 and the unit size 23.4 and the label shows; the label is hidden once maxW
        // drops below 30.
        final int s = Math.min(w, h);
        radius = s / 2;

        this.tickOffset = (int) (radius / 3f);
        tickCount = s > 200 ? 36 : 24;

        int maxW = radius - tickOffset - 2;
        valuePaint.setTextSize(maxW * 0.8f);
        final float unitTextSize = maxW * 0.3f;
        unitPaint.setTextSize(unitTextSize);
        unitLabelVisible = unitTextSize >= 9;

        // The gradient is rebuilt here because it is centered on the view center; without
        // positions the four colors are spread evenly around the circle.
        SweepGradient sg = new SweepGradient(centerX, centerY, new int[]{Color.GREEN, Color.YELLOW, Color.BLUE, Color.RED}, null);
        arcPaint.setShader(sg);

    }

    public void setSpeed(final double speed) {
        this.speed = speed;
        // Raising the maximum to the next multiple of 10 keeps the sweep within one turn: a speed
        // of 23.4 sets it to 30 and sweeps 280.8 degrees, while speeds at or below the maximum
        // leave it unchanged.
        if (autoScale && speed > this.maxSpeed) {
            this.maxSpeed = (float) (Math.ceil(speed / 10) * 10);
        }
    }

    public void setUnitLabel(final String unitLabel) {
        this.unitLabel = unitLabel;
    }

    @Override
    public void copyFrom(final View view) {
        // Only another SpeedometerView is copied and any other view is ignored; sizes and colors
        // stay those of this instance.
        if (view instanceof SpeedometerView) {
            final SpeedometerView sv = (SpeedometerView) view;
            this.speed = sv.speed;
            this.maxSpeed = sv.maxSpeed;
            this.unitLabel = sv.unitLabel;
        }
    }
}
