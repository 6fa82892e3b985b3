package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miberen.mapapp.R;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.ElevationProfile;
import com.miberen.mapapp.model.Locatable;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.TextDrawer;
import com.miberen.mapapp.util.UnitFormatter;
import com.miberen.mapapp.views.CompassViewSync;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Shows a chart with the distance on the X-axis and the elevation on the Y-axis.
 *
 */
public final class ElevationProfileView extends BufferedDrawView implements CompassViewSync {

    private final class ValueRange {

        /* pixels per elevation unit */
        private double pixelsPerAltitudeUnit;

        private double yScale;

        /* scaling: x : y */
        private double xyScale = 1;

        private int pixelWidth;

        private int pixelHeight;

        private double minAltitude;

        private double maxAltitude;

        /* min. x value of this range */
        private double minX;

        /* max. x value of this range */
        private double maxX;

        /* pixels per unit */
        private double pixelsPerUnit;

        /* lower y unit value for calculating the y-scale */
        private double minY;

        /**
         * Holds the first setBounds argument, which calculateScale uses as the end of the x range.
         */
        private double maxDistance;

        /* ratio between the x and the y units per pixel, rounded down */
        private int unitRatio;

        /**
         * Starts true; calculateScale can clear it, but nothing sets it back to true.
         */
        private boolean zeroBased = true;

        /**
         * Set on every scale change; drawContent clears it after rebuilding the paths.
         */
        private boolean dirty = true;

        private boolean viewSizeSet, boundsSet, calculated;


        /**
         * Sets the size of the view.
         * Scale values are only calculated when both view size and bounds
         * have been provided via {@link ValueRange#setViewSize(int, int)} and {@link ValueRange#setBounds(double, double, double)}).
         *
         *
         * @param x    the width
         * @param y    the height
         */
        public void setViewSize(int x, int y) {
            pixelWidth = x;
            pixelHeight = y;

            viewSizeSet = true;
            updateScale();
        }

        /**
         * Sets the attributes for this ValueRange.
         * Scale values are only calculated when both view size and bounds
         * have been provided via {@link ValueRange#setViewSize(int, int)} and {@link ValueRange#setBounds(double, double, double)}).
         *
         * @param maxDistance the upper x value of the range
         * @param minAltitude the lower y value
         * @param maxAltitude the upper y value
         */
        public void setBounds(double maxDistance, double minAltitude, double maxAltitude) {
            this.maxDistance = maxDistance;
            this.minAltitude = minAltitude;
            this.maxAltitude = maxAltitude;
            boundsSet = true;

            updateScale();
        }

        private void updateScale() {
            // Scaling needs both a view size and bounds, in either order. It also needs a nonzero
            // first bound, which is the divisor in calculateScale, and maxAltitude different from minAltitude.
            // Otherwise the previous scale is kept.
            if (viewSizeSet && boundsSet)
                if (maxDistance != 0 && maxAltitude - minAltitude != 0) {
                    calculateScale(0, maxDistance, true);
                    calculated = true;

                    // The listener is notified only when a data set exists and no callback has
                    // been delivered since the last setData or setRawData.
                    if (dataListener != null && !listenerNotified && elevationDataSet != null) {
                        dataListener.onProfileReady(elevationDataSet);
                        listenerNotified = true;
                    }
                }
        }

        public double getXScale() {
            // toX uses this as pixels per distance unit, and it returns the pixelsPerUnit field.
            return pixelsPerUnit;
        }

        /**
         * Returns the number of pixels per elevation unit (scaled by the current x/y factor).
         */
        public double getYScale() {
            return pixelsPerAltitudeUnit;
        }

        public double getXyScale() {
            return xyScale;
        }

        public boolean isZeroBased() {
            return zeroBased;
        }

        public double getMinAltitude() {
            return minAltitude;
        }

        public double getMaxAltitude() {
            return maxAltitude;
        }

        public double getMinX() {
            return minX;
        }

        public double getMaxX() {
            return maxX;
        }

        public double getMinY() {
            return minY;
        }

        /**
         * Return the width of the View for this parameter set.
         *
         * @return the width
         */
        public int getPixelWidth() {
            return pixelWidth;
        }

