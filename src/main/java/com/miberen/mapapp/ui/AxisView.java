package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.TextDrawer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A view to draw axis.
 */
public final class AxisView extends BufferedDrawView {
    /**
     * Holder for a axis-length-calculation result.
     */
    private static final class AxisScale {
        private int n;
        private float yMax;

        /**
         * Get the ratio number.
         *
         * @return n
         */
        public int getN() {
            return n;
        }

        /**
         * Get the y-axis max value.
         *
         * @return y-axis max.
         */
        public float getYMax() {
            return yMax;
        }

        /**
         * Set the y-axis max value.
         *
         * @param yMax y-axis max.
         */
        public void setYMax(final float yMax) {
            this.yMax = yMax;
        }

        /**
         * Set the ratio number.
         *
         * @param n n
         */
        public void setN(int n) {
            this.n = n;
        }

        @Override
        public String toString() {
            return "n=" + n + ", yMax=" + yMax;
        }
    }

    /**
     * A config for drawing
     */
    public static final class DrawConfig {
        /**
         * Determines, which values should be used when painting.
         */
        public static enum DrawType {
            SIMPLE, AVG, MIN, MAX, BAR;
        }

        private final DrawType type;

        private final Paint paint;

        private final boolean filled;

        /**
         * Default constructor setting the params.
         *
         * @param type    A DrawType.
         * @param paint   A Paint.
         * @param filled  If set to 'true' the area beneath the line will be filled with the Paint color. If 'paint' is set
         *                to STROKE only it will not be filled.
         */
        public DrawConfig(final DrawType type, final Paint paint, final boolean filled) {
            this.type = type;
            this.paint = paint;
            this.filled = filled;
        }

        public final DrawType getType() {
            return type;
        }

        public final Paint getPaint() {
            return paint;
        }

        public final boolean isFilled() {
            return filled;
        }
    }

    /**
     * Can be used to create customized label texts.
     */
    public interface LabelProvider {
        /**
         * Called for each axis value to create the label text.
         *
         * @param value The value to create the label from.
         * @return The label
         */
        String formatLabel(float value);

        /**
         * Called for each axis value to see if the label is shown at all.
         *
         * @param value The value for the label.
         * @return 'true' if the label should be drawn and 'false' otherwise.
         */
        boolean isLabelVisible(float value);
    }

    /**
     * Default implementation only returning the string representation of the value.
     */
    public static class DefaultLabelProvider implements LabelProvider {

        @Override
        public String formatLabel(float value) {
            return String.valueOf(value);
        }

        @Override
        public boolean isLabelVisible(float value) {
            return true;
        }
    }

    // Stuff used for the axis values
    private Path path;
    private float yMin;
    private float xMax = 1f;
    private float yMax = 1f;

    private float viewWidth;
    private float viewHeight;

    // Paint styling
    private final AxisStyle style;

    /**
     * Set to 'true' if the top and the right border lines should be drawn.
     */
    private final boolean showYAxis = true;

    /**
     * Index step between the drawn data points.
     */
    private final int step = 1;

    /**
     * Additional y values that get a label and a dashed line.
     */
    private final ArrayList<Float> yValues = new ArrayList<>();

    private float scaleX;
    private float scaleY;
    private ArrayList<PointF> values = new ArrayList<>();

    private boolean showXLabels = true;
    private boolean showYLabels = true;

    /**
     * If set to 'true' the y-axis will be adjusted to the values.
     */
    private boolean autoLabel;
    private String label;
    private final ArrayList<MarkerOverlay> markers = new ArrayList<MarkerOverlay>();
    private int plotWidth;
    private int plotHeight;
    private int maxLabels = 1;
    private LabelProvider yLabelProvider = new DefaultLabelProvider();
    private LabelProvider xLabelProvider = yLabelProvider;
    private List<DrawConfig> drawConfigs;

