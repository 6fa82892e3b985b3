/*
 * Holds the shared drawing state for grid overlays: colours read from resources, line, label and
 * tick paints, spacing values, and mutable bounds, point and path objects that the getters return
 * by reference, so callers work on the same instances. Subclasses decide what to draw and call
 * drawLine with a category, which picks the paint through getLinePaint and draws either a straight
 * line or a path. Spacing follows the base size: the constructor and updateBaseSize set major
 * spacing to five times and minor spacing to two and a half times the base size, while the
 * separate setters change one value without touching the others.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.Overlay;

/**
 * Base grid renderer providing the paints, colors and sizes needed to draw a grid. What to draw is decided
 * by the derived classes.
 */
public abstract class BaseGridRenderer extends Overlay {

    /**
     * getBounds returns this instance itself, not a copy, so callers change the renderer's own
     * object.
     */
    private BBox bounds = new BBox();
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();
    /**
     * Used by drawLine only for categories of 3 and above, and reset on each use so it carries
     * nothing between calls.
     */
    private Path path = new Path();

    private float baseSize;
    private final int eastingLabelBgColor;
    private final int northingLabelFgColor;
    private final int northingLabelBgColor;
    private final int eastingLabelFgColor;
    private final int cat0FgColor;
    private final int cat1FgColor;
    private final int cat0BgColor;
    private final int cat1BgColor;
    /**
     * Not final: updateBaseSize and the two setters overwrite these after construction.
     */
    private float majorSpacing, minorSpacing;
    private final float tickLength;
    private final Paint cat0Paint;
    private final Paint cat1Paint;
    private final Paint dashedPaint;
    /**
     * The application context is kept rather than the one passed in, so the renderer does not keep
     * the caller's own context, such as an activity, alive.
     */
    private final Context appContext;

    private Paint labelPaint;
    private Paint tickPaint;

