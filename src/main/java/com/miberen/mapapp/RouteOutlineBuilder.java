package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoSegment;
import com.miberen.mapapp.util.AngleCalculator;
import com.miberen.mapapp.util.SidePointsCalculator;

import java.util.ArrayList;
import java.util.Collections;

public final class RouteOutlineBuilder {
    public static final RouteOutlineBuilder.Companion companion = new RouteOutlineBuilder.Companion();
    private static long nextId;
    private final Context ctx;
    private final AngleCalculator.Bearing angleCalc = new AngleCalculator.Bearing();
    private final SidePointsCalculator offsetCalc = new SidePointsCalculator();

    public RouteOutlineBuilder(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * A single index gives a circle of radius 15.0. Otherwise the result is a polygon offset 15.0
     * to each side of points startIndex..endIndex inclusive. Both indices must lie within points.
     */
    public final GeoObject<?> buildOutline(ArrayList<AGeoPoint> points, int startIndex, int endIndex) {
        if (startIndex == endIndex) {
            return new CircleOverlay(this.ctx, companion.nextId(), points.get(startIndex), 15.0D);
        } else {
            ArrayList left = new ArrayList();
            ArrayList right = new ArrayList();
            PolygonOverlay outline = new PolygonOverlay(this.ctx, companion.nextId());

            // collect the offset points on both sides of each route point
            for (int i = startIndex; i <= endIndex; ++i) {
                AGeoPoint cur = points.get(i);
                AGeoPoint next = cur;
                if (i < endIndex) {
                    next = points.get(i + 1);
                }

                AGeoPoint prev = cur;
                if (i > 0) {
                    prev = points.get(i - 1);
                }

                AngleCalculator.Bearing.Result resultPrev = this.angleCalc.calculate(prev, cur);
                AngleCalculator.Bearing.Result resultNext = this.angleCalc.calculate(cur, next);
                // The side direction is the mean of the incoming and outgoing bearings, taken
                // across the shorter arc between them, turned by
                // 90. Example: bearings 0 and 90 give 45 + 90 = 135. At index 0, prev is cur, so
                // the incoming bearing comes from a zero-length leg.
                double turn = ((resultNext.getStartBearing() - resultPrev.getEndBearing()) % 360 + 540) % 360 - 180;
                double mean = resultPrev.getEndBearing() + turn / 2.0;
                double angle = (mean % 360 + 360) % 360 + 90;
                GeoSegment sidePoints = this.offsetCalc.getSidePoints(cur, 15.0D, angle);
                left.add(sidePoints.getStart());
                right.add(sidePoints.getEnd());
            }

            // the right side is appended in reverse order to close the polygon
            Collections.reverse(right);
            left.addAll(right);

            for (AGeoPoint point : (ArrayList<AGeoPoint>) left) {
                outline.addPoint(point);
            }

            return outline;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns 0, 1, 2, ... from one counter shared by all builders. The increment is not
         * synchronized.
         */
        public final long nextId() {
            long id = RouteOutlineBuilder.nextId;
            RouteOutlineBuilder.nextId = id + 1L;
            return id;
        }
    }
}
