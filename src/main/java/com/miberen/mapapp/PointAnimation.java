/*
 * Animates the map center from a start point toward an end point. The constructor measures the
 * distance and initial bearing once, and each update turns elapsed time into a travelled distance
 * that the calculator projects into a point along that bearing. update does nothing once timeDelta
 * reaches the duration.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.util.GeoUtils;

public final class PointAnimation extends MapAnimation<AGeoPoint> {

    private final GeoUtils.Calculator calculator = new GeoUtils.Calculator();
    private double bearing;
    private final double totalDistance;
    private final AGeoPoint currentPoint = new AGeoPoint();

    private final AGeoPoint mapCenter = new AGeoPoint();

    public PointAnimation(long duration, AGeoPoint startPoint, AGeoPoint endPoint) {
        super(duration, startPoint, endPoint);

        this.currentPoint.assign(startPoint);
        totalDistance = calculator.distance(startPoint, endPoint);
        // Every frame reuses this start bearing rather than recomputing it from the current point.
        bearing = calculator.getDistanceAndBearing(startPoint, endPoint).getBearing();
    }

    @Override
    public void update(long timeDelta) {
        if (getMapView() == null)
            return;

        if (timeDelta < getDuration()) {
            // get the intermediate point
            float futureFraction = (float) timeDelta / getDuration();
            // E.g. duration 1000 and timeDelta 250 give fraction 0.25; a linear interpolator and a
            // total distance of 2000 then give 500 travelled.
            float scaledFraction = getInterpolator().getInterpolation(futureFraction);
            double travelledDistance = scaledFraction * totalDistance;
            // mapCenter is reused as the output point on every frame.
            calculator.destinationPoint(getStartValue(), travelledDistance, bearing, mapCenter);
            getMapView().setMapCenter(mapCenter);
        }
    }
}