        public boolean isDirty() {
            return dirty;
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        /**
         * The task of this method is to calculate the variables pixelsPerUnit, pixelsPerAltitudeUnit and yScale.
         * It is only needed after the range (the lower and upper bound) has changed or an initial setup took place.
         */
        private void calculateScale(double minX, double maxX, boolean adjustScaleToXScale) {
            this.minX = minX;
            this.maxX = maxX;

            double rangeX = maxX - minX;

            // The x range always starts at 0 and ends at the first setBounds argument. With
            // pixelWidth 400 and a span of 2000, pixelsPerUnit is 0.2 and unitsPerPixel is 5. The
            // float cast drops precision before the value is stored as a double.
            pixelsPerUnit = (float) (pixelWidth / rangeX);
            double unitsPerPixel = rangeX / pixelWidth;

            /*
            Setting the zeroBased property:
            Is the lower y value above 0 and the chart still zero based? -> keep zeroBased
            Otherwise -> set zeroBased to false
             */
            if (zeroBased && minAltitude > 0) {
                minY = minAltitude;
            } else {
                minY = minAltitude < 0 ? minAltitude : Math.min(0, minAltitude);
                zeroBased = false;
            }

            /* the usable height in pixels */
            final double usableHeight = zeroBased ? pixelHeight - avRes.getTopPadding() : pixelHeight;

            /* calculate the number of altitude units per pixel */
            final double altUnitsPerPixel = maxAltitude / usableHeight;

            /*
            The number of altitude units per pixel divided by the number of distance units per pixel shows how much
            higher or lower the ratio is between both scales (altitude/distance)
            */
            unitRatio = (int) Math.floor(unitsPerPixel / altUnitsPerPixel);

            // xyScale is clamped to 1..100, so a unitRatio of 0 still yields 1. With false, the
            // previous xyScale is kept.
            if (adjustScaleToXScale)
                xyScale = Math.min(100, Math.max(1, unitRatio));

            // Continuing the example with xyScale 3: yScale = 5 * 200 / 3 = 333.3, and with minY
            // 0, pixelsPerAltitudeUnit = 200 / 333.3 = 0.6.
            yScale = (float) ((unitsPerPixel * usableHeight) / xyScale);

            pixelsPerAltitudeUnit = usableHeight / (yScale - minY);

            // Marks the cached paths stale so that drawContent rebuilds them with the new scale.
            dirty = true;
            setSthChanged(true);
        }
    }

    private ArrayList<? extends Locatable> rawData;

    private ArrayList<ElevationProfile.ProfilePoint> dataPoints;

    private ElevationProfile elevationDataSet;

    private ElevationProfile.ProfileCallback dataListener;

    private final AxisStyle avRes;

    private final float dotRadius;

    private boolean listenerNotified, dataReady;

    private float viewWidth, viewHeight;

    /* a list of markers */
    private final ArrayList<MarkerOverlay> markers = new ArrayList<MarkerOverlay>();

    private MarkerOverlay cursorMarker;

    private final DecimalFormat altFormat = new DecimalFormat("###.##");

    private final FormattedValue distValue = new FormattedValue();

    private final Rect rValueLabel = new Rect();

    private final Rect rLastValueLabel = new Rect();

    private boolean lastValueLabelSet;

    private final Paint pTrail = new Paint();

    private final Paint pPath = new Paint();

    private final Paint pArea = new Paint();

    private final Path pathArea = new Path();

    private final Path pathTrail = new Path();

    private int drawMode;

    private final ValueRange range = new ValueRange();

    /**
     * Pixel y of the last drawn y-axis label, used to skip labels that would overlap.
     */
    private float lastAltLabelY;

    private double lastCursorXValue;


    public ElevationProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        pTrail.setAntiAlias(true);
        pTrail.setColor(Color.parseColor("#cc6666cc"));
        pTrail.setStyle(Paint.Style.FILL_AND_STROKE);

        pPath.setAntiAlias(true);
        pPath.setColor(Color.parseColor("#ff3333cc"));
        pPath.setStyle(Paint.Style.STROKE);
        pPath.setStrokeWidth(getResources().getDimension(R.dimen.dp2));
        pPath.setStrokeJoin(Paint.Join.ROUND);
        pPath.setStrokeCap(Paint.Cap.ROUND);

        pArea.setAntiAlias(true);
        pArea.setStyle(Paint.Style.FILL);
        pArea.setColor(Color.parseColor("#884444aa"));

        avRes = new AxisStyle(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);

