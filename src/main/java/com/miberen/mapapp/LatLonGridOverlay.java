/*
 * Draws a latitude/longitude graticule over the map view. Below the unique-tile zoom it draws only
 * fixed reference lines; otherwise it measures how many degrees a fixed pixel margin covers at the
 * view centre, rounds that up to a 1-2-5 step, and draws meridians and parallels across the
 * visible bounds, each with a category that grows as the coordinate gets less round. It then adds
 * coarser-spaced coordinate labels and a small text block in the top-right corner. The span
 * helpers and drawOnMap share the scratch matrix, arrays, geo points and bounds2, so bounds2 must
 * be set before any span is measured.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.MathUtils;
import com.miberen.mapapp.util.TextDrawer;
import com.miberen.mapapp.util.TextLabel;
import de.miberen.tilemapview.R;

import java.text.DecimalFormat;

/**
 * Renders a latitude/longitude grid.
 */
public final class LatLonGridOverlay extends BaseGridRenderer {

    /**
     * Mantissas of the allowed step sizes: every step is 1, 2 or 5 times a power of ten.
     */
    private final double[] niceSteps = new double[]{1, 2, 5};

    /**
     * Minimum on-screen line spacing in pixels, taken from the dp24 dimension.
     */
    private final float margin;

    /**
     * View rectangle in pixels; its centre is the pivot for the span measurements.
     */
    private final Rect bounds2 = new Rect();

    /**
     * Scratch objects reused on every draw instead of being allocated per call.
     */
    private final Matrix matrix = new Matrix();
    private final float[] screenPoint = new float[2];
    private final float[] pixelPoint = new float[2];
    private final AGeoPoint geoPointA = new AGeoPoint();
    private final AGeoPoint geoPointB = new AGeoPoint();
    /**
     * Filled by clampToBounds and used only as the upper latitude of the longitude label anchors.
     */
    private final AGeoPoint geoPointC = new AGeoPoint();

    // scaled by 1E6 to match the integer coordinate values in categoryIndex
    private final int[] degreeScales = new int[]{10000000, 5000000, 2000000};

    /**
     * Both labels are sized with the base size at construction, which is why updateBaseSize
     * resizes them.
     */
    private final TextLabel lonLabel;
    private final TextLabel latLabel;

    public LatLonGridOverlay(Context ctx) {
        super(ctx);
        margin = ctx.getResources().getDimension(R.dimen.dp24);
        lonLabel = new TextLabel(ctx, getBaseSize(), getEastingLabelFgColor(), getEastingLabelBgColor(), TextDrawer.HorizontalAlign.CENTER, TextDrawer.VerticalAlign.BOTTOM);
        latLabel = new TextLabel(ctx, getBaseSize(), getNorthingLabelFgColor(), getNorthingLabelBgColor(), TextDrawer.HorizontalAlign.LEFT, TextDrawer.VerticalAlign.CENTER);
    }

    /**
     * Returns the smallest value of the form 1, 2 or 5 × 10^n strictly greater than step; a
     * mantissa below 5 keeps the current power, from 5 up the next power is used. Example: 0.37
     * has power −1, tries 0.1, 0.2, 0.5 and returns 0.5; 7 moves to power 1 and returns 10;
     * exactly 1 returns 2 because the test is strict.
     */
    private double niceStep(double step) {
        final int exp10 = MathUtils.floorLog10(step);
        final double fractional = step / Math.pow(10, exp10);
        final int nfactor = fractional >= 5 ? exp10 + 1 : exp10;

        for (double nstep : niceSteps) {
            final double delta = Math.pow(10, nfactor) * nstep;
            if (step / delta < 1) {
                return delta;
            }
        }
        // Unreached for a positive finite step: a mantissa below 5 is beaten by 5 × 10^exp10, one
        // from 5 up by 10^(exp10+1).
        assert false : "Assertion failed";
        return 1;
    }

