/*
 * Draws a UTM grid over a MapView. It draws zone and band boundary lines at every zoom, and
 * zone/band labels at zoom levels 4 and 5. From zoom 6 it also draws grid-point markers, easting
 * and northing labels, a zone/band tag and diagnostic text. drawOnMap drives each frame: it reads
 * the view bounds, converts the corners of the visible grid area to UTM, picks step sizes from
 * on-screen sample distances, then places markers and labels. Scratch points, coordinates, boxes
 * and the pooled GridCell caches are shared fields overwritten on each call, so their contents
 * depend on call order within a frame.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.GridCoord;
import com.miberen.mapapp.util.LineGeometry;
import com.miberen.mapapp.util.MathUtils;
import com.miberen.mapapp.util.MultiLineTextLabel;
import com.miberen.mapapp.util.ObjectPool;
import com.miberen.mapapp.util.TextDrawer;
import com.miberen.mapapp.util.TextLabel;
import com.miberen.mapapp.util.UtmConverter;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Display a UTM grid overlay.
 */
public final class UtmGridOverlay extends BaseGridRenderer {

    /**
     * Pattern "0" prints no fraction digits, so label values appear as whole numbers.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0");

    /**
     * Shared converter for every lat/lon, UTM and band-bounds conversion in this class.
     */
    private final UtmConverter coordConverter = new UtmConverter();

    /**
     * Scratch pair: utmToLatLon writes latitude at [0] and longitude at [1], and getBandBounds
     * writes the south latitude at [0] and the north latitude at [1].
     */
    private final double[] latLonBuf = new double[2];
    private final int[] screenBuf = new int[2];

    /**
     * clipRect holds the pixel box of one zone/band cell, whose centre is where that cell's label
     * goes.
     */
    private final RectF clipRect = new RectF();
    private final Rect viewRect = new Rect();
    /**
     * Pixel area that grid points must fall inside before they are drawn; it is set to the full
     * view each frame.
     */
    private final RectF gridRect = new RectF();

    private final float markerInset;
    private final float edgeMarginX;
    private final float edgeMarginY;
    /**
     * Four marker radii indexed by the marker category from scaledStep; index 0 is also used as
     * the cross size.
     */
    private final float[] markerRadii;

    private final PointF tmpPoint = new PointF();
    private final AGeoPoint tmpGeoPoint = new AGeoPoint();

    /**
     * Scratch matrix and point arrays shared by measureLonSpan and measureLatSpan; each call
     * overwrites them.
     */
    private final Matrix rotationMatrix = new Matrix();
    private final float[] rotatedPts = new float[2];
    private final float[] mapPts = new float[2];

    private final TextLabel zoneLabelPaint;

    private final TextLabel zoneLetterPaint;

    /**
     * Northern and southern latitude limits of the band table; they bound the default vertical
     * zone lines and the ends of the special segments.
     */
    private final double maxBound = UtmConverter.BAND_LIMITS[UtmConverter.BAND_LIMITS.length - 1];
    private final double minBound = UtmConverter.BAND_LIMITS[0];
    /**
     * reuseCoord0 and reuseCoord1 are scratch UTM coordinates; utmCoord keeps the UTM coordinate
     * of the grid centre for the current frame.
     */
    private final GridCoord reuseCoord0 = new GridCoord();
    private final GridCoord reuseCoord1 = new GridCoord();
    private final GridCoord utmCoord = new GridCoord();
    /**
     * viewBBox is the visible map area, gridBBox the grid box around the centre, and tmpBBox their
     * clipped overlap used for point filtering.
     */
    private final BBox viewBBox = new BBox();
    private final BBox gridBBox = new BBox();
    private final BBox tmpBBox = new BBox();
    private final TextLabel eastingLabelPaint;
    private final TextLabel northingLabelPaint;
    private final MultiLineTextLabel infoBox;
    private final Paint backgroundPaint;
    /**
     * Screen distance, in pixels, between the two samples used to choose the marker step sizes.
     */
    private final float labelOffset;
    private final LineGeometry pointRenderer = new LineGeometry();
    /**
     * Multipliers for gridStep; every step it returns is 1, 2 or 5 times a power of ten.
     */
    private final double[] zoomSteps = new double[]{1.0, 2.0, 5.0};

