/*
 * Draws a horizontal strip compass whose width spans 180 degrees centered on the current heading.
 * It shows a major tick and a label every 30 degrees, minor ticks every 10, a center line, an
 * optional circle for the course to a destination and a fade overlay. setOrientation splits the
 * heading into a 30-degree step and a remainder. onDraw uses these to shift a fixed set of seven
 * tick groups left and relabel them, so the scale appears to slide. onSizeChanged derives text
 * sizes from the view's size, and copyFrom transfers heading and course state from another
 * instance.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.UnitFormatter;
import de.miberen.tilemapview.R;

public final class FlatCompassView extends CompassBaseView implements CompassViewSync {

    private static final int accentColor = Color.parseColor("#ffEDE513");
    private static final int warningColor = Color.parseColor("#ffff1313");

    /**
     * Heading in whole degrees. orientationStep is the heading rounded down to a multiple of 30
     * and tickOffset is the remainder; setOrientation sets all three together.
     */
    private int orientation;
    private int orientationStep;
    private int mainColor = Color.parseColor("#ffcccccc");
    private int subColor = Color.parseColor("#ffaaaaaa");
    private int tickOffset;
    /**
     * Copied from getWidth and getHeight at the start of each onDraw; the x-mapping helpers divide
     * by viewWidth, so they use the width of the current frame.
     */
    private int viewWidth;
    private int viewHeight;
    private float courseToDestination;
    /**
     * Label text size, replaced in onSizeChanged; drawLabel also uses it to lower compass-point
     * letters by a third of their size toward the vertical center.
     */
    private float textSize = 16f;
    private boolean courseSet;
    private final boolean showLabels = true;
    private final Paint tickPaint;
    private final Paint gridPaint;
    private final Paint labelPaint;
    private final Paint markerPaint;

    private Drawable fadeDrawable;

    /**
     * Wraps the difference into [-180, 180) so the nearer side wins. With orientation 350 and
     * bearing 10, (-340 + 540) % 360 - 180 gives 20, which places the point 20 degrees right of
     * center.
     */
    private float bearingToX(float bearing) {
        float diff = ((bearing - orientation) % 360 + 540) % 360 - 180;
        return (diff + 90) * (viewWidth / 180f);
    }

    /**
     * Maps -90 to the left edge, 0 to the center and 90 to the right edge; values beyond that land
     * off the canvas.
     */
    private float degreeToX(int degree) {
        return (degree + 90) * (viewWidth / 180f);
    }

    /**
     * d is a step plus a tick position and can fall below 0 or above 360, which is why the numeric
     * text is normalized. Multiples of 90 get a compass point drawn in the larger bold label paint
     * instead.
     */
    private void drawLabel(Canvas canvas, int d, float x, int y) {

        String label;
        if ((d % 90) == 0) {
            label = UnitFormatter.INSTANCE.getCompassPoint(d);
            canvas.drawText(label, x, y + textSize / 3, labelPaint);
        } else {
            label = Integer.toString(GeoUtils.normalizeDegrees(d));
            canvas.drawText(label, x, y + 3, tickPaint);
        }
    }

    /**
     * A course outside the visible 180 degrees is pinned at the nearer edge, one radius in, and
     * drawn in the warning color so it stays visible.
     */
    private void drawCourseMarker(Canvas c) {
        float x = bearingToX(courseToDestination);

        int radius = 10;
        if (x - radius < 0) {
            x = radius;
            markerPaint.setColor(warningColor);
        } else if (x + radius > c.getWidth()) {
            x = c.getWidth() - 10;
            markerPaint.setColor(warningColor);
        } else {
            markerPaint.setColor(accentColor);

        }

        c.drawCircle(x, 12, radius, markerPaint);
    }

    /**
     * Draws minor ticks at d + 10 and d + 20 and the major tick at d, all shifted by tickOffset. y
     * is the edge the ticks start from, and negative lengths draw upward from the bottom edge.
     */
    private void drawTicks(Canvas c, int d, int y, int minorLength, int majorLength) {
        for (int i = d + 10; i < d + 30; i += 10) {
            float tickX = degreeToX(i - tickOffset);
            c.drawLine(tickX, y, tickX, y + minorLength, gridPaint);
        }

        float x = degreeToX(d - tickOffset);
        c.drawLine(x, y, x, y + majorLength, tickPaint);
    }

    private void readAttributes(AttributeSet attrs) {
        // Attributes left unset keep the current colors. For the fade, TypedArray.getDrawable
        // returns null when the attribute is unset, which replaces the resource default and makes
        // onDraw skip the fade.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FlatCompassView);
        fadeDrawable = a.getDrawable(R.styleable.FlatCompassView_fcLeftRightFadeOutDrawable);
        mainColor = a.getColor(R.styleable.FlatCompassView_fcMainColor, mainColor);
        subColor = a.getColor(R.styleable.FlatCompassView_fcSubColor, subColor);
        a.recycle();
    }

    public FlatCompassView(Context context, AttributeSet attrs) {
        super(context, attrs, true);

        Resources res = context.getResources();
        fadeDrawable = res.getDrawable(R.drawable.fade_to_black_left_right2);

        // Must run before the paints are built, because the paints copy mainColor and subColor
        // only once, here.
        if (attrs != null) readAttributes(attrs);

        tickPaint = new Paint();
        tickPaint.setColor(subColor);
        tickPaint.setStrokeWidth(res.getDimension(R.dimen.dp1));
        tickPaint.setTextAlign(Paint.Align.CENTER);
        tickPaint.setTypeface(Typeface.MONOSPACE);
        tickPaint.setTextSize(res.getDimension(R.dimen.dp10));

        gridPaint = new Paint();
        gridPaint.setColor(mainColor);
        gridPaint.setStrokeWidth(1);

        labelPaint = new Paint();
        labelPaint.setColor(mainColor);
        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(res.getDimension(R.dimen.dp2));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        markerPaint = new Paint();
        markerPaint.setColor(accentColor);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setAntiAlias(true);
        markerPaint.setStrokeWidth(res.getDimension(R.dimen.dp2));
    }

    @Override
    public void copyFrom(View otherView) {
        if (!(otherView instanceof FlatCompassView))
            return;

        FlatCompassView other = (FlatCompassView) otherView;
        setRegisterSensorListener(other.getRegisterSensorListener());
        // The derived step and offset are copied rather than recomputed, so the copy draws
        // identically without a new setOrientation call.
        orientation = other.orientation;
        orientationStep = other.orientationStep;
        tickOffset = other.tickOffset;
        courseToDestination = other.courseToDestination;
        courseSet = other.courseSet;
    }

    @Override
    protected void onDraw(Canvas c) {
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Draws seven groups from -90 to 90. With heading 47, tickOffset is 17 and orientationStep
        // is 30, so the group at i = 0 sits at -17, 17 degrees left of center, labelled 30. The
        // last major tick, at 73, still has minors at 83 and 93, and the first group's minor at
        // -87 fills the left edge.
        for (int i = -90; i <= 90; i += 30) {

            drawTicks(c, i, 0, 4, 10);
            drawTicks(c, i, viewHeight, -4, -10);

            float x = degreeToX(i - tickOffset);
            drawLabel(c, i + orientationStep, x, viewHeight / 2);
        }

        c.drawLine(0, 0, viewWidth, 0, gridPaint);
        c.drawLine(0, viewHeight - 1, viewWidth, viewHeight - 1, gridPaint);

        /* draw middle line */
        c.drawLine(viewWidth / 2, 0, viewWidth / 2, viewHeight, tickPaint);

        if (courseSet)
            drawCourseMarker(c);

        // Drawn after the ticks and the marker so it covers them.
        if (fadeDrawable != null) {
            fadeDrawable.setBounds(0, 0, viewWidth, viewHeight);
            fadeDrawable.draw(c);
        }

        if (showLabels)
            drawLabel(c);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        // AT_MOST and UNSPECIFIED both fall back to 240 by 40 pixels; an AT_MOST bound is not
        // applied.
        if (wSpecMode != MeasureSpec.EXACTLY) {
            width = 240;
        }

        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        if (hSpecMode != MeasureSpec.EXACTLY) {
            height = 40;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int size = Math.min(w, h);

        Resources res = getResources();
        float minTextSize = res.getDimension(R.dimen.dp8);
        float maxTextSize = res.getDimension(R.dimen.dp12);
        float labelSize = res.getDimension(R.dimen.dp16);
        // Tick text is 20% of the smaller side, clamped between 8 and 12 dp; a 40-pixel-high strip
        // gives 8 pixels before clamping. The label size is 40% of that side but never below 16
        // dp.
        float textSize = Math.min(maxTextSize, Math.max(minTextSize, 0.2f * size));
        tickPaint.setTextSize(textSize);

        this.textSize = Math.max(labelSize, 0.4f * size);
        labelPaint.setTextSize(this.textSize);
    }

    @Override
    public void setOrientation(float bearing) {
        // The cast drops the fraction, so 47.9 becomes 47, giving tickOffset 17 and
        // orientationStep 30.
        orientation = GeoUtils.normalizeDegrees((int) bearing);
        tickOffset = orientation % 30;
        orientationStep = 30 * (orientation / 30);
    }

    @Override
    public void setCourseToDestination(float bearing) {
        // Once set, only copyFrom can clear this flag.
        courseSet = true;
        courseToDestination = GeoUtils.normalizeDegrees(bearing);
    }

    /**
     * Companion holds no members; its public constructor only delegates to the private one.
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker p0) {
            this();
        }
    }
}