        dotRadius = getResources().getDimension(R.dimen.dip1);

        lastAltLabelY = Float.MIN_VALUE;
        // Starting values that a real label position or cursor distance will almost never equal.
        lastCursorXValue = Double.MIN_VALUE;

        altFormat.setDecimalSeparatorAlwaysShown(false);

        // In the layout editor, fixed sample points are loaded so that a profile can be previewed.
        if (isInEditMode()) {
            ArrayList<Locatable> al = new ArrayList<Locatable>();
            al.add(new AGeoPoint(50, 7, 80));
            al.add(new AGeoPoint(50.1, 7.1 , 91));
            al.add(new AGeoPoint(50.2, 7.1, 123));
            al.add(new AGeoPoint(50.2, 7.2, 111));
            al.add(new AGeoPoint(50.25, 7.25, 98));
            al.add(new AGeoPoint(50.3, 7.28, 132));

            rawData = al;
            loadDataSet(null);
        }
    }

    public MarkerOverlay addMarker(Context ctx, float x, float y) {
        MarkerOverlay mrk = new MarkerOverlay(ctx, x, y);
        markers.add(mrk);

        return mrk;
    }

    private float toX(double xd) {
        // Distance minX maps to the left inset, and each unit adds pixelsPerUnit pixels.
        return (float) (range.getXScale() * (xd - range.getMinX()) + avRes.getLeftInset());
    }

    private float toY(double y) {
        final double dy;

        // Values at or above minAltitude, or any value while minAltitude is 0, are offset from minAltitude and
        // shifted down by the top padding. Values below minAltitude by more than 1e-5 are measured from
        // zero. Canvas y grows downward, so the result is subtracted from the view height.
        if (range.getMinAltitude() == 0 || (y < range.getMinAltitude() && Math.abs(y - range.getMinAltitude()) > 0.00001)) {
            dy = (viewHeight - range.getYScale() * y) - avRes.getTotalWidth();
        } else {
            dy = (viewHeight - range.getYScale() * (y - range.getMinAltitude())) - avRes.getTotalWidth() - avRes.getTopPadding();
        }

        return (float) dy;
    }

    private void setDrawMethod(int mode) {
        drawMode = mode;

        range.setDirty(true);
        // Forces the cached paths to be rebuilt for the new mode.
        setSthChanged(true);
    }

    private void buildPaths() {
        pathArea.reset();
        pathTrail.reset();

        final int dataSize = dataPoints.size();

        // With zero or one point both paths stay empty, so nothing is filled or stroked.
        if (dataSize <= 1)
            return;

        int bufferMinIdx = 0;
        int bufferMaxIdx = dataSize - 1;

        // get the start index within the current view
        for (int i = 1; i < dataSize; i++) {
            ElevationProfile.ProfilePoint pt = dataPoints.get(i);
            if (pt.getDistance() > range.getMinX()) {
                // Starts one point before the first point past minX so the line enters from the
                // left edge. If no point qualifies, the start stays at 0.
                bufferMinIdx = i - 1;
                break;
            }
        }

        // get the end index within the current view
        for (int i = bufferMinIdx; i < dataSize; i++) {
            ElevationProfile.ProfilePoint pt = dataPoints.get(i);
            if (pt.getDistance() > range.getMaxX()) {
                // The first point beyond maxX is included so the line reaches the right edge.
                // Otherwise the last point ends the path.
                bufferMaxIdx = i;
                break;
            }
        }

        float minY = toY(range.getMinY());
        // The area starts on the baseline at the left inset, follows the points, drops back to the
        // baseline at the last x and closes. This forms a fillable polygon. pathTrail holds only
        // the line.
        pathArea.moveTo(avRes.getLeftInset(), minY);

        float x = 0;

        for (int i = bufferMinIdx; i <= bufferMaxIdx; i++) {
            ElevationProfile.ProfilePoint profilePoint = dataPoints.get(i);
            x = toX((float) profilePoint.getDistance());
            float y = toY((float) profilePoint.getAltitude());

            pathArea.lineTo(x, y);

            if (i == bufferMinIdx) {
                pathTrail.moveTo(x, y);
            } else {
                pathTrail.lineTo(x, y);
            }
        }

        pathArea.lineTo(x, minY);
        pathArea.close();
    }