    /**
     * Measures how many easting metres a horizontal screen distance of labelOffset covers at the
     * grid centre, then rounds that up to a 1-2-5 step with gridStep. The two sample points lie
     * left and right of the centre and are rotated about it by the map rotation before
     * pixel-to-geo conversion. Each sample starts as a copy of utmCoord, so utmCoord must already
     * hold the centre coordinate.
     */
    private double measureLonSpan(MapView mapView, float labelOffset) {
        float halfMinor = labelOffset / 2f;
        float cx = gridRect.centerX();
        float cy = gridRect.centerY();

        rotationMatrix.reset();
        rotationMatrix.postRotate(mapView.getRotation(), cx, cy);

        rotatedPts[0] = cx - halfMinor;
        rotatedPts[1] = cy;
        rotationMatrix.mapPoints(rotatedPts);
        mapView.pixelToGeo(rotatedPts[0], rotatedPts[1], tmpGeoPoint);
        reuseCoord0.copyFrom(utmCoord);
        coordConverter.pointToUtmCoord(tmpGeoPoint, reuseCoord0, true);

        mapPts[0] = cx + halfMinor;
        mapPts[1] = cy;
        rotationMatrix.mapPoints(mapPts);
        mapView.pixelToGeo(mapPts[0], mapPts[1], tmpGeoPoint);
        reuseCoord1.copyFrom(utmCoord);
        coordConverter.pointToUtmCoord(tmpGeoPoint, reuseCoord1, true);

        // abs keeps the span positive whichever sample has the larger easting.
        double easting = Math.abs(reuseCoord0.easting - reuseCoord1.easting);
        return gridStep(easting);
    }

    /**
     * Returns the smallest of 1, 2 or 5 times 10^digitCount for which rawValue / step < 1. If
     * digitCount ends as 2 with rawValue 340, steps 100 and 200 fail and 500 is returned. With
     * 600, the ratio 6 is at least 5, so digitCount rises to 3 and 1000 is returned.
     */
    private double gridStep(double rawValue) {
        // Negative exponents are clamped to 0, so the smallest step this can return is 1.
        int digitCount = Math.max(0, MathUtils.floorLog10(rawValue));
        if (digitCount == 0 && rawValue >= 5 || rawValue / Math.pow(10, digitCount) >= 5) {
            digitCount++;
        }

        for (double m : zoomSteps) {
            double gp = Math.pow(10, digitCount) * m;
            if (rawValue / gp < 1) {
                return gp;
            }
        }

        // Reached only when none of the three multipliers exceeds rawValue. The assert fires only
        // when assertions are enabled; otherwise the method returns 1.0.
        assert false : "Assertion failed";
        return 1.0;
    }

    /**
     * Difference of the two decimal exponents, times 3 because stepIndex makes three tests (10, 5,
     * 2) per power of ten. scaledStep uses it as the largest expected index.
     */
    private int zoneDelta(double valueA, double valueB) {
        int digitsA = MathUtils.floorLog10(valueA) * 3;
        int digitsB = MathUtils.floorLog10(valueB) * 3;
        return digitsA - digitsB;
    }

    /**
     * Counts how many divisors fail before one divides numberInStep evenly. It tests 10^i,
     * 5·10^(i-1) and 2·10^(i-1) for i from stepPow down to 1. With stepPow 3 and 4000, 10000 and
     * 5000 fail and 2000 divides, so the result is 2. Smaller results mean coarser grid lines. It
     * returns -1 when nothing divides or when stepPow is 0 or less.
     */
    private int stepIndex(double numberInStep, int stepPow) {
        final double[] ratios = {1.0 * 10.0, 1.0 * 5.0, 1.0 * 2.0};

        int retVal = 0;
        for (int i = stepPow; i > 0; i--) {
            for (double r : ratios) {
                double comparator = Math.pow(10.0, i - 1) * r;
                if (numberInStep % comparator == 0) {
                    return retVal;
                } else {
                    retVal++;
                }
            }
        }
        return -1;
    }

    /**
     * Maps a stepIndex onto the marker categories. Index 2 with maxStepPow 6 gives round(2/6·3) =
     * 1. When the index lies between 0 and maxStepPow, the result lies between 0 and 3, matching
     * the four entries of markerRadii.
     */
    private int scaledStep(double stepValue, int stepPow, int maxStepPow) {
        return Math.round((float) stepIndex(stepValue, stepPow) / maxStepPow * 3);
    }

    /**
     * Category 0 uses the cat0 colours and every other category uses the cat1 colours; only the
     * radius varies with the index.
     */
    private void drawMarker(Canvas canvas, PointF pf, int mlIdx) {
        int fg;
        int bg;
        float radius;
        switch (mlIdx) {
            case 0:
                radius = markerRadii[mlIdx];
                fg = getCat0FgColor();
                bg = getCat0BgColor();
                break;
            case 1:
                radius = markerRadii[mlIdx];
                fg = getCat1FgColor();
                bg = getCat1BgColor();
                break;
            default:
                radius = markerRadii[mlIdx];
                fg = getCat1FgColor();
                bg = getCat1BgColor();
                break;
        }
        // One Paint is reused for both discs, so each colour must be set just before its draw. The
        // foreground disc, at 66% radius, is drawn second so it lies on top.
        backgroundPaint.setColor(bg);
        canvas.drawCircle(pf.x, pf.y, radius, backgroundPaint);

        backgroundPaint.setColor(fg);
        canvas.drawCircle(pf.x, pf.y, radius * 0.66f, backgroundPaint);
    }

    /**
     * True for values on a 100 km line (multiples of 100000 metres), used to choose the cross
     * marker.
     */
    private boolean isMajorLine(double pointVal) {
        return pointVal % 100000 == 0;
    }

