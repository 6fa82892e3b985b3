/*
 * Returns a segment whose ends lie half of segmentLen from the point, one along the bearing and
 * one along bearing + 180. The calculator and both end points are fields that every call reuses.
 */
package com.miberen.mapapp.util;

import kotlin.jvm.internal.Intrinsics;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoSegment;

public final class SidePointsCalculator {

    private final GeoUtils.Calculator calculator = new GeoUtils.Calculator();
    private final AGeoPoint leftPoint = new AGeoPoint();
    private final AGeoPoint rightPoint = new AGeoPoint();

    public final GeoSegment getSidePoints(AGeoPoint point, double segmentLen, double bearing) {
        Intrinsics.checkParameterIsNotNull(point, "point");
        calculator.destinationPoint(point, segmentLen / 2, bearing, leftPoint);
        calculator.destinationPoint(point, segmentLen / 2, (bearing + 180), rightPoint);
        return new GeoSegment(leftPoint, rightPoint);
    }
}