    @Override
    protected void drawContent(Canvas c) {
        final float x = toX(range.getMaxX());

        switch (drawMode) {
            case 0: // draw path

                // Paths are rebuilt only after a scale or draw-mode change. Otherwise the cached
                // paths are reused.
                if (range.isDirty()) {
                    buildPaths();
                    range.setDirty(false);
                }

                c.save();
                // The clip hides the extra points before and after the visible range that
                // buildPaths includes.
                c.clipRect(avRes.getLeftInset(), avRes.getLabelBaseline(), x, getHeight() - avRes.getTotalWidth());

                if (range.isZeroBased()) {
                    // In zero-based mode the band between altitude 0 and minY is filled as well.
                    float y1 = toY(0);
                    float y2 = toY(range.getMinY());

                    c.drawRect(avRes.getLeftInset(), y2, x, y1, pArea);
                }

                c.drawPath(pathArea, pTrail);
                c.drawPath(pathTrail, pPath);

                c.restore();

                break;

            case 1: // show dots

                // Dot mode draws every point without clipping or the visible-range search.
                for (ElevationProfile.ProfilePoint profilePoint : dataPoints) {
                    c.drawCircle(toX(profilePoint.getDistance()), toY(profilePoint.getAltitude()), dotRadius, pTrail);
                }

                break;

        }

        // Axes are drawn last so that they lie on top of the profile.
        drawAxes(c);
    }

    @Override
    public void copyFrom(View sourceView) {
        ElevationProfile dataSet = ((ElevationProfileView) sourceView).elevationDataSet;
        // The source must already hold a data set, because setData dereferences it. No callback is
        // passed.
        setData(dataSet, null);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (isInEditMode())
            c.drawLine(0, getHeight(), getWidth(), 0, pTrail);

        if (elevationDataSet == null || !elevationDataSet.isValid()) {
            c.drawText("[" + getContext().getString(R.string.no_data) + "]", getWidth() / 2.0f, getHeight() / 2.0f, avRes.getTitlePaint());
            return;
        }

        // Data may be assigned while the asynchronous load is still running; nothing is drawn
        // until it is ready.
        if (!dataReady)
            return;

        super.onDraw(c);

        // Reset so that the overlap test in drawValueLabel starts fresh in each frame. Labels are
        // drawn in order: minX, then markers, then maxX.
        lastValueLabelSet = false;

        drawValueLabel(c, range.getMinX());

        // show all markers:
        if (!markers.isEmpty()) {

            final float maxX = toX(range.getMaxX());
            final float minX = avRes.getLeftInset();

            for (MarkerOverlay mrkInfo : markers) {
                if (mrkInfo.isVisible()) {
                    float x = toX(mrkInfo.getX());
                    float y = toY(mrkInfo.getY());

                    // draw the info view centered over the point marker while leaving
                    // a certain space between the box and the marker point:
                    TextDrawer.HorizontalAlign hAlign = TextDrawer.HorizontalAlign.CENTER;
                    TextDrawer.VerticalAlign vAlign = TextDrawer.VerticalAlign.BOTTOM;

                    // Near the top edge the info box is placed below the point instead of above
                    // it. Near the left or right end of the plot it is aligned toward the inside.
                    if (y <= mrkInfo.getOffset()) {
                        vAlign = TextDrawer.VerticalAlign.TOP;
                    }

                    if (x <= avRes.getLeftInset() + mrkInfo.getOffset()) {
                        hAlign = TextDrawer.HorizontalAlign.LEFT;
                    } else if (x >= avRes.getLeftInset() + range.getPixelWidth() - mrkInfo.getOffset()) {
                        hAlign = TextDrawer.HorizontalAlign.RIGHT;
                    }

                    mrkInfo.getMarker().setAlignment(hAlign, vAlign);
                    mrkInfo.getMarker().draw(c, x, y);

                    c.drawCircle(x, y, avRes.getMinSpacing(), avRes.getAxisPaint());
                    c.drawPoint(x, y, avRes.getAxisPaint());

                    final float ys = toY(range.getMinY());
                    // The dashed guides stop minSpacing short of the marker circle, which has the
                    // same radius.
                    avRes.drawDashedLine(c, x, y + avRes.getMinSpacing(), x, ys);
                    avRes.drawDashedLine(c, minX, y, x - avRes.getMinSpacing(), y);
                    avRes.drawDashedLine(c, x + avRes.getMinSpacing(), y, maxX, y);

                    drawValueLabel(c, mrkInfo.getX());
                }
            }
        }
        drawValueLabel(c, range.getMaxX());
    }