    /**
     * UTM zones are 6° wide from 180° W: zone 1 gives -180, zone 31 gives 0, and zone 61 gives
     * 180, which is the east edge of zone 60.
     */
    private double zoneLongitude(int zoneIdx) {
        return (zoneIdx - 1) * 6 - 180.0;
    }

    /**
     * Labels every zone/band cell that overlaps the view with text such as "32V", centred in the
     * cell's pixel box. Cell edges follow the UTM exceptions in bands V and X around Norway and
     * Svalbard.
     */
    private void drawZoneLabels(Canvas canvas, MapView mapView, double northBound, double southBound,
                                double minLng, double maxLng) {
        // Draw zone / band labels
        for (int zoneNumber = 1; zoneNumber <= 60; zoneNumber++) {
            double leftLng = zoneLongitude(zoneNumber);
            double rightLng = zoneLongitude(zoneNumber + 1);
            // Skips zones lying wholly west or east of the visible longitudes.
            if (rightLng <= minLng || leftLng >= maxLng) continue;

            // The band skip below uses the band's full latitude range, so partly visible bands are
            // still labelled.
            for (String letter : UtmConverter.BAND_LETTERS) {
                coordConverter.getBandBounds(letter, latLonBuf);

                // North lat is at latLonBuf[1]
                double northLat = latLonBuf[1];

                // South lat is at latLonBuf[0]
                double southLat = latLonBuf[0];

                double boundRight;
                double paintBoundLeft;
                if (southLat > northBound || northLat < southBound) {
                    continue;
                } else if ("V".equals(letter)) {
                    if (zoneNumber == 31) {
                        // Band V, zone 31: right boundary moved 3 degrees west
                        boundRight = rightLng - 3;
                        paintBoundLeft = leftLng;
                    } else if (zoneNumber == 32) {
                        // Band V, zone 32: left boundary moved 3 degrees west
                        boundRight = rightLng;
                        paintBoundLeft = leftLng - 3;
                    } else {
                        boundRight = rightLng;
                        paintBoundLeft = leftLng;
                    }
                } else if ("X".equals(letter)) {
                    // The break leaves the band loop for this zone, so no letters after X are
                    // labelled in these zones.
                    if (zoneNumber == 32 || zoneNumber == 34 || zoneNumber == 36) {
                        // Don't draw X band for UTM zones 32, 34 and 36
                        break;
                    }
                    if (zoneNumber == 33 || zoneNumber == 35 || zoneNumber == 37) {
                        // Band X: left boundary moved 3 degrees west
                        paintBoundLeft = leftLng - 3;
                    } else {
                        paintBoundLeft = leftLng;
                    }
                    if (zoneNumber == 31 || zoneNumber == 33 || zoneNumber == 35) {
                        // Band X: right boundary moved 3 degrees east
                        boundRight = rightLng + 3;
                    } else {
                        boundRight = rightLng;
                    }
                } else {
                    boundRight = rightLng;
                    paintBoundLeft = leftLng;
                }

                // Pixel positions of the north-west and south-east cell corners; the label sits at
                // the centre of the rectangle they span.
                mapView.toPixel(northLat, paintBoundLeft, getStartPoint(), true);
                mapView.toPixel(southLat, boundRight, tmpPoint, true);
                clipRect.set(getStartPoint().x, getStartPoint().y, tmpPoint.x, tmpPoint.y);

                // Draw the text centered between the two boundaries
                this.zoneLabelPaint.setText((new StringBuilder(Integer.toString(zoneNumber)).append(letter).toString()));
                this.zoneLabelPaint.drawText(canvas, clipRect.centerX(), clipRect.centerY());
            }
        }
    }

    /**
     * Vertical twin of measureLonSpan: it samples above and below the grid centre, rotated by the
     * map rotation, and rounds the northing difference up to a 1-2-5 step. It also leaves
     * reuseCoord0 holding the upper sample, which drawOnMap later reads for the zone/band tag.
     */
    private double measureLatSpan(MapView mapView, float labelHeightPx) {
        // Points above and below the center of the visible grid
        float halfMinor = labelHeightPx / 2f;
        float cx = gridRect.centerX();
        float cy = gridRect.centerY();

        rotationMatrix.reset();
        rotationMatrix.postRotate(mapView.getRotation(), cx, cy);

        // Up → larger northing
        rotatedPts[0] = cx;
        rotatedPts[1] = cy - halfMinor;

        // Rotating about the centre keeps the offset along the screen's vertical axis when the map
        // is rotated.
        rotationMatrix.mapPoints(rotatedPts);

        mapView.pixelToGeo(rotatedPts[0], rotatedPts[1], tmpGeoPoint);
        reuseCoord0.copyFrom(utmCoord);
        coordConverter.pointToUtmCoord(tmpGeoPoint, reuseCoord0, true);

        // Down → smaller northing
        mapPts[0] = cx;
        mapPts[1] = cy + halfMinor;

        rotationMatrix.mapPoints(mapPts);

        mapView.pixelToGeo(mapPts[0], mapPts[1], tmpGeoPoint);
        reuseCoord1.copyFrom(utmCoord);
        coordConverter.pointToUtmCoord(tmpGeoPoint, reuseCoord1, true);

        double northing = Math.abs(reuseCoord0.northing - reuseCoord1.northing);
        return gridStep(northing);
    }

