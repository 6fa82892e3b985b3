package com.miberen.mapapp;

import android.location.Location;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.DistanceCalculator;
import com.miberen.mapapp.util.GeoUtils;

import java.util.ArrayList;

/**
 * To get notified about passing route points or the end of a route.
 *
 */
class RouteTracker {

    /**
     * Tracks progress along a route's point list, one reached point at a time.
     */
    private final ArrayList<AGeoPoint> route;
    private boolean finished, atEnd;
    private int index;
    private AGeoPoint currentPoint, nextPoint, lastPoint;
    private final int routeSize;
    private Location lastLocation;
    private DistanceCalculator calculator = new DistanceCalculator();

    /**
     * Direction is 0 when unknown, 1 when moving away and 2 when moving towards the target.
     * Changes within 10 are ignored without moving lastDistance, so slow drift builds up until it
     * crosses the threshold.
     */
    private static class DistanceTrend {
        int direction = 0;      // UNKNOWN
        double lastDistance = -1;
        double minDistance;
        int streak;

        void update(double distance) {
            // -1 marks "no reading yet"; the first reading only sets the baseline.
            if (lastDistance == -1) {
                minDistance = distance;
                lastDistance = distance;
                return;
            }

            double delta = lastDistance - distance;
            AppLog.logAppMessage("delta: " + delta);

            if (delta > 10) {
                if (direction != 2) {
                    direction = 2;
                    streak = 0;
                } else {
                    streak++;
                }
                lastDistance = distance;
            } else if (delta < -10) {
                if (direction != 1) {
                    direction = 1;
                    streak = 0;
                } else {
                    streak++;
                }
                lastDistance = distance;
            }

            if (distance < minDistance) {
                minDistance = distance;
            }

            AppLog.logAppMessage(direction == 1 ? "moving away" : "moving towards");
        }
    }

    final double totalDistance;
    double remainingDistance;

    private DistanceTrend trend, lastTrend;

    /**
     * Main constructor.
     *
     * @param route the route to navigate/workon.
     */
    RouteTracker(ArrayList<AGeoPoint> route) {
        if (route == null || route.size() == 0) {
            throw new IllegalArgumentException("The route is empty!");
        }

        this.route = route;
        routeSize = route.size();
        index = 0;

        currentPoint = route.get(index);
        lastPoint = route.get(route.size() - 1);

        // Nothing has been passed yet, so the remaining distance equals the total.
        remainingDistance = totalDistance = GeoUtils.routeLength(route);
    }

    /**
     * True on the third straight significant increase. For example, readings 100, 115, 130 and 145
     * give direction 1 with streak 0, 1 and then 2.
     */
    private boolean isMovingAway(Location currentLocation, double currentDistance) {
        if (trend == null) {
            trend = new DistanceTrend();
        }
        trend.update(currentDistance);

        if (trend.direction == 1 && trend.streak >= 2) {
            return true;
        }

        return false;
    }

    /**
     * Jumps forward to the nearest later point. The index comes from the first equal occurrence,
     * so if that is not ahead, nothing changes.
     */
    private boolean advanceTo(Location loc) {
        AGeoPoint point = nearestPointAhead(loc);
        if (point != null) {
            int idx = route.indexOf(point);
            if (idx > index) {
                currentPoint = point;
                index = idx;
                trend = null;
                lastTrend = null;

                // For 5 points, index 3 gives the last point (index 4) as next, and index 4 gives
                // null.
                nextPoint = index < routeSize - 1 ? route.get(index + 1) : null;
                updateRemaining();
                return true;
            }
        }
        return false;
    }

    private AGeoPoint nearestPointAhead(Location loc) {
        // Starts above any real distance. The result is null when the current point is the last
        // one.
        double minDist = Integer.MAX_VALUE;
        AGeoPoint result = null;

        double lat = loc.getLatitude();
        double lon = loc.getLongitude();

        int i = index + 1;
        while (i < routeSize) {
            AGeoPoint p = route.get(i);
            double dist = calculator.distance(p, lat, lon);
            if (dist < minDist) {
                minDist = dist;
                result = p;
            }
            i++;
        }
        return result;
    }

    private boolean isAtEnd() {
        return index == routeSize - 1;
    }

    /**
     * Advance to the next route point.
     *
     * @return "true" if successful.
     */
    private boolean advance() {
        // Never moves beyond the last point; for 5 points the index goes 0 to 4, then this
        // returns false.
        if (index < routeSize - 1) {
            index++;
            currentPoint = route.get(index);

            trend = null;
            lastTrend = null;

            nextPoint = index < routeSize - 1 ? route.get(index + 1) : null;
            updateRemaining();
            return true;
        }
        return false;
    }

    private void updateRemaining() {
        remainingDistance = GeoUtils.routeLengthFrom(this.route, index);
    }

    /**
     * @return "true" if route was finished.
     */
    boolean isFinished() {
        return finished;
    }

    /**
     * Update the current location.
     *
     * @param loc the new location.
     * @return "true" for the first location, when a new route point was reached or the route was finished.
     */
    boolean updateLocation(Location loc) {
        if (this.finished)
            return false;

        // Fixes reporting accuracy worse than 150 are dropped; fixes without accuracy are
        // accepted.
        if (loc.hasAccuracy() && loc.getAccuracy() > 150) return false;

        // The first fix is only stored and reported as an update.
        if (lastLocation == null) {
            lastLocation = loc;
            return true;
        }

        double currentDistance = calculator.distance(currentPoint, loc.getLatitude(), loc.getLongitude());
        boolean retVal = false;

        lastLocation = loc;

        // Being within 25 counts as reaching the current point. atEnd was set by an earlier
        // update, so finishing takes one more fix near the last point.
        if (currentDistance <= 25) {
            if (atEnd) {
                finished = true;
                return true;
            } else {
                retVal = advance();
            }
        } else if (isMovingAway(loc, currentDistance)) {
            retVal = advanceTo(loc);
        } else {
            // Neither reached nor moving away: no state changes and atEnd is not recalculated.
            return retVal;
        }

        atEnd = isAtEnd();

        return retVal;
    }

    /**
     * @return the current/last reached point in the route.
     */
    AGeoPoint getCurrentPoint() {
        return currentPoint;
    }

    /**
     * returns the label for the current point.
     *
     * @return the label of the current point.
     */
    String getCurrentLabel() {
        if (currentPoint != null) {
            String label = currentPoint.getExtra("label");
            if (label != null) {
                return label;
            }
        }
        // Points without a "label" extra fall back to their 1-based index.
        return Integer.toString(index + 1);
    }
}
