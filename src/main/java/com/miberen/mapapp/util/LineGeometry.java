package com.miberen.mapapp.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * Class providing utility functions to do basic line geometry.
 *
 */
public class LineGeometry {

    public static class LinePosition {
        public PointF point = new PointF();
        public double bearing;
        /**
         * Index of the start point of the segment the position falls on.
         */
        int segmentIndex;
    }

    private static final AtomicInteger idCounter = new AtomicInteger(1);

    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        } else {
            // Before API 17 ids come from a compare-and-set loop; the retry makes concurrent
            // callers never get the same id.
            for (; ; ) {
                final int result = idCounter.get();
                // Keep the ids within the lower 24 bits.
                int newValue = result + 1;
                // Ids stay within the lower 24 bits, the range View.generateViewId() also uses, so
                // they do not overlap resource ids, whose high byte is nonzero.
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (idCounter.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
    }

    private static class DistanceComparator implements Comparator<PointF> {
        private PointF origin = new PointF();

        public int compareByDistance(PointF a, PointF b) {
            float diffX = abs(a.x - origin.x);
            float diffY = abs(a.y - origin.y);
            // Squared distances keep the same order as real distances without a square root.
            float distanceA = diffX * diffX + diffY * diffY; // distanceTo

            diffX = abs(b.x - origin.x);
            diffY = abs(b.y - origin.y);
            float distanceB = diffX * diffX + diffY * diffY; // distanceTo

            return Float.compare(distanceA, distanceB);
        }

        @Override
        public int compare(PointF point1, PointF point2) {
            return compareByDistance(point1, point2);
        }
    }

    /**
     * These buffers are reused by every call, so one instance must not be used from two threads at
     * once.
     */
    private Path path = new Path();
    private PointF spareBuffer = new PointF();
    private PointF segmentEnd = new PointF();
    private GeoUtils visibility = new GeoUtils();
    private PointF segmentStart = new PointF();

    /**
     * Buffers used for calculations.
     */
    private PointF scratchPoint1 = new PointF();
    private PointF scratchPoint2 = new PointF();
    private DistanceComparator distanceSorter;

    public double distance(float x1, float y1, float x2, float y2) {
        double dx = abs(x1 - x2);
        double dy = abs(y1 - y2);
        return sqrt(dx * dx + dy * dy);
    }

    public double pointDistance(PointF start, PointF stop) {
        return distance(start.x, start.y, stop.x, stop.y);
    }

    public double polylineLength(PointF[] points) {
        if (points == null) return 0;
        if (points.length < 2) return 0;

        double length = 0;
        PointF prev = points[0];
        PointF next;
        for (int i = 1; i < points.length; i++) {
            next = points[i];
            length += pointDistance(prev, next);
            prev = next;
        }

        return length;
    }

    /**
     * Bits: 1 left of rect, 2 right, 4 above top, 8 below bottom; 0 means inside. Top and bottom
     * are ordered by min/max, so a rect with inverted y works; left and right are taken as given.
     */
    public int computeOutcode(PointF point, RectF rect) {
        int code = 0;
        float top = min(rect.bottom, rect.top);
        float bottom = max(rect.bottom, rect.top);
        float left = rect.left;
        float right = rect.right;

        if (point.y < top)
            code |= 4;
        else if (point.y > bottom)
            code |= 8;
        if (point.x < left)
            code |= 1;
        else if (point.x > right)
            code |= 2;
        return code;
    }

    public void setPolar(float bearing, float length, PointF out) {
        double bearingRad = 0.017453292519943295 * bearing;

        // Bearing 0 points along +y here, whereas offsetByPolar and bearing() measure 0 along +x.
        out.x = (float) sin(bearingRad) * length;
        out.y = (float) cos(bearingRad) * length;
    }

    public static final void offsetByPolar(PointF start, double bearing, double length, PointF out) {
        double bearingRad = 0.017453292519943295 * bearing;
        // Uses the same angle convention as bearing(), so bearing() output can be passed in
        // directly.
        out.x = (float) (start.x + cos(bearingRad) * length);
        out.y = (float) (start.y + sin(bearingRad) * length);
    }

    public void drawCross(Canvas canvas, PointF center, float pixelLength, float bearingDegrees, Paint paint) {
        canvas.save();
        canvas.translate(center.x, center.y);
        // Rotating after translating turns the cross about its own center.
        canvas.rotate(bearingDegrees);
        float from = -pixelLength;
        float to = pixelLength;
        canvas.drawLine(0, from, 0, to, paint);
        canvas.drawLine(from, 0, to, 0, paint);
        canvas.restore();
    }

    public void drawPolyline(Canvas canvas, MapView mapView, BBox mapBBox, ArrayList<AGeoPoint> geoPoints, Paint paint,
                             Paint outlinePaint) {

        if (geoPoints == null) return;
        int count = geoPoints.size();
        if (count < 2) return;

        boolean isSeen = false;
        AGeoPoint currentP = null;
        AGeoPoint nextP = geoPoints.get(0);

        // Each drawn segment's end becomes the next one's start, so a point is normally projected
        // only once.
        mapView.geoToPixel(nextP, segmentStart);
        // once a segment was skipped, the start of each drawn segment is projected again
        boolean newLine = false;

        for (int i = 1; i < count; i++) {
            currentP = nextP;
            nextP = geoPoints.get(i);

            // Visibility is tested on the geo coordinates, so off-screen segments are never
            // projected.
            isSeen = visibility.segmentIntersectsBBox(currentP, nextP, mapBBox);
            if (isSeen) {
                if (newLine) {
                    mapView.geoToPixel(currentP, segmentStart);
                }
                mapView.geoToPixel(nextP, segmentEnd);

                // The outline is drawn first so the main line is painted over it.
                if (outlinePaint != null) {
                    canvas.drawLine(segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y,
                            outlinePaint);
                }

                // draw the polyline
                canvas.drawLine(segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y, paint);

                segmentStart.set(segmentEnd);
            } else {
                newLine = true;
            }
        }
    }

    public void interpolateAlongLine(PointF[] points, float distanceFromStart, LinePosition result) {
        if (points == null) return;
        if (points.length < 2) return;

        double totalDistance = polylineLength(points);
        // At the ends only point is set; segmentIndex and bearing keep their previous
        // values.
        if (distanceFromStart == 0) {
            result.point.set(points[0]);
            return;
        }
        if (distanceFromStart >= totalDistance) {
            result.point.set(points[points.length - 1]);
            return;
        }

        int segment = 1;
        double distanceAlong = 0;
        double segmentLength = 0;
        // Worked example: points (0,0), (3,4), (3,10) and distance 7. Segment 1 gives 5 and
        // segment 2 brings the total to 11 ≥ 7, so segment = 2.
        for (; segment < points.length; segment++) {
            segmentLength = pointDistance(points[segment - 1], points[segment]);
            distanceAlong += segmentLength;
            if (distanceAlong >= distanceFromStart) {
                break;
            }
        }

        // Catches a loop that runs to the end through float rounding even though distanceFromStart
        // is below the total.
        if (segment > points.length - 1) {
            segment = points.length - 1;
        }

        // Continuing the example: 11 - 6 = 5 lies before the segment, so 7 - 5 = 2 remains along
        // it.
        distanceAlong -= segmentLength;

        distanceAlong = distanceFromStart - distanceAlong;
        PointF start = points[segment - 1];
        double angle = bearingBetweenPoints(start, points[segment]);
        result.segmentIndex = segment - 1;
        result.bearing = angle;

        // From (3,4) at 90 degrees for 2 this gives (3,6).
        offsetByPolar(start, angle, distanceAlong, result.point);
    }

    public void sortByDistance(PointF[] points, PointF reference) {
        if (points == null) return;
        if (points.length < 2) return;
        
        // Created once and reused; its origin is overwritten on each call.
        if (distanceSorter == null) {
            distanceSorter = new DistanceComparator();
        }
        distanceSorter.origin.set(reference);
        Arrays.sort(points, distanceSorter);
    }

    /**
     * Get the intersection (if any) of the 2 line segments.
     *
     * @param p0       Start point of line 1
     * @param p1       Stop point of line 1
     * @param p2       Start point of line 2
     * @param p3       Stop point of line 2
     * @param isInfinite set <code>true</code> if lines should not be treated as segments, false otherwise.
     * @param result   The intersection, if any.
     * @return <code>true</code> if there is an intersection within the bounds or <code>false</code> otherwise.
     */
    public boolean intersectLines(PointF p0, PointF p1, PointF p2, PointF p3, boolean isInfinite, PointF result) {
        float dy32 = p3.y - p2.y;
        float dx10 = p1.x - p0.x;
        float dy10 = p1.y - p0.y;
        float dx32 = p3.x - p2.x;

        // The cross product of the two directions; 0 means the lines are parallel or collinear,
        // which is reported as no intersection even when they overlap.
        float denominator = dy32 * dx10 - dx32 * dy10;
        if (denominator == 0f) {
            return false;
        }

        // k is the position along p0→p1 and l the position along p2→p3. Example: p0 (0,0), p1
        // (2,0), p2 (1,-1), p3 (1,1) give denominator 4, k = 0.5, l = 0.5 and the result (1,0).
        float k = (dx32 * (p0.y - p2.y) - dy32 * (p0.x - p2.x)) / denominator;

        if (isInfinite) {//Line, not a segment!
            //x,y = p1 + k(p2-p1)
            result.x = p0.x + k * dx10;
            result.y = p0.y + k * dy10;
            return true;
        } else {
            // Both parameters must lie within [0,1] for the point to be on both segments; result
            // is left unchanged when false is returned.
            float l = (dx10 * (p0.y - p2.y) - dy10 * (p0.x - p2.x)) / denominator;
            if (k >= 0 && k <= 1 && l >= 0 && l <= 1) {
                //x,y = p1 + k(p2-p1)
                result.x = p0.x + k * dx10;
                result.y = p0.y + k * dy10;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns only whether part of the segment lies in refRect; the clipped coordinates are local,
     * and start and end are not modified.
     */
    public boolean clipSegment(PointF start, PointF end, RectF refRect) {
        int outcode0 = computeOutcode(start, refRect);
        int outcode1 = computeOutcode(end, refRect);
        // One endpoint inside already means part of the segment is visible.
        if (outcode0 == 0 || outcode1 == 0) {
            // accept quickly
            return true;
        } else if ((outcode0 & outcode1) != 0)
            // reject quickly
            return false;
        float x0 = start.x;
        float y0 = start.y;
        float x1 = end.x;
        float y1 = end.y;
        float xd = x1 - x0;
        float yd = y1 - y0;

        float top = min(refRect.bottom, refRect.top);
        float bottom = max(refRect.bottom, refRect.top);
        float left = refRect.left;
        float right = refRect.right;

        // Each pass moves an outside endpoint onto a crossed edge and recomputes its outcode until
        // both are inside or both share an outside side.
        do {
            if ((outcode0 | outcode1) == 0)
                return true;
            if ((outcode0 & outcode1) != 0)
                return false;
            if (outcode0 != 0) {
                if ((outcode0 & 1) != 0) {
                    y0 += (left - x0) * yd / xd;
                    x0 = left;
                } else if ((outcode0 & 2) != 0) {
                    y0 += (right - x0) * yd / xd;
                    x0 = right;
                }
                if ((outcode0 & 4) != 0) {
                    x0 += (top - y0) * xd / yd;
                    y0 = top;
                } else if ((outcode0 & 8) != 0) {
                    x0 += (bottom - y0) * xd / yd;
                    y0 = bottom;
                }
                outcode0 = 0;
                if (y0 < top) {
                    outcode0 = 4;
                }
                if (y0 > bottom) {
                    outcode0 = 8;
                }
                if (x0 < left) {
                    outcode0 |= 1;
                }
                if (x0 > right) {
                    outcode0 |= 2;
                }
            }
            if ((outcode0 & outcode1) != 0) {
                return false;
            }

            if (outcode1 != 0) {
                if ((outcode1 & 1) != 0) {
                    y1 += (left - x1) * yd / xd;
                    x1 = left;
                } else if ((outcode1 & 2) != 0) {
                    y1 += (right - x1) * yd / xd;
                    x1 = right;
                }
                if ((outcode1 & 4) != 0) {
                    x1 += (top - y1) * xd / yd;
                    y1 = top;
                } else if ((outcode1 & 8) != 0) {
                    x1 += (bottom - y1) * xd / yd;
                    y1 = bottom;
                }
                outcode1 = 0;
                if (y1 < top) {
                    outcode1 = 4;
                }
                if (y1 > bottom) {
                    outcode1 = 8;
                }

                if (x1 < left) {
                    outcode1 |= 1;
                }
                if (x1 > right) {
                    outcode1 |= 2;
                }
            }
        } while (true);
    }

    /**
     * Check if the given coords are within the bounds of the rectangle.
     *
     * @param refRect The bounding rectangle. NOTE if not NORMALIZED it will always return false!
     * @param x       The x coord.
     * @param y       The y coord.
     * @return <code>true</code> if the given coords are within the specified rectangle.
     */
    public boolean containsCoords(RectF refRect, float x, float y) {
        // Edges count as inside.
        return refRect.left < refRect.right && refRect.top < refRect.bottom && x >= refRect.left
                && x <= refRect.right && y >= refRect.top && y <= refRect.bottom;
    }

    /**
     * Check if the given point is within the bounds of the rectangle.
     *
     * @param refRect The bounding rectangle. NOTE if not NORMALIZED it will always return false!
     * @param p       The point to test.
     * @return <code>true</code> if the given point is within the specified rectangle.
     */
    public boolean containsPoint(RectF refRect, PointF p) {
        return containsCoords(refRect, p.x, p.y);
    }


    /**
     * Get the bearing between 2 screen coords.
     *
     * @param x1 Screen X of point 1.
     * @param y1 Screen Y of point 1.
     * @param x2 Screen X of point 2.
     * @param y2 Screen Y of point 2.
     * @return The bearing in degrees.
     */
    public final double bearing(float x1, float y1, float x2, float y2) {
        // atan2 measures from +x toward +y; with screen y pointing down this turns clockwise.
        // 57.29577951308232 is 180/π.
        return atan2(y2 - y1, x2 - x1) * 57.29577951308232;
    }

    public final double bearingBetweenPoints(PointF p1, PointF p2) {
        return bearing(p1.x, p1.y, p2.x, p2.y);
    }

    public boolean lineIntersectsRect(PointF start, PointF end, RectF refRect) {
        return clipSegment(start, end, refRect);
    }
}