    /**
     * Draws zone boundary meridians, then band boundary parallels. isAreaVisible fills the start
     * and end points, and drawLine then draws between them. Zones 31–37 are drawn as several
     * segments to follow the band V and band X exceptions.
     */
    private void drawGridLines(Canvas canvas, MapView mapView, double localNorthBound, double localSouthBound,
                               double minLng, double maxLng) {
        double spanBegin;
        double spanEnd;
        PointF beginPt;
        PointF endPt;

        // First draw the vertical longitude lines
        for (int i = 1; i <= 60; i++) {
            double lineX = zoneLongitude(i);
            // Only meridians strictly inside the visible longitudes are drawn.
            if (lineX <= minLng || lineX >= maxLng) continue;
            switch (i) {
                // Meridians of zones 1, 30 and 60 are limited to 85° N to 85° S instead of the
                // band limits used by the default case.
                case 60:
                    spanBegin = 85.0;
                    spanEnd = -85.0;
                    beginPt = getStartPoint();
                    endPt = getEndPoint();
                    mapView.isAreaVisible(spanBegin, lineX, spanEnd, lineX, beginPt, endPt,  /*truncateToVisible=*/true);
                    break;
                case 1:
                case 30:
                    spanBegin = 85.0;
                    spanEnd = -85.0;
                    beginPt = getStartPoint();
                    endPt = getEndPoint();
                    mapView.isAreaVisible(spanBegin, lineX, spanEnd, lineX, beginPt, endPt,  /*truncateToVisible=*/true);
                    break;
                // Zone 32 meridian: one segment from the south edge of band X to the north edge of
                // band V. Another runs from V's south edge down to minBound. A third is shifted 3°
                // west across band V. The last one, shifted 3° east across band X, is drawn by the
                // shared drawLine after the switch.
                case 32:
                    coordConverter.getBandBounds("X", latLonBuf);
                    double x = latLonBuf[1];
                    double y = latLonBuf[0];

                    coordConverter.getBandBounds("V", latLonBuf);
                    double width = latLonBuf[1];
                    double left = latLonBuf[0];

                    mapView.isAreaVisible(y, lineX, width, lineX, getStartPoint(), getEndPoint(), false);
                    drawLine(canvas, getStartPoint(), getEndPoint(), /*style*/ 0);

                    mapView.isAreaVisible(left, lineX, minBound, lineX, getStartPoint(), getEndPoint(), false);
                    drawLine(canvas, getStartPoint(), getEndPoint(), /*style*/ 0);

                    mapView.isAreaVisible(width, lineX - 3, left, lineX - 3, getStartPoint(), getEndPoint(), false);
                    drawLine(canvas, getStartPoint(), getEndPoint(), /*style*/ 0);

                    mapView.isAreaVisible(x, lineX + 3, y, lineX + 3, getStartPoint(), getEndPoint(), false);
                    break;

                // Zones 34 and 36: the meridian runs from the south edge of band X down to
                // minBound, and the 3°-east X segment is drawn after the switch.
                case 34:
                case 36:
                    coordConverter.getBandBounds("X", latLonBuf);
                    x = latLonBuf[1];
                    y = latLonBuf[0];

                    mapView.isAreaVisible(y, lineX, minBound, lineX, getStartPoint(), getEndPoint(), false);
                    drawLine(canvas, getStartPoint(), getEndPoint(),  0);

                    mapView.isAreaVisible(x, lineX + 3, y, lineX + 3, getStartPoint(), getEndPoint(), false);
                    break;
                // Zones 33, 35 and 37 get only the part below band X. The continue skips the
                // shared drawLine, so no segment is drawn inside X on this meridian.
                case 33:
                case 35:
                case 37:
                    coordConverter.getBandBounds("X", latLonBuf);
                    y = latLonBuf[0];

                    mapView.isAreaVisible(y, lineX, minBound, lineX, getStartPoint(), getEndPoint(), false);
                    drawLine(canvas, getStartPoint(), getEndPoint(),  0);
                    continue;
                default:
                    // All other zones span the full band range.
                    spanBegin = maxBound;
                    spanEnd = minBound;
                    beginPt = getStartPoint();
                    endPt = getEndPoint();
                    mapView.isAreaVisible(spanBegin, lineX, spanEnd, lineX, beginPt, endPt,  /*truncateToVisible=*/true);
                    break;
            }

            drawLine(canvas, getStartPoint(), getEndPoint(), /*style*/0);
        }

        // then draw the horizontal latitude lines.
        double atLeastWest = Math.min(minLng, maxLng);
        double atLeastEast = Math.max(minLng, maxLng);
        for (String band : UtmConverter.BAND_LETTERS) {
            coordConverter.getBandBounds(band, latLonBuf);
            double latCur = latLonBuf[0];
            // Only each band's south edge is drawn, and only when strictly inside the view; the
            // north edge of the last band is handled below.
            if (latCur > localSouthBound && latCur < localNorthBound) {
                mapView.isAreaVisible(latCur, atLeastWest, latCur, atLeastEast, getStartPoint(), getEndPoint(), true);
                drawLine(canvas, getStartPoint(), getEndPoint(), /*style*/0);
            }
        }

        // Also draw the northernmost boundary specially
        int northBandIdx = UtmConverter.BAND_LETTERS.length - 1;
        coordConverter.getBandBounds(UtmConverter.BAND_LETTERS[northBandIdx], latLonBuf);
        double northMost = latLonBuf[1];
        if (northMost > localSouthBound && northMost < localNorthBound) {
            mapView.isAreaVisible(northMost, atLeastWest, northMost, atLeastEast, getStartPoint(), getEndPoint(), true);
            drawLine(canvas, getStartPoint(), getEndPoint(), /*style*/0);
        }
    }


