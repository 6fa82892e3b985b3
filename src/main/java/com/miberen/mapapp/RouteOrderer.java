package com.miberen.mapapp;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.util.DistanceCalculator;

import java.util.ArrayList;

/**
 * Try to bring route points into a "linear" order.
 */
public final class RouteOrderer {

    private final ArrayList<AGeoPoint> remaining = new ArrayList<>();
    private final ArrayList<AGeoPoint> startList = new ArrayList<>();
    private final ArrayList<AGeoPoint> endList = new ArrayList<>();
    private final DistanceCalculator distanceCalc = new DistanceCalculator();

    /**
     * Calculate the nearest point for given point.
     *
     * @param point the point to find the nearest point for
     * @return the nearest point for the given point
     */
    private AGeoPoint findNearest(AGeoPoint point) {
        // Returns null only when "remaining" is empty. Because the test is strict "<", ties keep
        // the point that comes first in the list.
        AGeoPoint nearest = null;
        double minDist = Double.MAX_VALUE;

        for (AGeoPoint r : remaining) {
            double dist = distanceCalc.distanceMeters(r, point);
            if (dist < minDist) {
                minDist = dist;
                nearest = r;
            }
        }

        return nearest;
    }

    /**
     * Try to order route points into a "linear" order.
     *
     * @param points the points to order
     * @return the ordered points
     */
    public final ArrayList<AGeoPoint> orderRoute(ArrayList<AGeoPoint> points) {
        // Lists of up to two points are returned as the same instance. Their first and last points
        // are fixed anyway, so there is nothing to reorder.
        if (points != null && points.size() <= 2) {
            return points; // we need not to order less than 3 points. not enough!
        }

        int size = points.size(); // count input points
        // The first and last input points stay at the ends of the result. Only the points between
        // them are reordered.
        remaining.clear();
        startList.clear();
        endList.clear();
        startList.add(points.get(0)); // add first as start point
        endList.add(points.get(size - 1)); // add last as end point
        for (int i = 1; i < size - 1; i++) { // add all points in between the start/end to "remaining" list
            remaining.add(points.get(i));
        }

        // Iteratively find the closest points
        while (remaining.size() > 0) {
            //find closest point to the end of the start list
            AGeoPoint closest = findNearest(startList.get(startList.size() - 1));
            // This is a greedy walk. The start chain takes the point nearest its tail, then the
            // end chain takes the point nearest its head. With 5 points, the start chain takes 2
            // inner points and the end chain takes 1.
            startList.add(closest); // add to start list
            // remove(Object) drops only the first equal element, so duplicate points are used up
            // one at a time.
            remaining.remove(closest); // remove from "remaining" list

            //find closest point to the start of the end list
            if (remaining.size() > 0) {
                closest = findNearest(endList.get(0));
                endList.add(0, closest);
                remaining.remove(closest);
            } else {
                break;
            }
        }

        // The start chain followed by the end chain runs from the first input point to the last.
        startList.addAll(endList); // Add end list to start list
        return new ArrayList<>(startList);
    }
}