    public void setData(ElevationProfile dataSet, ElevationProfile.ProfileCallback pCb) {
        elevationDataSet = dataSet;
        this.dataPoints = dataSet.getPoints();
        // The callback is stored before setBounds, so updateScale may already call it from within
        // setBounds.
        dataListener = pCb;

        listenerNotified = false;
        // Arguments are passed as total distance (x range end), min and max altitude (y range).
        range.setBounds(dataSet.getTotalDistance(), dataSet.getMinAltitude(), dataSet.getMaxAltitude());
        dataReady = true;
    }

    private void loadDataSet(final ElevationProfile.ProfileCallback pCb) {
        // The return value of loadAsync is replaced by the profile delivered to the callback.
        elevationDataSet =
                new ElevationProfile().loadAsync(rawData, new ElevationProfile.ProfileCallback() {
                    @Override
                    public void onProfileReady(ElevationProfile elevationProfile) {
                        elevationDataSet = elevationProfile;
                        dataPoints = elevationProfile.getPoints();

                        range.setBounds(elevationProfile.getTotalDistance(), elevationProfile.getMinAltitude(), elevationProfile.getMaxAltitude());
                        dataReady = true;

                        setSthChanged(true);
                        invalidate();

                        // listenerNotified is set after the call, so later deliveries skip both this
                        // callback and the listener in updateScale until setData or setRawData
                        // clears it.
                        if (pCb != null && !listenerNotified) {
                            pCb.onProfileReady(elevationProfile);
                            listenerNotified = true;
                        }
                    }
                });
    }

    public void setRawData(ArrayList<? extends Locatable> data, ElevationProfile.ProfileCallback pcb) {
        rawData = data;
        dataListener = pcb;
        listenerNotified = false;

        loadDataSet(pcb);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is ignored so the range never gets a zero or negative pixel extent.
        if (w == 0 || h == 0) return;

        viewWidth = w;
        viewHeight = h;

        // The plot area excludes the left inset and small inset horizontally, and the axis width
        // and label baseline vertically.
        range.setViewSize((int) (viewWidth - avRes.getLeftInset() - avRes.getSmallInset()), (int) (viewHeight - avRes.getTotalWidth() - avRes.getLabelBaseline()));

        // Raw data is reloaded so the profile is rebuilt for the new size.
        if (rawData != null)
            loadDataSet(dataListener);
    }

    private void drawAxes(Canvas c) {
        final float xs = avRes.getLeftInset();
        final float xe = toX(range.getMaxX());
        final float y1 = toY(0);
        final float y2 = toY(range.getMinY());
        final float y3 = toY(range.getMaxAltitude());

        if (range.isZeroBased()) {
            avRes.drawDashedLine(c, xs, y1, xs, y2);
            avRes.drawDashedLine(c, xe, y1, xe, y2);
            c.drawLine(xs, y2, xs, y3, avRes.getAxisPaint());
            c.drawLine(xe, y2, xe, y3, avRes.getAxisPaint());
            avRes.drawDashedLine(c, xs, y2, xe, y2);
        } else {
            c.drawLine(xs, y2, xs, y3, avRes.getAxisPaint());
            c.drawLine(xe, y2, xe, y3, avRes.getAxisPaint());
        }

        // Float.MIN_VALUE is a positive value near zero. The first label is skipped only if its
        // pixel y lies within one text size of the top.
        lastAltLabelY = Float.MIN_VALUE;
        drawYLabel(c, range.getMaxAltitude());
        drawYLabel(c, range.getMinAltitude());

        avRes.drawDashedLine(c, xs, y3, xe, y3);

        if (range.isZeroBased()) {
            c.drawLine(xs, y1, xe, y1, avRes.getAxisPaint());
        } else {
            c.drawLine(xs, y2, xe, y2, avRes.getAxisPaint());
        }
    }

