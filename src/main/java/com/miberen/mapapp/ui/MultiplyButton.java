/*
 * A round button that cycles a power-of-two factor on each click, 1, 2, 4 up to 64 and then back
 * to 1. It draws the current factor as text such as "8x", centered in a translucent white circle.
 * exponent and multiplyFactor move together: the click handler advances exponent, and
 * setMultiplyFactor recomputes both from a factor.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.MathUtils;

/**
 * Simple 'button' to adjust a multiply factor.
 */
public final class MultiplyButton extends View {

    private float centerX;
    private float centerY;
    private float radius;

    private final Paint textPaint;
    private final Paint circlePaint;
    private final Rect textBounds = new Rect();

    private int viewWidth;
    private int viewHeight;

    private int exponent;

    private final int maxFactor = 64;

    private int multiplyFactor = 1;

    public MultiplyButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        Resources res = ctx.getResources();

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(res.getDimension(R.dimen.sp12));
        textPaint.setTextAlign(Paint.Align.CENTER);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.parseColor("#ccffffff"));
        circlePaint.setStyle(Paint.Style.FILL);

        setOnClickListener(v -> {
            exponent++;
            // From exponent 6, a click gives 2^7 = 128, which is above 64, so the cycle wraps to
            // exponent 0 and factor 1.
            int toSet = (int) Math.pow(2, exponent);
            if (toSet > maxFactor) {
                exponent = 0;
                toSet = 1;
            }
            setMultiplyFactor(toSet);
            invalidate();
        });
    }

    public int getMultiplyFactor() {
        return multiplyFactor;
    }

    @Override
    protected void onDraw(@NonNull Canvas c) {
        c.save();
        c.translate(centerX, centerY);
        c.drawCircle(0f, 0f, radius, circlePaint);
        String text = multiplyFactor + "x";
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Text bounds are measured from the baseline, so exactCenterY is negative. Subtracting it
        // lowers the baseline until the text's vertical middle sits on the circle center.
        c.drawText(text, 0f, -textBounds.exactCenterY(), textPaint);
        c.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        centerX = viewWidth / 2f;
        centerY = viewHeight / 2f;
        // The smaller half-size keeps the circle inside a non-square view.
        radius = Math.min(centerX, centerY);
    }

    /**
     * Set the multiply factor; the stored factor is always a power of 2.
     *
     * @param factor The factor, between 1 and the maximum factor
     */
    public void setMultiplyFactor(int factor) {
        if (factor < 1 || factor > maxFactor) throw new IllegalArgumentException("factor is out of range!");

        // The cast truncates the logarithm, so a factor that is not a power of two is rounded
        // down: log2(5) is about 2.32, giving exponent 2 and factor 4.
        exponent = (int) MathUtils.log2(factor);
        multiplyFactor = (int) Math.pow(2, exponent);
    }
}
