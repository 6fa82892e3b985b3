package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.miberen.mapapp.CoordinateFormat;
import com.miberen.mapapp.MapView;

import de.miberen.tilemapview.R;

public final class Crosshair extends Overlay {

    private float pointX;
    private float pointY;

    private final Paint roundCapPaint;
    private final Paint plainPaint;

    private final int edgeMargin;

    private final boolean showCoords;

    private final CoordinateFormat formatter;
    private final int textY;
    private final boolean withBackground;

    private boolean initialized;

    private float centerX;
    private float centerY;

    private final int gap;
    private final int maxArmLength;

    private int viewWidth;
    private int viewHeight;
    private Paint textPaint;
    private Paint textBackgroundPaint;
    private final int textBgColor;
    private Rect textBounds;


    /**
     * Creates no formatter and sets showCoords to false, so the text paints are never created and
     * no coordinates are drawn.
     */
    public Crosshair(Context ctx, float strokeWidth, int plainColor, float roundStrokeWidth, int roundColor, int textY, float textSize, Paint.Align textAlign, boolean withBackground) {
        this(ctx, null, strokeWidth, plainColor, roundStrokeWidth, roundColor, false, textY, textSize, textAlign, withBackground);
    }

    /**
     * CTOR
     *
     * @param ctx ContextWrapper
     * @param strokeWidth Stroke width for the plain paint.
     * @param plainColor color for the plain paint.
     * @param roundStrokeWidth stroke width for the round-edged paint.
     * @param roundColor color for the round-edged paint.
     * @param showCoords true if the coordinates should be displayed
     * @param textY text y position
     * @param textSize text size
     * @param textAlign alignment of the text.
     * @param withBackground true if the text has a background
     */
    public Crosshair(Context ctx, CoordinateFormat formatter, float strokeWidth, int plainColor, float roundStrokeWidth, int roundColor, boolean showCoords, int textY, float textSize, Paint.Align textAlign, boolean withBackground) {
        super();

        this.formatter = formatter;
        this.showCoords = showCoords;
        this.textY = textY;
        this.withBackground = withBackground;

        plainPaint = new Paint();
        plainPaint.setStrokeWidth(strokeWidth);
        plainPaint.setColor(plainColor);

        roundCapPaint = new Paint();
        roundCapPaint.setStrokeWidth(roundStrokeWidth);
        roundCapPaint.setColor(roundColor);
        roundCapPaint.setAntiAlias(true);
        roundCapPaint.setStrokeCap(Paint.Cap.ROUND);

        textBgColor = Color.parseColor("#c8454545");

        Resources res = ctx.getResources();
        edgeMargin = res.getDimensionPixelSize(R.dimen.dp42);
        gap = res.getDimensionPixelSize(R.dimen.dp16);
        maxArmLength = res.getDimensionPixelSize(R.dimen.dp240);

        // The text paints exist only when showCoords is true. drawOnMap reads them only under the
        // same flag.
        if (this.showCoords) {
            textPaint = new Paint();
            textPaint.setTypeface(Typeface.MONOSPACE);
            textPaint.setColor(Color.parseColor("#fffcfcfc"));
            textPaint.setTextAlign(textAlign);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(textSize);

            // textBounds is only needed by the background branch of drawOnMap, so it is created
            // only for that case.
            if (this.withBackground) {
                textBounds = new Rect();
            }
            textBackgroundPaint = new Paint();
            textBackgroundPaint.setColor(textBgColor);
            textBackgroundPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Draws a single arm.
     *
     * @param c Canvas
     * @param startX x of the start.
     * @param startY y of the start
     * @param endX x of the end.
     * @param endY y of the end.
     */
    private void drawArm(Canvas c, float startX, float startY, float endX, float endY) {
        // The round-capped line is drawn first and the plain line on top. A wider roundStrokeWidth
        // therefore shows as a rim around the plain line.
        c.drawLine(startX, startY, endX, endY, roundCapPaint);
        c.drawLine(startX, startY, endX, endY, plainPaint);
    }

    /**
     * Use this function to have position the center point of the cross hair overlay in the MapView
     *
     * @param p A Point to (re-)use as scratch. A new instance of Point will be created and returned if 'null' is passed in.
     * @return The Point instance with the current coordinate of the cross hairs.
     */
    public final Point fillPoint(Point p) {
        // Coordinates are truncated to int. Before the first draw they are 0,0.
        Point ret;
        if (p != null) {
            ret = p;
        } else {
            ret = new Point();
        }
        ret.set((int) pointX, (int) pointY);
        return ret;
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix invertedMatrix) {
        // The view size and centre are read on the first draw where viewWidth is still 0. A view
        // that reports width 0 is measured again on the next draw.
        if (viewWidth == 0) {
            viewWidth = mapView.getWidth();
            viewHeight = mapView.getHeight();

            centerX = viewWidth / 2f;
            pointX = centerX;
            centerY = viewHeight / 2f;
            pointY = centerY;
            initialized = true;
        }

        if (showCoords) {
            // Coordinates are drawn only at or above the unique tile zoom level.
            if (mapView.getZoomLevel() >= mapView.getUniqueTileZoomLevel()) {
                String coordStr = formatter.formatCoords(mapView.getLatitude(), mapView.getLongitude());

                if (withBackground) {
                    textPaint.getTextBounds(coordStr, 0, coordStr.length(), textBounds);
                    // Example: a text height of 20 and textY of 50 give a box from y 27 to 73 with
                    // the baseline at 60. A text width of 100 gives a box from x 3 to 112, with
                    // the text starting at x 6.
                    int hh = textBounds.height() >> 1;
                    float bgTop = textY - textBounds.height() - 3;
                    float bgRight = textBounds.width() + 12;
                    float bgBottom = textY + textBounds.height() + 3;
                    c.drawRect(3f, bgTop, bgRight, bgBottom, textBackgroundPaint);
                    c.drawText(coordStr, 6f, textY + hh, textPaint);
                } else {
                    // Without a background the text sits at the horizontal centre, and the paint's
                    // textAlign decides how it hangs from there.
                    c.drawText(coordStr, centerX, textY, textPaint);
                }
            }
        }

        // Example: 1080x1920 px, gap 40, edgeMargin 105 and maxArmLength 600 give min(600,
        // 540-40-105) = 395.
        int maxPossibleArmLength = ((Math.min(viewWidth, viewHeight) >> 1) - gap) - edgeMargin;
        int armLength = Math.min(maxArmLength, maxPossibleArmLength);

        //draw 4 lines and a point
        //left
        drawArm(c, centerX - gap, centerY, (centerX - gap) - armLength, centerY);

        //right
        drawArm(c, centerX + gap, centerY, (centerX + gap) + armLength, centerY);

        //top
        drawArm(c, centerX, centerY - gap, centerX, (centerY - gap) - armLength);

        //bottom
        drawArm(c, centerX, centerY + gap, centerX, (centerY + gap) + armLength);

        //the center
        c.drawPoint(centerX, centerY, roundCapPaint);
        c.drawPoint(centerX, centerY, plainPaint);
    }

    /**
     * True once the first draw has set the centre point.
     */
    public final boolean isInitialized() {
        return this.initialized;
    }
}
