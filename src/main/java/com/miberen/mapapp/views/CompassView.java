/*
 * Draws a compass dial whose face, cardinal markers, ticks, degree numbers and star are rotated by
 * the negated heading, plus an optional arrow toward a destination, the accuracy label and a
 * distance value. onSizeChanged derives every size and path from the smaller side of the view and
 * drops detail on small dials. It must run before onDraw, which paints dial, star, target arrow,
 * accuracy label and distance in that order. The heading comes through setOrientation and the
 * course through setCourseToDestination.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.util.FormattedValue;
import de.miberen.tilemapview.R;

public final class CompassView extends CompassBaseView implements CompassViewSync {

	/**
	 * Drawn one per 90-degree turn, clockwise from the top.
	 */
	private static final String[] CARDINAL_LABELS = new String[] { "N", "E", "S", "W" };
	/**
	 * Relative steps, each added to the previous rotation, giving ticks at 30, 60, 120, 150, 210,
	 * 240, 300 and 330 degrees, between the cardinal points.
	 */
	private static final float[] MAJOR_TICK_ANGLES = new float[] {30f, 30f, 60f, 30f, 60f, 30f, 60f, 30f};
	/**
	 * One per major tick in the same order, each the angle divided by ten, e.g. 12 at 120 degrees.
	 */
	private static final String[] DEGREE_LABELS = new String[] {"3", "6", "12", "15", "21", "24", "30", "33"};
	/**
	 * Also relative: after the major ticks the canvas stands at 330, so the steps give 345, 15, 45
	 * and on to 315; starting from 0 when major ticks are hidden yields the same twelve odd
	 * multiples of 15.
	 */
	private static final float[] MINOR_TICK_ANGLES = new float[] { 15f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f };

	private float angleToUse = 0f;
	private boolean hasCourse = false;
	private float courseAngle = 0f;

	/**
	 * At least 1, growing with the dial beyond 160 px; sizes the letter inset and the center disc.
	 */
	private float scale = 1f;

	private boolean smoothing = false;

	private int width, height;
	private int strokeWidth;
	private float radius;
	private float cx, cy;

	private Path evenStarPath, oddStarPath, tickArrowPath, targetArrowPath;

	private final int blueColor = Color.parseColor("#ff3366cc");
	private final int redColor = Color.parseColor("#ffAD3838");

	private final Paint cardinalPaint = new Paint();
	private final Paint degreePaint = new Paint();
	private final Paint arrowFillPaint = new Paint();
	private final Paint targetPaint = new Paint();
	private final TextPaint centerTextPaint = new TextPaint();
	private final Paint subLabelPaint = new Paint();
	private final Paint numberPaint = new Paint();
	private final Paint ringPaint = new Paint();
	private final Paint facePaint = new Paint();
	private final Paint starPaint = new Paint();

	private final UnitLabelRenderer label;

	private int labelOffset;

	private boolean showMinorTicks = true;

	private boolean showLabels = true;

	private FormattedValue distanceValue;

	private boolean showAccuracyLabel = true;

	private boolean showMajorTicks = true;

	public CompassView(Context ctx, AttributeSet attrs, boolean regSensor) {
		super(ctx, attrs, regSensor);

		label = new UnitLabelRenderer(ctx);
		if (attrs != null) {
			label.applyStyle(attrs);
		}

		Resources res = ctx.getResources();

		Typeface mf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

		subLabelPaint.setColor(Color.parseColor("#ffbbbbbb"));
		subLabelPaint.setAntiAlias(true);
		subLabelPaint.setTextSize(12f);

		numberPaint.setColor(subLabelPaint.getColor());
		numberPaint.setAntiAlias(true);
		numberPaint.setTextSize(16);

		cardinalPaint.setAntiAlias(true);
		cardinalPaint.setColor(Color.parseColor("#ff333333"));
		cardinalPaint.setTextSize(20f);
		cardinalPaint.setStrokeWidth(1.5f);
		cardinalPaint.setTextAlign(Paint.Align.CENTER);
		cardinalPaint.setTypeface(mf);

		degreePaint.setAntiAlias(true);
		degreePaint.setColor(cardinalPaint.getColor());
		degreePaint.setTextSize(12f);
		degreePaint.setTextAlign(Paint.Align.CENTER);
		degreePaint.setTypeface(mf);
		degreePaint.setStrokeWidth(res.getDimension(R.dimen.dp1));

		centerTextPaint.setAntiAlias(true);
		centerTextPaint.setTextSize(18f);
		centerTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		centerTextPaint.setStyle(Paint.Style.STROKE);
		centerTextPaint.setTextAlign(Paint.Align.CENTER);

		arrowFillPaint.setAntiAlias(true);
		arrowFillPaint.setStyle(Paint.Style.FILL);

		targetPaint.setColor(ContextCompat.getColor(ctx, R.color.mc_blue2));
		targetPaint.setAntiAlias(true);
		targetPaint.setStyle(Paint.Style.FILL);
		// Shadow and emboss effects are skipped in the layout editor.
		if (!isInEditMode()) {
			targetPaint.setShadowLayer(2f, 1f, 1f, Color.parseColor("#88888888"));
		}

		ringPaint.setAntiAlias(true);
		ringPaint.setStrokeWidth(res.getDimension(R.dimen.dp6));
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.parseColor("#ff666666"));

		if (!isInEditMode()) {
			ringPaint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 10, 8.2f));
		}

		facePaint.setAntiAlias(true);
		facePaint.setStyle(Paint.Style.FILL);
		facePaint.setColor(Color.parseColor("#ffdece62"));

		starPaint.setAntiAlias(true);
		starPaint.setStyle(Paint.Style.FILL);
		starPaint.setStrokeWidth(0.3f);
		starPaint.setColor(Color.parseColor("#ff666666"));
	}

	/**
	 * Copies registration, rotation and course from another CompassView; the active-target flag
	 * and distance are not copied.
	 */
	@Override
	public void copyFrom(View orig) {
		if (orig instanceof CompassView) {
			CompassView ori = (CompassView) orig;
			setRegisterSensorListener(ori.getRegisterSensorListener());
			angleToUse = ori.angleToUse;
			hasCourse = ori.hasCourse;
			courseAngle = ori.courseAngle;
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		drawDial(c, cx, cy);
		drawStar(c, cx, cy);
		if (hasCourse) {
			drawTarget(c, cx, cy);
		}

		if (showAccuracyLabel)
			drawLabel(c);

		if (getHasActiveTarget() && distanceValue != null) {
			label.drawValue(c, distanceValue, width, height, null);
		}
	}

	private void drawDial(Canvas c, float cx, float cy) {
		c.drawCircle(cx, cy, radius, facePaint);

		// Draw the cardinal directions, rotated to the current orientation.
		c.save();
		c.rotate(angleToUse, cx, cy);
		// Inner edge of the ring: a 300 px square view with strokeWidth 12 and radius 144 gives
		// 150 - 144 + 6 = 12.
		float dialTop = cy - radius + strokeWidth / 2;
		// Cardinal letter baseline, a tenth of the dial size plus a scaled 10 px inside that edge.
		float labelRadius = dialTop + labelOffset + scale * 10f;

		for (int i = 0, len = CARDINAL_LABELS.length; i < len; i++) {
			c.save();
			c.translate(cx, dialTop);
			arrowFillPaint.setColor(i == 0 ? redColor : blueColor);
			c.drawPath(tickArrowPath, arrowFillPaint);
			c.restore();
			c.drawText(CARDINAL_LABELS[i], cx, labelRadius, cardinalPaint);
			// Four 90-degree turns return the canvas to its start, so the tick loops begin from
			// north again.
			c.rotate(90, cx, cy);
		}

		// draw the major ticks and the degree numbers
		float txtHeight = degreePaint.getTextSize();
		if (showMajorTicks) {
			for (int i = 0, max = MAJOR_TICK_ANGLES.length; i < max; i++) {
				c.rotate(MAJOR_TICK_ANGLES[i], cx, cy);
				c.drawLine(cx, dialTop, cx, dialTop + 10f, degreePaint);
				if (showLabels)
					c.drawText(DEGREE_LABELS[i], cx, dialTop + 12 + txtHeight, degreePaint);
			}
		}

		if (showMinorTicks) {
			for (int i = 0, max = MINOR_TICK_ANGLES.length; i < max; i++) {
				c.rotate(MINOR_TICK_ANGLES[i], cx, cy);
				c.drawLine(cx, dialTop, cx, dialTop + 4, degreePaint);
			}
		}

		// Undoes the dial rotation; the ring is drawn over the face edge and tick ends.
		c.restore();

		c.drawCircle(cx, cy, radius, ringPaint);
	}

	private void drawStar(Canvas c, float cx, float cy) {
		c.save();
		c.translate(cx, cy);
		c.rotate(angleToUse, 0, 0);
		c.drawPath(evenStarPath, starPaint);
		c.rotate(45, 0, 0);
		c.drawPath(oddStarPath, starPaint);

		c.restore();

		// A face-colored disc, scaled with the dial, covers the middle of both stars.
		c.drawCircle(cx, cy, 5f * scale, facePaint);
	}

	private void drawTarget(Canvas c, float cx, float cy) {
		c.save();
		c.translate(cx, cy);
		// The course is turned with the dial, and 180 more degrees turn the north-arrow path
		// around; course 90 with the dial at -30 rotates by 240.
		c.rotate(courseAngle + angleToUse + 180f);
		c.drawPath(targetArrowPath, targetPaint);
		c.restore();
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

		cx = width / 2f;
		cy = height / 2f;

		int size = Math.min(width, height);

		float sizeF = size;
		float sizeFHalf = sizeF / 2f;

		// Integer division: a 300 px dial gives a 12 px ring, and radius 144 keeps the whole
		// stroke inside the view.
		strokeWidth = size / 25;
		ringPaint.setStrokeWidth(strokeWidth);
		radius = sizeFHalf - strokeWidth / 2f;

		// Before Android O the face gets a mirrored gradient from the top-right corner of the dial
		// to its center; newer releases keep the flat color.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			facePaint.setShader(new LinearGradient(cx + sizeFHalf, cy - sizeFHalf, cx, cy, Color.parseColor("#ffc4aA78"),
					Color.parseColor("#ffF4DAA8"), Shader.TileMode.MIRROR));
		}
		// Detail drops as the dial shrinks. Major ticks and the accuracy label need
		// more than 100 px, minor ticks more than 150, and degree numbers more than 200.
		showMajorTicks = size > 100;
		showLabels = size > 200;
		showMinorTicks = size > 150;
		// For a 300 px dial: letters 30 px, degree text about 13 px, scale 1.875, star units 60
		// and 42, marker 20, target arrow 100.
		labelOffset = size / 10;
		cardinalPaint.setTextSize(labelOffset);
		degreePaint.setTextSize(sizeF / 23f);

		scale = Math.max(1f, sizeF / 160f);

		float unit = (float) Math.max(1, size / 5d);
		evenStarPath = CompassShapes.instance.createStar(unit);
		oddStarPath = CompassShapes.instance.createStar(unit * 0.7f);

		float strokeW = (float) Math.max(1d, size / 15d);
		tickArrowPath = CompassShapes.instance.createTriangle(strokeW);

		float pathArrowAmp = Math.max(1f, sizeF / 3f);
		targetArrowPath = CompassShapes.instance.createNorthArrow(pathArrowAmp);

		showAccuracyLabel = size > 100;
	}

	/**
	 * Without smoothing the dial turns by the negated heading; orientation 45 gives -45, moving
	 * north counter-clockwise.
	 */
	@Override
	public void setOrientation(float orientation) {
		if (smoothing) {
			angleToUse = angleToUse * getAlpha() + orientation * (1f - getAlpha());
		} else
			angleToUse = -orientation;
	}

	@Override
	public void setCourseToDestination(float angle) {
		// Any course switches the target arrow on in onDraw.
		hasCourse = true;
		this.courseAngle = angle;
	}

	@Override
	public void setDistanceLabel(FormattedValue fValue) {
		this.distanceValue = fValue;
	}
}
