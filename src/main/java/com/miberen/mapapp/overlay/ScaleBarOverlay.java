/*
 * Draws a map scale bar: a horizontal line with end ticks and a centred label giving the ground
 * distance it covers. On each draw it checks zoom, centre latitude, scale factor and unit system
 * against cached values, and only when one has changed does it recompute distance per pixel,
 * choose a round step from stepValues that fits in maxBarWidth, and rebuild the bar length and
 * label. Style 1 anchors the bar at the right margin and any other style at the left.
 * setBottomMargin moves the bar vertically using the MapView remembered from the last recompute.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.TileProvider;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;

import de.miberen.tilemapview.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.text.DecimalFormat;

public final class ScaleBarOverlay extends Overlay {

    public static final Companion COMPANION = new Companion(null);
    /**
     * Degrees-to-radians factor, applied to the latitude before the cosine.
     */
    private final float degToRad;

    /**
     * Cached inputs of the last scale computation; drawOnMap recomputes whenever any of them
     * differs.
     */
    private int lastZoom;
    private double lastLatitude;
    private float lastScale;
    private int lastUnitSystem;

    /**
     * Bar length in display units (meters, feet or miles), a value taken from stepValues.
     */
    private int barMeters;
    /**
     * On-screen length of the bar, computed as barMeters divided by the distance per pixel.
     */
    private int barPixels;
    /**
     * Half of barPixels, so the centre-aligned label sits over the middle of the bar.
     */
    private int labelOffset;
    private String labelText;

    private final Paint paint;
    private final int maxBarWidth;
    /** horizontal margin of the bar */
    private final int barX;
    /**
     * Pixel y of the bar, which is the view height minus bottomMargin.
     */
    private int barY;
    private final int style;
    private final int tickLength;
    /**
     * Remembered from the last recompute so setBottomMargin can recompute barY without a draw.
     */
    private MapView mapView;

    /**
     * Candidate bar lengths in ascending order; niceStepMeters relies on this order to stop at the
     * first step that is too wide.
     */
    private final int[] stepValues = {1, 2, 5, 10, 20, 25, 30, 50,
            60, 75, 80, 100, 250, 500, 750, 1000, 2000, 2500, 5000, 7500,
            10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000,
            5000000, 10000000, 100000000};

    private final int defaultBottomMargin;
    private final Context context;
    private int bottomMargin;

    /**
     * Constructor.
     *
     * @param ctx The context needing this overlay.
     */
    public ScaleBarOverlay(Context ctx, int maxBarWidth, int barX, int bottomMargin, float strokeWidth, int style) {
        this.maxBarWidth = maxBarWidth;
        this.barX = barX;
        this.style = style;

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ctx.getResources().getDimension(R.dimen.dp10));

        // Starting values that no real latitude, which lies between -90 and 90, can be within 0.1
        // of, so the first draw recomputes the scale.
        lastZoom = -1;
        lastLatitude = -180;

        //use the application context
        context = ctx.getApplicationContext();
        this.bottomMargin = bottomMargin;
        this.defaultBottomMargin = this.bottomMargin;

        Resources res = ctx.getResources();
        float dp1 = res.getDimension(R.dimen.dp1);

        // Gives the bar and the label a white shadow offset by 1dp.
        paint.setShadowLayer(dp1, dp1, dp1, Color.WHITE);

        tickLength = res.getDimensionPixelSize(R.dimen.dp3);

        degToRad = (float) (Math.PI / 180);
    }

    /**
     * @param distance
     *            The ground distance (in display units) covered by one pixel.
     * @return The step value preceding the first one whose bar would be wider than maxBarWidth, or -1.
     */
    private int niceStepMeters(double distance) {
        // Scans from index 1 and returns the step before the first one that is too wide. With 3
        // units per pixel and maxBarWidth 200, step 500 gives 166.7px and step 750 gives 250px, so
        // the result is 500. If stepValues[1] is already too wide, the result is stepValues[0].
        int size = stepValues.length;
        for (int count = 1; count < size; count++) {
            if (stepValues[count] / distance > maxBarWidth) {
                return stepValues[count - 1];
            }
        }
        return -1;
    }


    private static final class ScaleValue {

        public static final ScaleValueCompanion Companion = new ScaleValueCompanion(null);

        private final double value;
        private final int unit;
        private final FormattedValue formatter;

        /**
         * @param meters the value
         * @param unit 0 -> meters, 1 -> feet, 2 -> miles (feet below 12 meters)
         */
        public ScaleValue(double meters, int unit) {
            // Each ScaleValue has its own FormattedValue, which format fills in and returns.
            formatter = new FormattedValue();
            switch (unit) {
                // One foot is 0.3048 meters.
                case 1: this.value = meters / 0.3048; this.unit = 1; break;
                case 2:
                    // In miles mode a distance per pixel below 12 m is shown in feet; for example
                    // 20 m per pixel becomes 20 / 1609.344, about 0.0124 miles per pixel.
                    if (meters >= 12) {
                        this.value = meters / 1609.344;
                        this.unit = 2;
                    } else {
                        this.value = meters / 0.3048;
                        this.unit = 1;
                    }
                    break;
                default: this.value = meters; this.unit = 0; break;
            }
        }

        public final double getValue() {
            return value;
        }

        /**
         * stepDistance is in the unit chosen by the constructor (feet or miles for units 1 and
         * 2), not necessarily meters.
         */
        public final String format(Context ctx, int stepDistance) {
            FormattedValue fv;
            switch (this.unit) {
                // Feet and miles use the shared "##0.##" format; meters go through UnitFormatter,
                // which builds its own text.
                case 1: fv = formatter.setUnitAndValue(FormattedValue.Unit.FOOT, ScaleBarOverlay.getDistanceFormat().format(stepDistance)); break;
                case 2: fv = formatter.setUnitAndValue(FormattedValue.Unit.MILE, ScaleBarOverlay.getDistanceFormat().format(stepDistance)); break;
                default: fv = UnitFormatter.INSTANCE.formatDistanceWithPrecision(stepDistance, true, formatter);
            }
            return fv.getDisplayText(ctx);
        }


        public static final class ScaleValueCompanion {

            private ScaleValueCompanion() {
            }

            public /* synthetic */ ScaleValueCompanion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }
        }
    }

    private final ScaleValue computeScaleValue(double latitude, int zoomLevel, float overZoomFactor, int tileSize, int style) {
        // The constant times the cosine of the latitude, divided by the world width in pixels,
        // gives what niceStepMeters treats as ground distance per pixel; the cosine makes that
        // distance shrink toward the poles.
        double m = 4.007501668557849E7d * Math.cos(this.degToRad * latitude);
        // The shift is done on a long because tileSize << zoomLevel would overflow an int; a
        // 256-pixel tile overflows from zoom 23 upward. For example, 256 shifted by 10 is 262144
        // pixels at zoom 10, before the factor is applied.
        double s = (((long) tileSize) << zoomLevel) * overZoomFactor;
        // Unit system 2 selects miles with feet for short distances; any other value selects
        // meters.
        if (style != 2) {
            return new ScaleValue(m / s, 0);
        }
        return new ScaleValue(m / s, 2);
    }

    /**
     * Draws a bar, vertical ticks and a label at left margin
     */
    private void drawLeftBar(Canvas canvas, int barY) {
        // Despite its name, barLength is the x of the right end: barX is the left margin and the
        // bar extends barPixels to its right.
        int barLength = barX + barPixels;
        canvas.drawLine(barX, barY, barLength, barY, paint);   // bar
        int y1 = barY - tickLength;
        int y2 = barY + tickLength;
        canvas.drawLine(barX, y1, barX, y2, paint);            // left tick
        canvas.drawLine(barLength, y1, barLength, y2, paint);  // right tick
        // The label baseline is at the top of the ticks, so the text sits just above the bar.
        canvas.drawText(labelText, barX + labelOffset, y1, this.paint);     // label
    }

    /**
     * Draws a bar, vertical ticks and a label at right margin
     */
    private void drawRightBar(Canvas canvas, int barY, int viewWidth) {
        // Mirrors the left bar so barX is the margin from the right edge. With viewWidth 1080,
        // barX 20 and barPixels 166, the bar runs from x 894 to 1060.
        int x1 = viewWidth - (barX + barPixels);
        int x2 = x1 + barPixels;
        canvas.drawLine(x1, barY, x2, barY, paint);            // bar
        int y1 = barY - tickLength;
        int y2 = barY + tickLength;
        canvas.drawLine(x1, y1, x1, y2, paint);  // left tick
        canvas.drawLine(x2, y1, x2, y2, paint); // right tick
        canvas.drawText(labelText, x1 + labelOffset, y1, this.paint);           // label
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix matrix) {

        int zoom = mapView.getZoomLevel();
        double latitude = mapView.getLatitude();
        // Includes the base scale, so a change to either scale factor also triggers recomputation.
        float overZoomFactor = mapView.getBaseScale() * mapView.getOverZoomFactor();
        int unitSystem = UnitFormatter.INSTANCE.getUnitSystem();

        // Latitude moves of up to 0.1 degrees reuse the cached bar, which avoids recomputing
        // during small pans.
        if (zoom != this.lastZoom || Math.abs(latitude - this.lastLatitude) > 0.1D || overZoomFactor != this.lastScale || unitSystem != lastUnitSystem) {
            TileProvider tileCache = mapView.getTileCache();
            ScaleValue scale = computeScaleValue(latitude, zoom, overZoomFactor, tileCache.getTileSize(), unitSystem);

            barMeters = niceStepMeters(scale.getValue());
            // Truncated to whole pixels, so with step 500 at 3 units per pixel the bar is 166px
            // long.
            barPixels = (int) (this.barMeters / scale.getValue());
            labelOffset = this.barPixels >> 1;
            labelText = scale.format(context, barMeters);

            this.lastZoom = zoom;
            this.lastLatitude = latitude;
            this.lastScale = overZoomFactor;
            this.lastUnitSystem = unitSystem;

            int viewHeight = mapView.getHeight();
            // barY follows the view height only when this block runs or when setBottomMargin is
            // called.
            this.barY = viewHeight - this.bottomMargin;

            this.mapView = mapView;
        }

        if (style == 1) {
            drawRightBar(c, barY, mapView.getWidth());
        } else {
            drawLeftBar(c, barY);
        }
    }

    public final int getDefaultBottomMargin() {
        return defaultBottomMargin;
    }

    /**
     * Returns true only when the margin actually changed; before the first draw there is no
     * MapView yet, so barY is set by the next recompute.
     */
    public final boolean setBottomMargin(int bottomMargin) {
        if (this.bottomMargin != bottomMargin) {
            this.bottomMargin = bottomMargin;
            if (mapView != null) {
                this.barY = mapView.getHeight() - bottomMargin;
            }
            return true;
        }
        return false;
    }


    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }


    public static final DecimalFormat getDistanceFormat() {
        return distanceFormat;
    }

    /**
     * Prints up to two decimal places and drops trailing zeros.
     */
    private static final DecimalFormat distanceFormat = new DecimalFormat("##0.##");
}