    /**
     * Pool factory; each object it creates is an empty GridCell.
     */
    private static final class ScreenFactory<T> implements ObjectPool.Factory {

        @Override
        public GridCell create() {
            return new GridCell();
        }
    }

     /**
      * Pooled record of one grid point: its UTM coordinate, lat/lon and pixel position. set copies
      * into objects the cell already owns, so a recycled cell keeps no link to its arguments.
      */
     final static class GridCell {

        private GridCoord utmCoord = new GridCoord();

        private AGeoPoint latLon = new AGeoPoint();

        private PointF pixel = new PointF();

        public final void set(GridCoord utmCoord,
                 double[] latLon,
                 PointF pf
        ) {
            this.utmCoord.copyFrom(utmCoord);
            this.latLon.setLatLon(latLon[0], latLon[1]);
            this.pixel.set(pf);
        }

        public GridCell() {
            super();
        }

    public final GridCoord getUtmCoord() {
        return this.utmCoord;
    }

    public final AGeoPoint getLatLon() {
        return this.latLon;
    }
    }

    /**
     * Cells come from this pool and are recycled by reset() each frame. The caches below therefore
     * must be cleared at the same time, or they would point at reused cells.
     */
    private final ObjectPool<GridCell> screenPool = new ObjectPool<>(new ScreenFactory());

    /**
     * Map a northing or easting value to the first visible grid point of that row or column in
     * loop order. The easting labels read the southernmost row reached, and the northing labels
     * read the westernmost column.
     */
    private final HashMap<Double, GridCell> northingCache = new HashMap<>();
    private final HashMap<Double, GridCell> eastingCache = new HashMap<>();
    /**
     * Memoises scaledStep per easting for the current frame, since each column's value repeats on
     * every row.
     */
    private final HashMap<Double, Integer> zoneCache = new HashMap<>();

    /**
     * Keeps the three grid text labels at the renderer's base text size.
     */
    @Override
    public void updateBaseSize(float baseSize) {
        super.updateBaseSize(baseSize);

        this.zoneLabelPaint.setTextSize(baseSize);
        this.eastingLabelPaint.setTextSize(baseSize);
        this.northingLabelPaint.setTextSize(baseSize);
    }

