package com.miberen.mapapp.util;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoFix;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to simplify pathes using the 'Ramer-Douglas-Peucker' algorithm.
 *
 */
public class PathSimplifier<T> {

    /**
     * distance must return a squared distance, which both implementations do, because the
     * simplifier compares it with epsilon squared.
     */
    public interface PointOps<T> {

        public class ModelPointOps implements PointOps<GeoFix> {
            private DistanceCalculator distanceCalculator = new DistanceCalculator();

            @Override
            public double distance(GeoFix m1, GeoFix m2) {
                double dist = distanceCalculator.distance(m1, m2);
                return dist * dist;
            }

            @Override
            public GeoFix scale(GeoFix p, double scale) {
                return p.scaledBy(scale);
            }

            @Override
            public double dot(GeoFix p1, GeoFix p2) {
                return p1.dot(p2);
            }

            @Override
            public GeoFix subtract(GeoFix p1, GeoFix p2) {
                return p1.minus(p2);
            }
        }

        public class GeoPointOps implements PointOps<AGeoPoint> {
            private DistanceCalculator distanceCalculator = new DistanceCalculator();

            @Override
            public double distance(AGeoPoint m1, AGeoPoint m2) {
                double dist = distanceCalculator.distance(m1, m2);
                return dist * dist;
            }

            @Override
            public AGeoPoint scale(AGeoPoint p, double scale) {
                return p.scale(scale);
            }

            @Override
            public double dot(AGeoPoint p1, AGeoPoint p2) {
                return p1.dot(p2);
            }

            @Override
            public AGeoPoint subtract(AGeoPoint p1, AGeoPoint p2) {
                return p1.subtract(p2);
            }
        }

        double distance(T m1, T m2);

        T scale(T p, double scale);

        double dot(T p1, T p2);

        T subtract(T p1, T p2);
    }

    /**
     * Fills the unused slots of the prepared list; it never reaches the output, which reads only
     * the first preparedSize slots.
     */
    private final T fillValue;

    private final PointOps<T> distanceOps;

    public PathSimplifier(PointOps<T> distanceOps, T fillValue) {
        this.distanceOps = distanceOps;
        this.fillValue = fillValue;
    }

