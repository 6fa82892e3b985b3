/*
 * Draws a compass as a translucent halo circle with an outline, a needle with a red half pointing
 * up and a gray and white half pointing down, and a white hub. The needle is rotated by the
 * negative of the last heading. In north-up mode the rotation is zero, setHeading is ignored, and
 * a small disc with the letter N is drawn over the hub. onSizeChanged builds the two half-needle
 * paths and the text size from the view size, and drawCompass reuses those paths for the south
 * half.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.R;

/**
 * Compass indicator for the map with a north-up mode.
 */
public final class NorthUpButton extends View {

    private final int colorHalo = Color.parseColor("#66ffffff");
    private final int colorShadow = Color.parseColor("#99333333");
    private final int colorNorthRed = Color.parseColor("#ffcc3333");
    private final int colorNorthRedDark = Color.parseColor("#ff990000");
    private final int colorSouthGray = Color.parseColor("#ffcccccc");
    private final int colorSouthWhite = Color.parseColor("#fff0f0f0");

    private final Paint fillPaint;

    private float centerX;
    private float centerY;
    private float radius;

    private float arrowSize;

    private final Paint strokePaint;
    private float rotation;

    private boolean northUpMode;

    private final Path leftHalfPath;
    private final Path rightHalfPath;

    private final Paint textPaint;

    public NorthUpButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        final Resources res = ctx.getResources();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeWidth(res.getDimension(R.dimen.dip1));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);

        leftHalfPath = new Path();
        rightHalfPath = new Path();
    }

    /**
     * Draw the compass indicator
     *
     * @param c The canvas to draw on
     */
    private void drawCompass(Canvas c) {
        // strokePaint is shared by every circle, so its style and color are set again before each
        // use.
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(colorHalo);
        c.drawCircle(centerX, centerY, radius, strokePaint);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(colorShadow);
        c.drawCircle(centerX, centerY, radius, strokePaint);

        c.save();
        if (northUpMode) {
            c.rotate(0f, centerX, centerY);
        } else {
            c.rotate(rotation, centerX, centerY);
        }

        // The two paths are the left and right halves of the upper triangle. Two reds give the
        // needle a shaded edge.
        fillPaint.setColor(colorNorthRed);
        c.drawPath(leftHalfPath, fillPaint);
        fillPaint.setColor(colorNorthRedDark);
        c.drawPath(rightHalfPath, fillPaint);

        // Turning the canvas 180 degrees about the center reuses the north paths for the south
        // half, pointing down and with the left and right shades swapped sides.
        c.rotate(180f, centerX, centerY);
        fillPaint.setColor(colorSouthGray);
        c.drawPath(leftHalfPath, fillPaint);
        fillPaint.setColor(colorSouthWhite);
        c.drawPath(rightHalfPath, fillPaint);

        // Restoring undoes both rotations, so the hub and the N disc are drawn unrotated.
        c.restore();

        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.WHITE);
        c.drawCircle(centerX, centerY, arrowSize / 4f, strokePaint);
    }

    @Override
    protected void onDraw(@NonNull Canvas c) {
        drawCompass(c);

        if (northUpMode) {
            float sw = textPaint.getTextSize() * 0.66f;

            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(colorSouthWhite);
            c.drawCircle(centerX, centerY, sw, strokePaint);

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(colorShadow);
            c.drawCircle(centerX, centerY, sw, strokePaint);

            float x = centerX;
            // drawText places the baseline at y, so pushing it down by a third of the text size
            // roughly centers the capital letter on the hub.
            float y = centerY + textPaint.getTextSize() * 0.33f;

            c.drawText("N", x, y, textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2f;
        centerY = h / 2f;
        radius = Math.min(centerX, centerY);
        // For a 160 by 160 view: center 80, radius 80, arrowSize 20. Each needle half is 20 wide
        // with its tip at 80 - 70 = 10, the hub radius is 5, and the text size is 52.8.
        arrowSize = Math.min(w, h) / 8f;

        leftHalfPath.reset();
        leftHalfPath.moveTo(centerX, centerY);
        leftHalfPath.lineTo(centerX - arrowSize, centerY);
        leftHalfPath.lineTo(centerX, centerY - 3.5f * arrowSize);
        leftHalfPath.lineTo(centerX, centerY);
        leftHalfPath.close();

        rightHalfPath.reset();
        rightHalfPath.moveTo(centerX, centerY);
        rightHalfPath.lineTo(centerX + arrowSize, centerY);
        rightHalfPath.lineTo(centerX, centerY - 3.5f * arrowSize);
        rightHalfPath.lineTo(centerX, centerY);
        rightHalfPath.close();

        textPaint.setTextSize(radius * 0.66f);
    }

    public void setHeading(float heading) {
        if (northUpMode) return;
        // Java's remainder keeps the sign, so 450 gives 90 and -370 gives -10. The rotation is the
        // negative, which turns the needle against the heading so it keeps pointing north. A new
        // rotation shows on the next redraw.
        heading = heading % 360f;
        rotation = -heading;
    }

    public void setNorthUpMode(boolean flag) {
        // An unchanged flag returns before postInvalidate, so there is no redundant redraw.
        if (flag == northUpMode) return;
        northUpMode = flag;
        if (northUpMode) {
            // Clearing rotation means that leaving north-up mode starts the needle at north until
            // the next setHeading.
            rotation = 0f;
        }
        postInvalidate();
    }
}