    /**
     * Default constructor.
     *
     * @param ctx   The hosting context
     * @param attrs Any attributes from hosting layout.
     */
    public AxisView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        style = new AxisStyle(getContext(), attrs);
    }

    /**
     * Converts an x value into a screen-x value.
     *
     * @param xValue An x value
     * @return The corresponding screen-x
     */
    private float toScreenX(float xValue) {
        // Maps data x linearly into the plot, which starts at the left inset. Example: scaleX 0.5,
        // left inset 40, xValue 100 gives 90.
        return xValue * scaleX + style.getLeftInset();
    }

    /**
     * Converts an y value into a screen-y value.
     *
     * @param yValue An y value
     * @return The corresponding screen-y
     */
    private float toScreenY(float yValue) {
        // Values at or above yMin are placed relative to yMin and lowered by the top padding,
        // matching the scaleY that updateScale derives from (yMax - yMin). With yMin 0, or values
        // clearly below yMin, they are measured from 0 instead. Example: viewHeight 200, total
        // width 20, scaleY 2, yMin 0, yValue 30 gives 200 - 60 - 20 = 120.
        if (yMin == 0 || (yValue < yMin && Math.abs(yValue - yMin) > 1e-5)) {
            return viewHeight - (yValue * scaleY) - style.getTotalWidth();
        } else {
            return viewHeight - (scaleY * (yValue - yMin)) - style.getTotalWidth() - style.getTopPadding();
        }
    }

    /**
     * Draws the series with aggregated values, one value per pixel of the plot width.
     *
     * @param c the Canvas to paint on.
     */
    private void drawSeries(Canvas c) {
        final int size = drawConfigs.size();

        if (size > 0) {
            // One step per plot pixel. Example: xMax 1000, plotWidth 250 gives xLimit 4 and
            // half-step 2, so the first point aggregates [-2, 2] and the next [2, 8].
            float xLimit = xMax / plotWidth;
            float xLimitHalf = xLimit * 0.5f;
            for (int j = 0; j < size; j++) {
                final DrawConfig drawConfig = drawConfigs.get(j);

                if (drawConfig.isFilled()) {
                    drawFilledSeries(c, drawConfig);
                } else {
                    float startX = toScreenX(0f);
                    // The first point is centred on x = 0 and spans only half a step to each side.
                    float startY = toScreenY(aggregate(-xLimitHalf, xLimitHalf, drawConfig.getType()));

                    // starting with point 'xLimit', a value
                    // will be representing the aggregated value of the interval from half a step before
                    // this point up to the next point
                    for (float x = xLimit; x < xMax; x += xLimit) {
                        float sx = toScreenX(x);
                        float sy = toScreenY(aggregate(x - xLimitHalf, x + xLimit, drawConfig
                                .getType()));
                        c.drawLine(startX, startY, sx, sy, drawConfig.getPaint());
                        startX = sx;
                        startY = sy;
                    }
                }
            }
        }
    }

    /**
     * Draw a filled series.
     *
     * @param c           the Canvas to paint on.
     * @param drawConfig  the DrawConfig.
     */
    private void drawFilledSeries(Canvas c, DrawConfig drawConfig) {
        final int size = values.size();

        if (size >= 2) {
            PointF p = values.get(0);

            // The outline starts at the screen origin (0, 0) and drops back onto the y = 0 line
            // after the last point, so the fill is the area between the series and that line.
            path.reset();
            path.moveTo(toScreenX(0), toScreenY(0));

            float sx = toScreenX(p.x);
            float sy = toScreenY(p.y);

            path.lineTo(sx, sy);

            // The size was read before the loop and the list is the caller's own, so an
            // out-of-range index is only logged and this series is skipped.
            try {
                for (int i = step; i < size; i += step) {
                    p = values.get(i);
                    sx = toScreenX(p.x);
                    sy = toScreenY(p.y);
                    path.lineTo(sx, sy);
                }
                // Add a point on the x axis below the last value and close the path; path will be filled now
                sx = toScreenX(p.x);
                sy = toScreenY(0f);
                path.lineTo(sx, sy);
                path.close();

                c.drawPath(path, drawConfig.getPaint());
            } catch (IndexOutOfBoundsException iobe) {
                AppLog.logException(iobe);
            }
        }
    }

    /**
     * Draw the axis and the max y value.
     *
     * @param c The Canvas to draw on.
     */
    private void drawAxes(Canvas c) {
        float axisX = toScreenX(0);
        float maxX = toScreenX(xMax);
        float axisY = toScreenY(0);
        float minY = toScreenY(yMin);
        float maxY = toScreenY(yMax);

        // if yMin is not 0, a dashed line connects the origin with the min value
        Paint paint;
        if (yMin == 0) {
            paint = style.getAxisPaint();
            minY = axisY;
        } else {
            style.drawDashedLine(c, axisX, axisY, axisX, minY);
            paint = style.getAxisPaint();
        }
        c.drawLine(axisX, minY, axisX, maxY, paint);

        // Same as minY; for yMin 0 this is the x-axis line.
        float screenY = toScreenY(yMin);
        // Draw horizontal bottom line
        style.drawDashedLine(c, axisX, screenY, maxX, screenY);

        // draw axis labels
        if (showYLabels) {
            drawYLabel(c, yMin);
            drawYLabel(c, yMax);
        }

        // draw other y values and horizontal lines
        for (int i = 0, size = yValues.size(); i < size; i++) {
            Float yVal = yValues.get(i);
            float y = toScreenY(yVal);

            // The first extra value always gets a label. Later ones are only drawn if they lie
            // more than one text height below the top edge, so their labels are not clipped.
            boolean showValue = i == 0 || Math.abs(0 - y) > style.getLabelPaint().getTextSize();

            if (showValue) {
                drawYLabel(c, yVal);
                style.drawDashedLine(c, axisX, y, maxX, y);
            }
        }

        // draw axis
        c.drawLine(toScreenX(0), toScreenY(0), toScreenX(xMax), toScreenY(0),
                style.getAxisPaint());

        if (showXLabels) {
            // The 0 label sits on the y = 0 line and is only drawn when no values lie below it.
            if (yMin >= 0)
                drawXLabel(c, 0f);
            drawXLabel(c, xMax);
        }

        if (showYAxis) {
            if (yMax > 0 && showYLabels) {
                style.drawDashedLine(c, axisX, maxY, maxX, maxY);
            }
            // draw right border line
            style.drawDashedLine(c, maxX, axisY, maxX, maxY);
        }
    }

    /**
     * Calculates the ratio number n and the matching y-axis max value from the plot size and the value ranges.
     *
     * @param widthPx   The plot width in pixels.
     * @param heightPx  The plot height in pixels.
     * @param xMaxValue The x-axis max value.
     * @param yMaxValue The y-axis max value.
     * @param maxN      The maximum allowed n.
     * @return The calculated ratio number and y-axis max value.
     */
    private AxisScale computeAxis(int widthPx, int heightPx, float xMaxValue, float yMaxValue, int maxN) {
        AxisScale res = new AxisScale();

        final float xPerPixel = xMaxValue / widthPx;
        final float labels = heightPx * xPerPixel / yMaxValue;
        // n is clamped to [1, maxN] and then made even when above 1, so an odd maxN can be
        // exceeded by one. Example: width 200, height 100, xMax 400, yMax 50
        // gives 2 per pixel and labels 4, so with maxN 10, n = 4 and the new yMax is
        // 100 * (2 / 4) = 50.
        int n = (int) Math.min(Math.max(1, Math.ceil(labels)), maxN);
        if (n > 1 && (n % 2) != 0) {
            n++;
        }

        res.setN(n);
        res.setYMax(heightPx * (xPerPixel / res.getN()));

        return res;
    }

    /**
     * Check and draw a Y axis value.
     *
     * @param c       the Canvas to paint on.
     * @param yValue  the value.
     */
    private void drawYLabel(Canvas c, float yValue) {
        if (!yLabelProvider.isLabelVisible(yValue)) return;

        final String valueLabel = yLabelProvider.formatLabel(yValue);
        float y = toScreenY(yValue);
        float x = toScreenX(0);
        c.drawLine(x - style.getDashSpacing(), y, x, y, style.getAxisPaint());
        // Moves the baseline down by a third of the text size, so the text sits roughly centred on
        // the tick.
        y += style.getLabelPaint().getTextSize() / 3;
        final String sVal = valueLabel != null ? valueLabel : Float.toString(yValue);
        // The label paint is shared with the x labels, so the alignment is set again on every
        // call.
        style.getLabelPaint().setTextAlign(Paint.Align.RIGHT);
        c.drawText(sVal, x - style.getDashSpacing() - style.getLabelMargin(), y, style.getLabelPaint());
    }

    /**
     * Check and draw a X axis point.
     *
     * @param c       the Canvas to paint on.
     * @param xValue  the value.
     */
    private void drawXLabel(Canvas c, float xValue) {
        if (!xLabelProvider.isLabelVisible(xValue)) return;

        final String valueLabel = xLabelProvider.formatLabel(xValue);
        float y = toScreenY(0);
        float x = toScreenX(xValue);
        c.drawLine(x, y, x, y + style.getDashSpacing(), style.getAxisPaint());
        // Places the baseline below the tick, by one text height plus tick length and offset.
        y += style.getLabelPaint().getTextSize() + style.getDashSpacing() + style.getTickOffset();
        final String sVal = valueLabel != null ? valueLabel : Float.toString(xValue);
        style.getLabelPaint().setTextAlign(Paint.Align.CENTER);
        c.drawText(sVal, x, y, style.getLabelPaint());
    }

    /**
     * Recalculates the plot size and the scale factors.
     */
    private void updateScale(int width, int height) {
        // With no size yet the previous scale factors are kept; onSizeChanged calls again once the
        // view is laid out.
        if (getWidth() == 0 || getHeight() == 0)
            return;

        viewWidth = width;
        viewHeight = height;

        plotWidth = (int) (getWidth() - (style.getLeftInset() + style.getSmallInset()));
        plotHeight = (int) (getHeight() - (style.getLabelBaseline() + style.getTotalWidth()));
        scaleX = plotWidth / xMax;
        // Auto labelling overwrites yMax, so each later call starts from the already adjusted
        // value. The title becomes "1:n".
        if (autoLabel) {
            AxisScale aRes = computeAxis(plotWidth, plotHeight, xMax, yMax, maxLabels);
            String newLabel = new StringBuilder("1:").append(Integer.toString(aRes.getN())).toString();
            setViewLabel(newLabel);

            if (aRes.getYMax() != yMax) {
                yMax = aRes.getYMax();
            }
        }
        // scaleY must match the two branches of toScreenY. A zero range (yMax 0, or yMax equal to
        // yMin) gives infinity and falls back to 1.
        scaleY = yMin == 0 ? plotHeight / yMax : (plotHeight - style.getTopPadding()) / (yMax - yMin);
        if (Float.isInfinite(scaleY)) {
            scaleY = 1;
        }
    }

    /* (non-Javadoc)
     * @see com.miberen.mapapp.ui.BufferedDrawView#drawContent(android.graphics.Canvas)
     */
    @Override
    protected void drawContent(Canvas c) {
        if (values == null)
            return;
        int size = values.size();

        // Without draw configs the points are joined with the primary paint.
        if (drawConfigs == null) {
            if (size >= 2) {
                PointF p = values.get(0);
                float oldX = toScreenX(p.x);
                float oldY = toScreenY(p.y);

                try {
                    for (int i = step; i < size; i += step) {
                        p = values.get(i);
                        float newX = toScreenX(p.x);
                        float newY = toScreenY(p.y);

                        c.drawLine(oldX, oldY, newX, newY, style.getPrimaryPaint());
                        oldX = newX;
                        oldY = newY;
                    }
                } catch (IndexOutOfBoundsException iobe) {
                    AppLog.logException(iobe);
                }
            }
        } else if (size >= 2) {
            // Fewer points than plot pixels are drawn point by point. Otherwise drawSeries reduces
            // them to one aggregated value per pixel.
            if (size < plotWidth) {
                final int configCount = drawConfigs.size();

                if (configCount > 0) {
                    for (int j = 0; j < configCount; j++) {
                        final DrawConfig drawConfig = drawConfigs.get(j);

                        if (drawConfig.isFilled()) {
                            drawFilledSeries(c, drawConfig);
                        } else {
                            PointF p = values.get(0);
                            float oldX = toScreenX(p.x);
                            float oldY = toScreenY(p.y);

                            try {
                                for (int i = step; i < size; i += step) {
                                    p = values.get(i);
                                    float newX = toScreenX(p.x);
                                    float newY = toScreenY(p.y);
                                    c.drawLine(oldX, oldY, newX, newY, drawConfig.getPaint());
                                    oldX = newX;
                                    oldY = newY;
                                }
                            } catch (IndexOutOfBoundsException iobe) {
                                AppLog.logException(iobe);
                            }
                        }
                    }
                }
            } else {
                drawSeries(c);
            }
        }

        drawAxes(c);
        if (label != null) {
            float x = getWidth() / 2f;
            // Centred horizontally; vertically two label baselines plus one title height from the
            // top.
            float y = style.getLabelBaseline() * 2 + style.getTitlePaint().getTextSize();
            c.drawText(label, x, y, style.getTitlePaint());
        }
    }

    /**
     * Aggregate the y values of the points between the given x values.
     */
    private float aggregate(float startX, float endX, DrawConfig.DrawType type) {
        final int size = values.size();
        int start = -1;
        int end = -1;

        PointF p;
        for (int i = 0; i < size; ++i) {
            p = values.get(i);
            // Assumes the points are ordered by x. start is the first point at or after startX,
            // and end the first one reached at or after endX.
            if (start == -1 && p.x >= startX) {
                start = i;
            }
            if (p.x >= endX)
                end = i;
            if (start != -1 && end != -1)
                break;
        }
        // No match uses the first or the last point, so the indices always stay within the list.
        start = start == -1 ? 0 : start;
        end = end == -1 ? size - 1 : end;

        // A single point is returned directly, which keeps average from dividing by zero. MIN
        // takes the minimum, MAX and BAR take the maximum, and every other type is averaged. The
        // helpers exclude the end index.
        return start == end ? values.get(start).y : type == DrawConfig.DrawType.MIN ? minimum(start, end) : (type == DrawConfig.DrawType.MAX || type == DrawConfig.DrawType.BAR) ? maximum(start, end) : average(start, end);
    }

    private float maximum(int start, int end) {
        float max = -Float.MAX_VALUE;
        for (int i = start; i < end; ++i) {
            final PointF p = values.get(i);
            if (p.y > max)
                max = p.y;
        }
        return max;
    }

    private float minimum(int start, int end) {
        float min = Float.MAX_VALUE;
        for (int i = start; i < end; ++i) {
            final PointF p = values.get(i);
            if (p.y < min)
                min = p.y;
        }
        return min;
    }

    /**
     * Calculate the average of the y values between two given indices.
     */
    private float average(int start, int end) {
        float sum = 0;
        for (int i = start; i < end; ++i) {
            final PointF p = values.get(i);
            sum += p.y;
        }

        return sum / (end - start);
    }

    /**
     * Adds a marker to the view.
     *
     * @param ctx  Any context.
     * @param x    The x value.
     * @param y    The y value.
     * @return The created marker.
     */
    public MarkerOverlay addMarker(Context ctx, float x, float y) {
        MarkerOverlay m = new MarkerOverlay(ctx, x, y);
        markers.add(m);
        return m;
    }

    /**
     * Set the values to be shown. The AxisView keeps a reference to the given ArrayList<PointF>.
     *
     * @param values      The x and y values in an ArrayList.
     * @param drawConfigs The draw configuration.
     */
    public void setValues(ArrayList<PointF> values, DrawConfig... drawConfigs) {
        this.values = values;

        // The list wraps the varargs array. It is empty when no configs are passed, and then
        // nothing but the axes is drawn once there are at least two points.
        this.drawConfigs = Arrays.asList(drawConfigs);
        float minX = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;
        float minY = Float.MAX_VALUE;

        for (PointF p : values) {
            minX = Math.min(p.x, minX);
            minY = Math.min(p.y, minY);
            maxX = Math.max(p.x, maxX);
            maxY = Math.max(p.y, maxY);
        }

        // A maximum of exactly 0 becomes 1, so scaleX and scaleY do not divide by zero.
        xMax = maxX == 0 ? 1 : maxX;
        yMin = minY;
        yMax = maxY == 0 ? 1 : maxY;

        // check, if one of the config instances needs to draw a filled series; if so, create a Path instance.
        if (drawConfigs.length != 0) {
            for (DrawConfig drawConfig : drawConfigs) {
                if (drawConfig.isFilled()) {
                    path = new Path();
                    break;
                }
            }
        }

        // Scales are recomputed before the redraw is requested. The plain setters for xMax, yMin
        // and yMax do not do this; their values take effect on the next setValues or size change.
        updateScale(getWidth(), getHeight());
        setSthChanged(true);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Markers are painted after the buffered content, so they stay on top.
        super.onDraw(c);

        // Draw all active markers
        for (MarkerOverlay m : markers) {
            if (!m.isVisible()) {
                continue;
            }
            float sx = toScreenX(m.getX());
            float sy = toScreenY(m.getY());

            TextDrawer.VerticalAlign vAlign = TextDrawer.VerticalAlign.BOTTOM;
            TextDrawer.HorizontalAlign hAlign = TextDrawer.HorizontalAlign.CENTER;
            // Near the top or the side borders the marker text is aligned inward, so it stays
            // inside the view.
            if (sy <= m.getOffset())
                vAlign = TextDrawer.VerticalAlign.TOP;
            if (sx <= style.getLeftInset() + m.getOffset())
                hAlign = TextDrawer.HorizontalAlign.LEFT;
            else if (sx >= (style.getLeftInset() + plotWidth - m.getOffset()))
                hAlign = TextDrawer.HorizontalAlign.RIGHT;
            m.getMarker().setAlignment(hAlign, vAlign);
            m.getMarker().draw(c, sx, sy);
            c.drawCircle(sx, sy, style.getMinSpacing(), style.getAxisPaint());
            c.drawPoint(sx, sy, style.getAxisPaint());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w == 0 || h == 0)
            return;
        // Without this, a view sized after setValues would keep the scale factors computed for the
        // old size.
        updateScale(getWidth(), getHeight());
    }

    /**
     * Set the axis and graph color.
     *
     * @param color A color int.
     */
    public void setLineColor(int color) {
        style.getPrimaryPaint().setColor(color);
    }

    /**
     * Set a label text for this view.
     *
     * @param label The text to set.
     */
    public void setViewLabel(String label) {
        this.label = label;
        setSthChanged(true);
    }

    /**
     * Set the text size for the view label.
     *
     * @param textSizePx A text size in pixels.
     */
    public void setViewLabelTextSize(float textSizePx) {
        style.getTitlePaint().setTextSize(textSizePx);
        setSthChanged(true);
    }

    /**
     * Set the given provider as X axis label provider.
     *
     * @param labelProvider The provider.
     */
    public void setXLabelProvider(LabelProvider labelProvider) {
        xLabelProvider = labelProvider;
    }

    /**
     * Set the given provider as Y axis label provider.
     *
     * @param labelProvider The provider.
     */
    public void setYLabelProvider(LabelProvider labelProvider) {
        yLabelProvider = labelProvider;
    }

    /**
     * Getter for the x-axis max value.
     *
     * @return The x-axis max value.
     */
    public float getXMax() {
        return xMax;
    }

    /**
     * Setter for the x-axis max value.
     *
     * @param xMax The new x-axis max value.
     */
    public void setXMax(float xMax) {
        this.xMax = xMax;
    }

    /**
     * Getter for the y-axis max value.
     *
     * @return The y-axis max value.
     */
    public float getYMax() {
        return yMax;
    }

    /**
     * Setter for the y-axis max value.
     *
     * @param y The new y-axis max value.
     */
    public void setYMax(float y) {
        yMax = y;
    }

    /**
     * Getter for the y-axis min value.
     *
     * @return The y-axis min value.
     */
    public float getYMin() {
        return yMin;
    }

    /**
     * Setter for the y-axis min value.
     *
     * @param yMin The new y-axis min value.
     */
    public void setYMin(float yMin) {
        this.yMin = yMin;
    }
}