    /**
     * Measures the latitude between two points minPixel pixels apart vertically through the view
     * centre, both rotated about the centre by the map rotation, and rounds the span up with
     * niceStep.
     */
    private double latSpanForHeight(MapView mapView, float minPixel) {
        final float halfHeight = minPixel / 2;
        float centerX = bounds2.centerX();
        float centerY = bounds2.centerY();
        matrix.reset();
        matrix.postRotate(mapView.getRotation(), centerX, centerY);
        screenPoint[0] = centerX;
        screenPoint[1] = centerY - halfHeight;
        matrix.mapPoints(screenPoint);
        mapView.pixelToGeo(screenPoint[0], screenPoint[1], geoPointA);
        pixelPoint[0] = centerX;
        pixelPoint[1] = centerY + halfHeight;
        matrix.mapPoints(pixelPoint);
        mapView.pixelToGeo(pixelPoint[0], pixelPoint[1], geoPointB);
        return niceStep(Math.abs(geoPointB.getLatitude() - geoPointA.getLatitude()));
    }

    /**
     * Ranks how round val is: 0 for a multiple of 10°, otherwise the position of the first of 10,
     * 5, 2 × 10^(order−1) degrees that divides it, for orders from lonStepLog down to latStepLog,
     * tested on integer micro-degrees. Example over orders 1..0: 15 fails 10 but 5 divides it,
     * giving 1; 3 fails 10, 5 and 2, then 1 divides it, giving 3. If nothing divides, the count of
     * all tries is returned.
     */
    private int categoryIndex(double val, int lonStepLog, int latStepLog) {
        if (isRoundDecade(val)) {
            return 0;
        }

        // Micro-degrees fit an int since 180° is 180 000 000; the cast truncates, so
        // scaledCategory rounds val first.
        int tval = (int) (val * 1E6);
        int cat = 0;

        // If lonStepLog is below latStepLog the loop never runs and 0 is returned.
        for (int order = lonStepLog; order >= latStepLog; --order) {
            final double multiple = Math.pow(10, order - 1);
            for (int scaleIdx = 0, s = degreeScales.length; scaleIdx < s; ++scaleIdx) {
                if (tval % (int) (degreeScales[scaleIdx] * multiple) == 0) {
                    return cat;
                }
                ++cat;
            }
        }

        return cat;
    }

    /**
     * isAreaVisible is called for its effect on the start and end points that drawLine and the
     * label then read; its result is unused.
     */
    private void drawMeridian(Canvas canvas, MapView mapView, double lon) {
        mapView.isAreaVisible(-85, lon, 85, lon, getStartPoint(), getEndPoint(), true);
        drawLine(canvas, getStartPoint(), getEndPoint(), 0);
        lonLabel.setMargin(getTickLength());
        lonLabel.setText(GeoUtils.formatCoord(lon));
        lonLabel.drawText(canvas, getStartPoint().x, getStartPoint().y, mapView.getRotation());
    }

    /**
     * Horizontal counterpart of latSpanForHeight: the longitude between two points minPixel pixels
     * apart across the centre, rounded up by niceStep.
     */
    private double lonSpanForWidth(MapView mapView, float minPixel) {
        final float halfWidth = minPixel / 2;
        float centerX = bounds2.centerX();
        float centerY = bounds2.centerY();
        matrix.reset();
        matrix.postRotate(mapView.getRotation(), centerX, centerY);
        screenPoint[0] = centerX - halfWidth;
        screenPoint[1] = centerY;
        matrix.mapPoints(screenPoint);
        mapView.pixelToGeo(screenPoint[0], screenPoint[1], geoPointA);
        pixelPoint[0] = centerX + halfWidth;
        pixelPoint[1] = centerY;
        matrix.mapPoints(pixelPoint);
        mapView.pixelToGeo(pixelPoint[0], pixelPoint[1], geoPointB);
        return niceStep(Math.abs(geoPointB.getLongitude() - geoPointA.getLongitude()));
    }

    /**
     * Rounding to |latStepLog| decimals removes the drift from repeatedly adding a step before the
     * divisibility tests. The raw category is then mapped onto 0..3, with maxCat being three tries
     * per order times the number of orders. Example: cat 1 over orders 1..0 gives maxCat 6, 1/6 ×
     * 3 = 0.5, rounded to 1; a raw category equal to maxCat maps to 3.
     */
    private int scaledCategory(double val, int lonStepLog, int latStepLog) {
        val = MathUtils.roundToDecimals(val, Math.abs(latStepLog));
        int cat = categoryIndex(val, lonStepLog, latStepLog);
        double maxCat = degreeScales.length * (Math.abs(lonStepLog - latStepLog) + 1);
        // Logs every grid line on every draw.
        AppLog.logAppMessage("val: " + val + " (" + ((int) (val * 1E6)) + "), cat: " + cat + " , d  : " + maxCat);
        return (int) Math.round((cat / maxCat) * 3);
    }

