/*
 * Draws a direction arrow toward a destination, rotated by the device heading plus the course
 * angle. onSizeChanged builds the arrow path and text size from the smaller side of the view, so
 * it must run before onDraw. Heading, course and distance arrive through setOrientation,
 * setCourseToDestination and setDistanceLabel, while the active-target flag lives in
 * CompassBaseView. Without a target only the outline and a question mark are drawn; with one the
 * arrow is filled and the distance is drawn at the bottom.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.util.FormattedValue;
import de.miberen.tilemapview.R;

public final class ArrowView extends CompassBaseView implements CompassViewSync {

    private final boolean showDistance = true;
    private final UnitLabelRenderer labelRenderer;
    private final Paint arrowFillPaint = new Paint();
    private final Paint arrowStrokePaint = new Paint();
    private final Paint questionMarkPaint = new Paint();

    /**
     * heading holds the negated orientation and courseAngle the bearing to the destination; their
     * sum is the screen rotation of the arrow.
     */
    private float heading, courseAngle, size, centerX, centerY;
    private int width, height;
    final private int blueColor;

    private Path arrowPath;
    private FormattedValue distanceValue;

    public ArrowView(Context ctx, AttributeSet attrs, boolean regSensorListener) {
        super(ctx, attrs, regSensorListener);
        labelRenderer = new UnitLabelRenderer(getContext());
        Resources res = getContext().getResources();
        if (attrs != null) {
            labelRenderer.applyStyle(attrs);
        }

        blueColor = ContextCompat.getColor(ctx, R.color.mc_blue2);

        arrowFillPaint.setColor(blueColor);
        arrowFillPaint.setAntiAlias(true);
        arrowFillPaint.setStyle(Paint.Style.FILL);
        arrowFillPaint.setStrokeWidth(res.getDimension(R.dimen.dp1));

        arrowStrokePaint.setStyle(Paint.Style.STROKE);
        arrowStrokePaint.setAntiAlias(true);
        arrowStrokePaint.setColor(ContextCompat.getColor(ctx, R.color.outline_on_map));
        arrowStrokePaint.setStrokeWidth(res.getDimension(R.dimen.dp2));

        questionMarkPaint.setAntiAlias(true);
        questionMarkPaint.setColor(Color.parseColor("#ccffffff"));
        questionMarkPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Copies registration, target state and heading from another ArrowView, plus its course only
     * when that view has a target; the distance label is not copied, and other view types are
     * ignored.
     */
    @Override
    public void copyFrom(View t) {
        if (t instanceof ArrowView) {
            ArrowView tt = (ArrowView) t;
            setRegisterSensorListener(tt.getRegisterSensorListener());
            updateActiveTarget(tt.getHasActiveTarget());
            if (tt.getHasActiveTarget())
                setCourseToDestination(tt.courseAngle);
            heading = tt.heading;
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        c.save();
        c.translate(centerX, centerY);
        // Example: orientation 30 gives heading -30, and a course of 90 then turns the arrow 60
        // degrees clockwise about the center.
        c.rotate(heading + courseAngle, 0, 0);
        if (getHasActiveTarget()) {
            c.drawPath(arrowPath, arrowFillPaint);
        }
        c.drawPath(arrowPath, arrowStrokePaint);
        c.restore();
        if (!getHasActiveTarget()) {
            // Returning here skips the distance label while no target is active.
            c.drawText("?", centerX, height * 0.6f, questionMarkPaint);
            return;
        }

        if (showDistance && distanceValue != null)
            labelRenderer.drawValue(c, distanceValue, width, height, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oWidth, int oHeight) {
        super.onSizeChanged(width, height, oWidth, oHeight);
        this.width = width;
        this.height = height;

        centerX = width / 2f;
        centerY = height / 2f;

        // For a 300 by 200 view the smaller side, 200, gives a 100 px question mark and an arrow
        // built at 160.
        size = Math.min(width, height);

        questionMarkPaint.setTextSize(size * 0.5f);

        arrowPath = CompassShapes.instance.createSouthArrow(size * 0.8f);
    }

    @Override
    public void setOrientation(float orientation) {
        heading = -orientation;
    }

    @Override
    public void setCourseToDestination(float angle) {
        courseAngle = angle;
    }

    @Override
    public void setDistanceLabel(FormattedValue fValue) {
        this.distanceValue = fValue;
    }
}