    private ArrayList<T> createFilledList(int size) {
        ArrayList<T> preparedPolyLine = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            preparedPolyLine.add(fillValue);
        }
        return preparedPolyLine;
    }

    /**
     * Marks the points between start and end that lie farther than epsilon from the
     * segment start-end, and continues recursively on both parts.
     *
     * @param result markers, set to 1 for each point to keep
     */
    private void simplifySegment(float epsilon, ArrayList<T> source, int start, int end, int[] result) {
        // With no point between start and end there is nothing to test.
        if (end <= start + 1) return;

        double maxDistSq = 0;
        int index = start;
        double epsilonSq = epsilon * epsilon;

        // The segment vector from start to end; diffSq is its squared length.
        T diff = distanceOps.subtract(source.get(end), source.get(start));

        double diffSq = distanceOps.dot(diff, diff);

        for (int i = start + 1; i < end; i++) {
            T point = distanceOps.subtract(source.get(i), source.get(start));
            double vec = distanceOps.dot(point, diff);
            double distanceSq;

            // A projection before start measures to start, one beyond end measures to end,
            // otherwise to the foot start + diff * (vec / diffSq).
            if (vec <= 0) {
                distanceSq = distanceOps.distance(source.get(i), source.get(start));
            } else if (diffSq <= vec) {
                distanceSq = distanceOps.distance(source.get(i), source.get(end));
            } else {
                T tempPoint = distanceOps.subtract(source.get(start), distanceOps.scale(diff, -(vec / diffSq)));
                distanceSq = distanceOps.distance(source.get(i), tempPoint);
            }

            // The strict comparison keeps the earliest of equally far points.
            if (!(distanceSq <= maxDistSq)) {
                maxDistSq = distanceSq;
                index = i;
            }
        }

        // The farthest point is kept only beyond epsilon, then both halves are searched; recursion
        // can go as deep as the number of prepared points.
        if (maxDistSq > epsilonSq) {
            result[index] = 1;
            simplifySegment(epsilon, source, start, index, result);
            simplifySegment(epsilon, source, index, end, result);
        }
    }

    /**
     * Computes a new list containing simplified entries using the Ramer-Douglas-Peucker algorithm.
     *
     * @param epsilon      Tolerance.
     *                     Higher values will simplify more, lower values less.
     * @param samplePoints List of points to be simplified.
     * @return List of points which has been simplified.
     */
    public ArrayList<T> simplify(float epsilon, ArrayList<T> samplePoints) {
        // null, empty and single-point lists come back as the same instance, not a copy.
        if (samplePoints == null || samplePoints.size() < 2) return samplePoints;

        int size = samplePoints.size();
        double epsilonSq = epsilon * epsilon;
        // Pre-filled so set() by index works while points are compacted to the front.
        ArrayList<T> preparedPolyLine = createFilledList(size);
        int[] markers = new int[size];
        ArrayList<T> destination = new ArrayList<T>();

        for (int i = 0; i < size; i++) {
            markers[i] = 0;
        }
        preparedPolyLine.set(0, samplePoints.get(0));

        int preparedSize = 1;
        int index;
        int j = 0;

        // Radial pre-filter: points closer than epsilon to the last kept point are dropped, e.g.
        // with epsilon 5 a point 4 away (16 < 25) is skipped.
        for (index = 1; index < size; index++) {
            double distance = distanceOps.distance(samplePoints.get(index), samplePoints.get(j));
            if (distance < epsilonSq) {
                continue;
            }
            preparedPolyLine.set(preparedSize, samplePoints.get(index));
            preparedSize++;
            j = index;
        }

        // Keeps the final point when the pre-filter dropped it, so the path still ends where it
        // did.
        if (j < index - 1) {
            preparedPolyLine.set(preparedSize, samplePoints.get(index - 1));
            preparedSize++;
        }

        // Both end points are always kept.
        markers[preparedSize - 1] = 1;
        markers[0] = 1;
        // The cast picks the List overload instead of the ArrayList one; both behave the same.
        simplifySegment(epsilon, (List<T>) preparedPolyLine, 0, preparedSize - 1, markers);

        for (index = 0; index < preparedSize; index++) {
            if (markers[index] != 1) {
                continue;
            }
            destination.add(preparedPolyLine.get(index));
        }

        return destination;
    }

    private void simplifySegment(float epsilon, List<T> source, int start, int end, int[] result) {
        // With no point between start and end there is nothing to test.
        if (end <= start + 1) return;

        double distanceSq;
        double maxDistSq = 0;
        int index = start;

        T diff = distanceOps.subtract(source.get(end), source.get(start));

        double diffSq = distanceOps.dot(diff, diff);

        for (int i = start + 1; i < end; i++) {
            T point = distanceOps.subtract(source.get(i), source.get(start));
            double vec = distanceOps.dot(point, diff);

            if (vec <= 0) {
                distanceSq = distanceOps.distance(source.get(i), source.get(start));
            } else if (diffSq <= vec) {
                distanceSq = distanceOps.distance(source.get(i), source.get(end));
            } else {
                T tempPoint = distanceOps.subtract(source.get(start), distanceOps.scale(diff, -(vec / diffSq)));
                distanceSq = distanceOps.distance(source.get(i), tempPoint);
            }

            if (!(distanceSq <= maxDistSq)) {
                maxDistSq = distanceSq;
                index = i;
            }
        }

        // Only a point beyond epsilon is kept, then both halves are searched.
        if (maxDistSq > epsilon * epsilon) {
            result[index] = 1;
            simplifySegment(epsilon, source, start, index, result);
            simplifySegment(epsilon, source, index, end, result);
        }
    }

    /**
     * Unchecked version: the source list must not be null or empty.
     */
    public ArrayList<T> simplifyUnchecked(float epsilon, ArrayList<T> source) {
        // No null or size check: an empty list throws at get(0), a single point comes back in a
        // new list.
        int size = source.size();
        double epsilonSq = epsilon * epsilon;
        ArrayList<T> preparedPolyLine = createFilledList(size);
        int[] markers = new int[size];
        ArrayList<T> destination = new ArrayList<T>();
        int preparedSize = 1;

        for (int i = 0; i < size; i++) {
            markers[i] = 0;
        }
        preparedPolyLine.set(0, source.get(0));

        int index;
        int j = 0;

        for (index = 1; index < size; index++) {
            double distance = distanceOps.distance(source.get(index), source.get(j));
            if (distance < epsilonSq) {
                continue;
            }
            preparedPolyLine.set(preparedSize, source.get(index));
            preparedSize++;
            j = index;
        }

        if (j < index - 1) {
            preparedPolyLine.set(preparedSize, source.get(index - 1));
            preparedSize++;
        }

        markers[preparedSize - 1] = 1;
        markers[0] = 1;
        // Calls the ArrayList overload; the result is the same as with the List overload.
        simplifySegment(epsilon, preparedPolyLine, 0, preparedSize - 1, markers);

        for (index = 0; index < preparedSize; index++) {
            if (markers[index] != 1) {
                continue;
            }
            destination.add(preparedPolyLine.get(index));
        }

        return destination;
    }
}