    /**
     * Per-frame entry point: lines and zone labels first, then, from zoom 6, markers, labels, the
     * zone tag and diagnostics inside a try block.
     */
    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix matrix) {
        // tmpGeoPoint, filled here, is read as the grid centre. It is not touched again until the
        // UTM conversion of the centre below, so it still holds the centre there.
        mapView.clampToBounds(tmpGeoPoint);
        double gridCenterLng = tmpGeoPoint.getLongitude();
        double gridCenterLat = tmpGeoPoint.getLatitude();

        // Bounds of the map view on the map
        mapView.zoomToBox(viewBBox);
        double northBound = viewBBox.getNorth();
        double southBound = viewBBox.getSouth();
        double minLng = viewBBox.getWest();
        double maxLng = viewBBox.getEast();

        int overlayZoomLevel = mapView.getZoomLevel();
        // Boundary lines are drawn at every zoom level, before any zoom check.
        drawGridLines(c, mapView, northBound, southBound, minLng, maxLng);

        // Zone labels over the whole visible area are only drawn on zoom levels 4 and 5
        if (overlayZoomLevel >= 4 && overlayZoomLevel <= 5) {
            drawZoneLabels(c, mapView, northBound, southBound, minLng, maxLng);
        }

        // Next we deal with the drawing of the numeric coordinate map references
        coordConverter.latLonToBBox(gridCenterLng, gridCenterLat, gridBBox);

        // Only draw UTM on higher zoom levels
        if (overlayZoomLevel < 6) {
            return;
        }
        
        // Per-frame reset of the caches and pool; skipping it would mix cells from earlier frames
        // into this frame's labels.
        northingCache.clear();
        eastingCache.clear();
        screenPool.reset();
        zoneCache.clear();

        float rotation = mapView.getRotation();
        
        // The view rectangle in screen pixels.
        viewRect.set(0, 0, mapView.getWidth(), mapView.getHeight());
        // Grid points are accepted anywhere within the full view in pixels.
        gridRect.set(viewRect);
        
        try {
            // UTM coordinate of the map center
            coordConverter.pointToUtm(tmpGeoPoint, reuseCoord0);
            // Saved as the seed for the span measurements, which copy utmCoord before each
            // conversion.
            utmCoord.copyFrom(reuseCoord0);

            // Restricts the view box to the grid box when they overlap, so later corner
            // conversions and point tests use the common area.
            tmpBBox.copyFrom(viewBBox);
            tmpBBox.clipIfOverlaps(gridBBox);

            // upper left / north west
            coordConverter.pointToUtmCoord(tmpBBox.toNorthWest(tmpGeoPoint), reuseCoord0, true);
            // All four corners are converted and min/max taken because the projected edges are not
            // aligned with UTM axes, so any corner can hold an extreme.
            double minNorthing = reuseCoord0.northing;
            double maxNorthing = reuseCoord0.northing;
            double minEasting = reuseCoord0.easting;
            double maxEasting = reuseCoord0.easting;

            // upper right / north east
            coordConverter.pointToUtmCoord(tmpBBox.toNorthEast(tmpGeoPoint), reuseCoord0, true);
            minNorthing = Math.min(minNorthing, reuseCoord0.northing);
            maxNorthing = Math.max(maxNorthing, reuseCoord0.northing);
            minEasting = Math.min(minEasting, reuseCoord0.easting);
            maxEasting = Math.max(maxEasting, reuseCoord0.easting);

            // lower right / south east
            coordConverter.pointToUtmCoord(tmpBBox.toSouthEast(tmpGeoPoint), reuseCoord0, true);
            minNorthing = Math.min(minNorthing, reuseCoord0.northing);
            maxNorthing = Math.max(maxNorthing, reuseCoord0.northing);
            minEasting = Math.min(minEasting, reuseCoord0.easting);
            maxEasting = Math.max(maxEasting, reuseCoord0.easting);

            // lower left/ south west
            coordConverter.pointToUtmCoord(tmpBBox.toSouthWest(tmpGeoPoint), reuseCoord0, true);
            minNorthing = Math.min(minNorthing, reuseCoord0.northing);
            maxNorthing = Math.max(maxNorthing, reuseCoord0.northing);
            minEasting = Math.min(minEasting, reuseCoord0.easting);
            maxEasting = Math.max(maxEasting, reuseCoord0.easting);

            // Draw the labeled grid-lines
            double labelMinors = measureLonSpan(mapView, labelOffset);
            // labelMinors is the easting step and labelMajors the northing step; both are 1-2-5
            // values derived from labelOffset pixels on screen.
            double labelMajors = measureLatSpan(mapView, labelOffset);

            // Widening to whole steps ensures the ranges cover every corner: minNorthing 5123400
            // with step 1000 starts at 5123000.
            double startLat = MathUtils.floorToMultiple(minNorthing, labelMajors);
            double endLat = MathUtils.ceilToMultiple(maxNorthing, labelMajors);

            double startLng = MathUtils.floorToMultiple(minEasting, labelMinors);
            double endLng = MathUtils.ceilToMultiple(maxEasting, labelMinors);

            // Exponent of the largest northing and the tier count between it and the step;
            // scaledStep uses them to rank each row.
            int northingStepPow = MathUtils.floorLog10(maxNorthing);
            int northingsPerStep = zoneDelta(maxNorthing, labelMajors);

            int eastingStepPow = MathUtils.floorLog10(maxEasting);
            // The easting tier count uses the larger rounded bound rather than maxEasting.
            int eastingsPerStep = zoneDelta(Math.max(startLng, endLng), labelMinors);
            // Rows run south to north and columns west to east; the cache rules above depend on
            // this order.
            for (double lat = startLat; lat < endLat; lat += labelMajors) {
                int latStep = this.scaledStep(lat, northingStepPow, northingsPerStep);
                boolean majorLat = isMajorLine(lat);
                for (double lng = startLng; lng < endLng; lng += labelMinors) {
                    reuseCoord0.northing = lat;
                    reuseCoord0.easting = lng;

                    coordConverter.utmToLatLon(reuseCoord0, latLonBuf);

                    double northBand = latLonBuf[0];
                    double eastBand = latLonBuf[1];
                    // A point must lie in the clipped box and also on screen before anything is
                    // drawn for it.
                    if (tmpBBox.contains(northBand, eastBand)) {
                        mapView.toPixel(latLonBuf[0], latLonBuf[1], getStartPoint(), true);
                        if (gridRect.contains(getStartPoint().x, getStartPoint().y)) {
                            int lngStep;
                            if (zoneCache.containsKey(lng)) {
                                lngStep = zoneCache.get(lng);
                            } else {
                                lngStep = this.scaledStep(lng, eastingStepPow, eastingsPerStep);
                                zoneCache.put(lng, lngStep);
                            }

                            // The larger index wins, so a point gets the finer of its row and
                            // column categories.
                            int mlIdx = Math.max(latStep, lngStep);
                            // A cross is drawn only where two 100 km lines meet and both are in
                            // the coarsest category.
                            boolean drawCross = majorLat && isMajorLine(lng) && mlIdx == 0;
                            if (drawCross) {
                                pointRenderer.drawCross(c, getStartPoint(), markerRadii[0], rotation, getLinePaint(0));
                            } else {
                                drawMarker(c, getStartPoint(), mlIdx);
                            }
                            // Only the first visible point per row and per column is cached; later
                            // points leave the entries unchanged.
                            if (!northingCache.containsKey(lat)) {
                                GridCell screen = screenPool.next();
                                screen.set(reuseCoord0, latLonBuf, getStartPoint());
                                northingCache.put(lat, screen);
                            }
                            if (!eastingCache.containsKey(lng)) {
                                GridCell screen = screenPool.next();
                                screen.set(reuseCoord0, latLonBuf, getStartPoint());
                                eastingCache.put(lng, screen);
                            }
                        }
                    }
                }
            }

            // Easting labels at the cached grid positions
            float labelBaseX = getTickLength() + getBaseSize() * 3 * (float) Math.abs(Math.sin(Math.toRadians(2 * rotation)));
            // Label margin grows with |sin 2θ| of the rotation: zero at 0° or 90°, and three base
            // sizes at 45°. Label steps come from getMajorSpacing, so they are coarser than or
            // equal to the marker steps.
            double minLonSpan = this.measureLonSpan(mapView, getMajorSpacing());

            // Ceil/floor keep the label range inside the corner extremes.
            double startLabelX = MathUtils.ceilToMultiple(minEasting, minLonSpan);
            double endLabelX = MathUtils.floorToMultiple(maxEasting, minLonSpan);

            float minY = Float.MAX_VALUE;
            for (double easting = startLabelX; easting <= endLabelX; easting += minLonSpan) {
                // Lookup is by exact double value, so only eastings matching a cached column key
                // are labelled.
                GridCell eastingPos = eastingCache.get(easting);
                if (eastingPos == null) {
                    continue;
                }
                // Moves the cached point one northing step south; this changes the cached cell in
                // place.
                eastingPos.getUtmCoord().northing -= Math.abs(labelMajors);

                coordConverter.utmToLatLon(eastingPos.getUtmCoord(), latLonBuf);

                // The label goes at the end of the segment from the column's southernmost point
                // one step further south, truncated to the visible area.
                mapView.isAreaVisible(eastingPos.getLatLon().getLatitude(), eastingPos.getLatLon().getLongitude(), latLonBuf[0], latLonBuf[1],
                                      getStartPoint(), getEndPoint(), true);

                eastingLabelPaint.setMargin(labelBaseX);
                eastingLabelPaint.setText(decimalFormat.format(easting));
                eastingLabelPaint.drawText(c, getEndPoint().x, getEndPoint().y, mapView.getRotation());
                minY = Math.min(minY, getEndPoint().y);
            }

            // Same rotation-dependent margin as for eastings, based on the minor spacing instead
            // of the tick length.
            float minLabelX = getMinorSpacing() + (float) Math.abs(Math.sin(Math.toRadians(2 * rotation))) * (3 * getBaseSize());
            double minLatSpan = measureLatSpan(mapView, getMajorSpacing());

            double startLabelY = MathUtils.ceilToMultiple(minNorthing, minLatSpan);
            double endLabelY = MathUtils.floorToMultiple(maxNorthing, minLatSpan);

            for (double northing = startLabelY; northing <= endLabelY; northing += minLatSpan) {
                GridCell northingPos = northingCache.get(northing);
                if (northingPos == null) {
                    continue;
                }
                // Moves the row's westernmost point one easting step west, so northing labels sit
                // left of the grid.
                northingPos.getUtmCoord().easting -= Math.abs(labelMinors);

                coordConverter.utmToLatLon(northingPos.getUtmCoord(), latLonBuf);

                mapView.isAreaVisible(northingPos.getLatLon().getLatitude(), northingPos.getLatLon().getLongitude(), latLonBuf[0], latLonBuf[1],
                                      getStartPoint(), getEndPoint(), true);

                northingLabelPaint.setMargin(minLabelX);
                northingLabelPaint.setText(decimalFormat.format(northing));
                northingLabelPaint.drawText(c, getEndPoint().x, getEndPoint().y, mapView.getRotation());
            }


            // The tag text comes from reuseCoord0, which at this point holds the upper sample from
            // the last measureLatSpan call.
            zoneLetterPaint.setText(reuseCoord0.getZoneBand());
            mapView.toPixel(tmpBBox.getNorth(), tmpBBox.getWest(), getStartPoint(), true);
            // Keeps the tag's anchor at the clipped box's north-west corner, clamped between the
            // edge margins and the view size minus markerInset.
            getStartPoint().x = Math.min(mapView.getWidth() - markerInset, Math.max(edgeMarginX, getStartPoint().x));
            getStartPoint().y = Math.min(mapView.getHeight() - markerInset, Math.max(edgeMarginY, getStartPoint().y));
            zoneLetterPaint.drawAt(c, getStartPoint());

            // diagnostic statistics
            DecimalFormat df = new DecimalFormat("###.##");
            // Five diagnostic lines start near the top right and are spaced 1.5 text heights
            // apart.
            float rightX = mapView.getWidth() - 16;
            float startY = this.getLabelPaint().getTextSize() + markerInset;

            String minNorthingStr = "minNorthing: " + df.format(minNorthing);
            c.drawText(minNorthingStr, rightX, startY, this.getLabelPaint());

            startY += (float) (this.getLabelPaint().getTextSize() * 1.5);
            String maxNorthingStr = "maxNorthing: " + df.format(maxNorthing);
            c.drawText(maxNorthingStr, rightX, startY, this.getLabelPaint());

            startY += (float) (this.getLabelPaint().getTextSize() * 1.5);
            String minEastingStr = "minEasting: " + df.format(minEasting);
            c.drawText(minEastingStr, rightX, startY, this.getLabelPaint());

            startY += (float) (this.getLabelPaint().getTextSize() * 1.5);
            String maxEastingStr = "maxEasting: " + df.format(maxEasting);
            c.drawText(maxEastingStr, rightX, startY, this.getLabelPaint());

            startY += (float) (this.getLabelPaint().getTextSize() * 1.5);
            String bboxStr = "map bbox: " + viewBBox.toString();
            c.drawText(bboxStr, rightX, startY, this.getLabelPaint());
        } catch (IllegalArgumentException e) {
            // Anything drawn before the exception stays on the canvas; the message is added at the
            // view centre.
            float x = mapView.getWidth() / 2f;
            float y = mapView.getHeight() / 2f;
            c.drawText("Out of range", x, y, getLabelPaint());
        }
    }

    /**
     * Reads dimensions from resources, builds the four text labels, the info box and the marker
     * paint, and sets minor and major spacing.
     */
    public UtmGridOverlay(Context ctx) {
        super(ctx);

        Resources r = ctx.getResources();

        markerInset = r.getDimension(R.dimen.dip64);
        edgeMarginX = r.getDimension(R.dimen.dip8);
        edgeMarginY = r.getDimension(R.dimen.dip72);

        setMinorSpacing(r.getDimension(R.dimen.dip6));
        // Four radii, one per marker category from scaledStep.
        markerRadii = new float[]{r.getDimension(R.dimen.dp4), r.getDimension(R.dimen.dip3), r.getDimension(R.dimen.dip2), r.getDimension(R.dimen.dip1)};

        this.zoneLabelPaint = new TextLabel(ctx, getBaseSize(), getEastingLabelFgColor(), getEastingLabelBgColor(), TextDrawer.HorizontalAlign.CENTER, TextDrawer.VerticalAlign.CENTER);
        this.zoneLetterPaint = new TextLabel(ctx, r.getDimension(R.dimen.sp18), -1, Color.parseColor("#cc33cc33"), TextDrawer.HorizontalAlign.LEFT, TextDrawer.VerticalAlign.TOP);
        this.eastingLabelPaint = new TextLabel(ctx, getBaseSize(), getEastingLabelFgColor(), getEastingLabelBgColor(), TextDrawer.HorizontalAlign.CENTER, TextDrawer.VerticalAlign.BOTTOM);
        this.northingLabelPaint = new TextLabel(ctx, getBaseSize(), getNorthingLabelFgColor(), getNorthingLabelBgColor(), TextDrawer.HorizontalAlign.LEFT, TextDrawer.VerticalAlign.CENTER);
        float padding = r.getDimension(R.dimen.dp8);
        this.infoBox = new MultiLineTextLabel(ctx, null, padding, Color.BLACK, Color.parseColor("#33ffffff"), Layout.Alignment.ALIGN_CENTER, TextDrawer.HorizontalAlign.CENTER, TextDrawer.VerticalAlign.TOP, r.getDimension(R.dimen.dp1));
        this.infoBox.setCornerRadius(r.getDimension(R.dimen.dip6));

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#cc000000"));
        this.backgroundPaint = paint;
        this.labelOffset = r.getDimension(R.dimen.dip24);
        // Major spacing is at least labelOffset, so the label steps are never finer than the
        // marker steps measured from labelOffset.
        setMajorSpacing(Math.max(labelOffset, 7 * padding));
    }


    /**
     * Display name of this overlay, taken from resources.
     */
    @Override
    public String getLabel(Context ctx) {
        return ctx.getString(R.string.overlay_grid_utm);
    }

    /**
     * Empty holder class with a private constructor; this field is its only instance.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }
}