    protected BaseGridRenderer(Context ctx){
        this.appContext = ctx.getApplicationContext();
        Resources res = ctx.getResources();
        // The spacing below derives from this value: with a base size of 20 px, major spacing is
        // 100 px and minor spacing 50 px.
        baseSize = res.getDimension(R.dimen.sp11);

        eastingLabelBgColor = ContextCompat.getColor(ctx, R.color.grid_easting_label_bg);
        northingLabelFgColor = ContextCompat.getColor(ctx, R.color.grid_northing_label_fg);
        northingLabelBgColor = ContextCompat.getColor(ctx, R.color.grid_northing_label_bg);
        eastingLabelFgColor = ContextCompat.getColor(ctx, R.color.grid_easting_label_fg);
        cat0FgColor = ContextCompat.getColor(ctx, R.color.grid_color_cat0_fg);
        cat1FgColor = ContextCompat.getColor(ctx, R.color.grid_color_cat1_fg);
        cat0BgColor = ContextCompat.getColor(ctx, R.color.grid_color_cat0_bg);
        cat1BgColor = ContextCompat.getColor(ctx, R.color.grid_color_cat1_bg);
        majorSpacing = baseSize * 5;
        minorSpacing = baseSize * 2.5f;
        tickLength = res.getDimension(R.dimen.dip32);

        // setup line paints
        Paint cat0P = new Paint();
        cat0P.setStyle(Paint.Style.STROKE);
        cat0P.setColor(cat0FgColor);
        cat0P.setStrokeWidth(res.getDimension(R.dimen.dp1));
        cat0P.setAntiAlias(true);
        cat0Paint = cat0P;

        // Copied from cat0Paint, so category 1 keeps its stroke style, width and anti-aliasing and
        // differs only in colour.
        Paint cat1P = new Paint(cat0Paint);
        cat1P.setColor(cat1FgColor);
        cat1Paint = cat1P;

        // Starts from cat1Paint, so dashed lines share its colour and width; each dash and each
        // gap is one dp1 long.
        Paint dashedPaint = new Paint(cat1Paint);
        float v = res.getDimension(R.dimen.dp1);
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{v, v}, 0));
        this.dashedPaint = dashedPaint;

        Paint labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.parseColor("#88ee3333"));
        labelPaint.setTextSize(res.getDimension(R.dimen.dp10));
        // Right alignment makes the x passed to drawText the right end of the text.
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        this.labelPaint = labelPaint;

        // setup borderline paints
        Paint tickPaint = new Paint();
        tickPaint.setStrokeWidth(res.getDimension(R.dimen.dp4));
        tickPaint.setAntiAlias(true);
        // Same colour as the label paint, so ticks and labels match.
        tickPaint.setColor(Color.parseColor("#88ee3333"));
        this.tickPaint = tickPaint;

    }

    protected final Context getAppContext() {
        return appContext;
    }

    /**
     * Categories 0 and 1 have their own paints; every other value, negative ones included, gets
     * the dashed paint.
     */
    protected final Paint getLinePaint(int category) {
        switch (category) {
            case 0:
                return cat0Paint;
            case 1:
                return cat1Paint;
            default:
                return dashedPaint;
        }
    }

    /**
     * Sets only major spacing; the base size and minor spacing keep their values, unlike with
     * updateBaseSize.
     */
    public final void setMajorSpacing(float majorSpacing) {
        this.majorSpacing = majorSpacing;
    }

    /**
     * Draw a line.
     *
     * @param c the canvas to draw the line onto.
     * @param startX startX.
     * @param startY startY.
     * @param endX endX.
     * @param endY endY.
     * @param category the category to depict the line weight/style.
     */
    public final void drawLine(Canvas c, float startX, float startY, float endX, float endY, int category) {
        Paint p = getLinePaint(category);
        // Categories below 3 take a direct drawLine and 3 or above go through the shared path.
        // Together with getLinePaint, category 2 and negative categories draw with the dashed
        // paint through drawLine, and category 3 draws dashed along the path.
        if (category < 3) {
            c.drawLine(startX, startY, endX, endY, p);
        } else {
            // The path is a field shared across calls, so without this reset each call would also
            // redraw the segments of earlier calls.
            path.reset();
            path.moveTo(startX, startY);
            path.lineTo(endX, endY);
            c.drawPath(path, p);
        }
    }

    /**
     * Reads only x and y of both points and leaves them unchanged.
     */
    public final void drawLine(Canvas c, PointF pStart, PointF pEnd, int category){
        drawLine(c, pStart.x, pStart.y, pEnd.x, pEnd.y, category);
    }

    public final BBox getBounds(){
        return bounds;
    }

    public final void setMinorSpacing(float minorSpacing) {
        this.minorSpacing = minorSpacing;
    }

    public final PointF getStartPoint(){
        return startPoint;
    }

    /**
     * Changes only the base size; the spacing stays as it was until updateBaseSize recomputes it.
     */
    public final void setBaseSize(float baseSize) {
        this.baseSize = baseSize;
    }

    public final PointF getEndPoint(){
        return endPoint;
    }

    /**
     * Sets the base size and derives the major and minor spacing from it.
     *
     * @param baseSize the new base size.
     */
    public void updateBaseSize(float baseSize){
        // Example: a base size of 12 gives major spacing 60 and minor spacing 30, replacing any
        // values set through setMajorSpacing or setMinorSpacing.
        this.baseSize = baseSize;
        majorSpacing = baseSize * 5;
        minorSpacing = baseSize * 2.5f;
    }

    public final float getMajorSpacing() {
        return majorSpacing;
    }

    public final float getMinorSpacing() {
        return minorSpacing;
    }

    /**
     * The tick length in pixels.
     *
     * @return the tick length in pixels.
     */
    public final float getTickLength() {
        return tickLength;
    }

    public final float getBaseSize() {
        return baseSize;
    }

    public final int getNorthingLabelFgColor() {
        return northingLabelFgColor;
    }

    public final int getNorthingLabelBgColor() {
        return northingLabelBgColor;
    }

    public final int getEastingLabelFgColor() {
        return eastingLabelFgColor;
    }

    public final int getEastingLabelBgColor() {
        return eastingLabelBgColor;
    }

    public final int getCat0FgColor() {
        return cat0FgColor;
    }

    public final int getCat1FgColor() {
        return cat1FgColor;
    }

    public final int getCat0BgColor() {
        return cat0BgColor;
    }

    public final int getCat1BgColor() {
        return cat1BgColor;
    }

    public final Paint getLabelPaint() {
        return labelPaint;
    }

    /**
     * Singleton companion object.
     */
    public static final BaseGridRendererFactory Companion = new BaseGridRendererFactory();

    /**
     * The private constructor makes Companion the only instance; it carries no members.
     */
    public static final class BaseGridRendererFactory {
        private BaseGridRendererFactory() {
        }
    }
}