    /**
     * Draw a label for the Y axis
     */
    private void drawYLabel(Canvas c, double y) {
        if (!avRes.getShowYAxisLabels()) return;

        float ylbl = toY(y);

        // A label closer than one text height to the previous one is skipped to avoid overlap.
        if (Math.abs(ylbl - lastAltLabelY) < avRes.getLabelPaint().getTextSize()) return;

        String sLbl = UnitFormatter.INSTANCE.formatAltitude(y, distValue).getDisplayText(getContext());
        float xs = avRes.getLeftInset();

        c.drawLine(xs - avRes.getDashSpacing(), ylbl, xs, ylbl, avRes.getAxisPaint());
        // The label paint is shared with drawValueLabel, so each method sets its own alignment
        // before drawing.
        float yText = ylbl + (avRes.getLabelPaint().getTextSize() / 3); // add 1/3 of the font size to adjust the running line
        avRes.getLabelPaint().setTextAlign(Paint.Align.RIGHT);
        c.drawText(sLbl, xs - avRes.getDashSpacing() - avRes.getLabelMargin(), yText, avRes.getLabelPaint());

        lastAltLabelY = ylbl;
    }

    private void drawValueLabel(Canvas c, double x) {
        String sLbl = UnitFormatter.INSTANCE.formatDistanceWithPrecision(x, true, distValue).getDisplayText(getContext());
        float xl = toX(x);
        // Distance labels hang below the zero line in zero-based mode, and below the minY line
        // otherwise.
        final float y1 = toY(range.isZeroBased() ? 0 : range.getMinY());
        c.drawLine(xl, y1, xl, y1 + avRes.getDashSpacing(), avRes.getAxisPaint());

        float yl = y1 + avRes.getLabelPaint().getTextSize() + avRes.getDashSpacing() + avRes.getTickOffset();
        avRes.getLabelPaint().setTextAlign(Paint.Align.CENTER);

        avRes.getLabelPaint().getTextBounds(sLbl, 0, sLbl.length(), rValueLabel);

        rValueLabel.offsetTo((int) xl - rValueLabel.centerX(), (int) (y1 - rValueLabel.exactCenterY() + avRes.getDashSpacing() + avRes.getTickOffset()));

        // keep the label inside the view
        if (rValueLabel.left < 0) {
            int offs = -rValueLabel.left;
            xl += offs;
            rValueLabel.offset(offs, 0);
        } else if (rValueLabel.right > getWidth()) {
            int offs = rValueLabel.right - getWidth();
            xl -= offs;
            rValueLabel.offset(-offs, 0);
        }

        // Paint the value only when we do not have an already drawn overlapping value
        if (!lastValueLabelSet || !Rect.intersects(rLastValueLabel, rValueLabel)) {
            c.drawText(sLbl, xl, yl, avRes.getLabelPaint());
            rLastValueLabel.set(rValueLabel);
            lastValueLabelSet = true;
        }
    }

    /**
     * Gets the AxisStyle for this view.
     *
     * @return The AxisStyle object.
     */
    public AxisStyle getAvRes() {
        return avRes;
    }

    /**
     * Gets the value of the range variable "xyScale" for this view.
     *
     * @return the scale x/y: the elevation is stretched by the factor "xyScale" with respect to the distance axis.
     */
    public double getXyScale() {
        return range.getXyScale();
    }

    /**
     * Gets the scale x/y as a formatted String "x:y = 1:(xy_scale)".
     * @return the scale x/y as a String
     */
    public String getXyScaleString() {
        // For example, an xyScale of 3 gives "x:y = 1:3", and 2.5 gives "x:y = 1:2.5".
        return "x:y = 1:" + altFormat.format(getXyScale());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getActionMasked();
        return super.onTouchEvent(event);
    }

    /**
     * Sets the cursor marker at the given x value (distance).
     *
     * @param ctx The context.
     * @param xValue the x value
     */
    public void setCursor(Context ctx, double xValue) {
        // The cursor marker is created on the first call and stays in markers from then on.
        if (cursorMarker == null)
            synchronized (markers) {
                cursorMarker = new MarkerOverlay(ctx, 0f, 0f);
                markers.add(cursorMarker);
            }

        // The marker is updated only when the distance changes and valid data exists. Its altitude
        // is looked up from the profile.
        if (elevationDataSet != null && elevationDataSet.isValid() && xValue != lastCursorXValue) {
            double y = elevationDataSet.getAltitudeAt(xValue);
            cursorMarker.update((float) xValue, (float) y, UnitFormatter.INSTANCE.formatAltitude(y, distValue).getDisplayText(getContext()));
            lastCursorXValue = xValue;
        }
    }
}