    private void drawParallel(Canvas canvas, MapView mapView, double lat) {
        // The parallel spans the full −180..180 longitude range.
        mapView.isAreaVisible(lat, -180, lat, 180, getStartPoint(), getEndPoint(), true);
        drawLine(canvas, getStartPoint(), getEndPoint(), 0);
        latLabel.setMargin(getMinorSpacing());
        latLabel.setText(GeoUtils.formatCoord(lat));
        latLabel.drawText(canvas, getStartPoint().x, getStartPoint().y, mapView.getRotation());
    }

    /**
     * True for 0 and any positive or negative whole multiple of 10 degrees.
     */
    private boolean isRoundDecade(double val) {
        return val % 10 == 0;
    }

    @Override
    public String getLabel(Context ctx) {
        return ctx.getString(R.string.overlay_grid_latlon);
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix m) {
        // At this zoom the spacing logic is skipped entirely.
        if (mapView.getZoomLevel() < mapView.getUniqueTileZoomLevel()) {
            drawParallel(c, mapView, -85);
            drawParallel(c, mapView, 0);
            drawParallel(c, mapView, 85);
            drawMeridian(c, mapView, -180);
            drawMeridian(c, mapView, 0);
            drawMeridian(c, mapView, 180);
            return;
        }

        mapView.zoomToBox(getBounds());
        // Must be set before lonSpanForWidth and latSpanForHeight read its centre.
        bounds2.set(0, 0, mapView.getWidth(), mapView.getHeight());

        mapView.clampToBounds(geoPointC);

        // Visible bounds clamped to ±85° latitude and ±180° longitude.
        final double maxLat = Math.min(getBounds().getLatNorth(), 85);
        final double minLat = Math.max(getBounds().getLatSouth(), -85);
        final double minLon = Math.max(getBounds().getLonWest(), -180);
        final double maxLon = Math.min(getBounds().getLonEast(), 180);

        // The nice step just above the degrees covered by margin pixels, so neighbouring lines sit
        // at least about margin pixels apart at the view centre.
        final double lonStep = lonSpanForWidth(mapView, margin);
        final double latStep = latSpanForHeight(mapView, margin);

        double x0 = Math.max(MathUtils.floorToMultiple(minLon, lonStep), -180); // cross left edge
        double x2 = Math.min(MathUtils.ceilToMultiple(maxLon, lonStep), 180);  // cross right edge
        double y0 = Math.max(MathUtils.floorToMultiple(minLat, latStep), -85);  // cross bottom edge
        double y2 = Math.min(MathUtils.ceilToMultiple(maxLat, latStep), 85);   // cross top edge

        // Orders of magnitude of the largest line coordinate and of the step bound each category
        // search. Example: lines from −20° to 30° at a 5° step give orders 1 and 0, so 10°, 5°,
        // 2°, 1°, 0.5° and 0.2° are tried.
        final double lamax = Math.max(x0, x2);
        final double lomax = Math.max(y0, y2);
        final int lonStepLog = MathUtils.floorLog10(lamax);
        final int latStepLog = MathUtils.floorLog10(lomax);
        final int lonStepLog0 = MathUtils.floorLog10(lonStep);
        final int latStepLog0 = MathUtils.floorLog10(latStep);
        // lines of constant longitude
        final double minY = Math.min(getBounds().getLatNorth(), getBounds().getLatSouth());
        // Meridians span the unclamped latitude range of the bounds, ordered by min/max so the
        // segment does not depend on which bound is larger.
        final double maxY = Math.max(getBounds().getLatNorth(), getBounds().getLatSouth());

        // lon accumulates the step in floating point, hence the rounding inside scaledCategory.
        for (double lon = x0; lon <= x2; lon += lonStep) {
            final int cat = scaledCategory(lon, lonStepLog, lonStepLog0);
            mapView.isAreaVisible(minY, lon, maxY, lon, getStartPoint(), getEndPoint(), true);
            drawLine(c, getStartPoint(), getEndPoint(), cat);
        }

        // lines of constant latitude
        final double minX = Math.min(getBounds().getLonWest(), getBounds().getLonEast());
        // Parallels likewise span the unclamped longitude range in min/max order.
        final double maxX = Math.max(getBounds().getLonWest(), getBounds().getLonEast());

        for (double lat = y0; lat <= y2; lat += latStep) {
            final int cat = scaledCategory(lat, latStepLog, latStepLog0);
            // Logs each parallel's category on every draw.
            AppLog.logAppMessage("easting step cat: " + cat);
            mapView.isAreaVisible(lat, minX, lat, maxX, getStartPoint(), getEndPoint(), true);
            drawLine(c, getStartPoint(), getEndPoint(), cat);
        }

        final float angle = mapView.getRotation();
        // |sin 2θ| is 0 at 0°, 90° and 180° rotation and 1 at 45°, so longitude labels get up to
        // three base sizes of extra margin when the map is turned diagonally. Example: 30° gives
        // sin 60° ≈ 0.87, so dim ≈ tick length + 2.6 base sizes.
        final float labelAngle = (float) Math.abs(Math.sin(Math.toRadians(2 * angle)));
        final float dim = getTickLength() + 3 * getBaseSize() * labelAngle;

        // Labels use the major spacing rather than margin, so they sit on a coarser step than the
        // lines.
        final double labelLonStep = lonSpanForWidth(mapView, getMajorSpacing());
        final double labelLatStep = latSpanForHeight(mapView, getMajorSpacing());

        // Runs from the first label step inside the west edge to one step past the last one inside
        // the east edge.
        double lx0 = MathUtils.ceilToMultiple(minLon, labelLonStep);
        double lx2 = MathUtils.floorToMultiple(maxLon, labelLonStep) + labelLonStep;
        for (double lon = lx0; lon <= lx2; lon += labelLonStep) {
            // Each longitude label is anchored at the start of its meridian segment from −85° up
            // to geoPointC's latitude.
            mapView.isAreaVisible(-85, lon, geoPointC.getLatitude(), lon, getStartPoint(), getEndPoint(), true);
            lonLabel.setMargin(dim);
            lonLabel.setText(GeoUtils.formatCoord(lon));
            lonLabel.drawText(c, getStartPoint().x, getStartPoint().y, angle);
        }

        // y0 and y2 are reused for the label range; the line loops no longer need them.
        y0 = MathUtils.ceilToMultiple(minLat, labelLatStep);
        y2 = MathUtils.floorToMultiple(maxLat, labelLatStep) + labelLatStep;
        for (double lat = y0; lat <= y2; lat += labelLatStep) {
            // Latitude labels anchor at the start of a short segment that begins at x0, the
            // westernmost grid line.
            mapView.isAreaVisible(lat, x0, lat, x0 + labelLonStep, getStartPoint(), getEndPoint(), true);
            latLabel.setMargin(getMinorSpacing());
            latLabel.setText(GeoUtils.formatCoord(lat));
            latLabel.drawText(c, getStartPoint().x, getStartPoint().y, angle);
        }

        // Corner block 16 pixels in from the top right: the latitude range, a "Min Dist" caption,
        // and an L-shaped mark whose arms are margin pixels long.
        final DecimalFormat frmt = new DecimalFormat("###.##");
        final float rx = mapView.getWidth() - 16;
        float ry = 16 + getLabelPaint().getTextSize();
        final String distStr = "Lat: " + frmt.format(maxLat) + " - " + frmt.format(minLat);
        c.drawText(distStr, rx, ry, getLabelPaint());

        ry += (float) (1.5 * getLabelPaint().getTextSize());
        c.drawText("Min Dist: ", rx, ry, getLabelPaint());

        ry += (float) (1.5 * getLabelPaint().getTextSize());
        c.drawLine(rx - margin, ry, rx, ry, getLabelPaint());
        final float ry2 = ry + margin;
        c.drawLine(rx, ry, rx, ry2, getLabelPaint());
    }

    @Override
    public void updateBaseSize(float newBaseSize) {
        // The labels were sized at construction, so they must be resized here as well.
        super.updateBaseSize(newBaseSize);
        lonLabel.setTextSize(newBaseSize);
        latLabel.setTextSize(newBaseSize);
    }
}
