package com.miberen.mapapp;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.util.DistanceCalculator;

import java.util.Comparator;

/**
 * Compares two geo locations by their distance to a reference point.
 */
class GeoPointDistanceComparator implements Comparator<AGeoPoint> {

    /**
     * Both must be set before sorting; they are read on every comparison.
     */
    double referenceLat;
    double referenceLon;

    private DistanceCalculator distCalc = new DistanceCalculator();


    @Override
    public int compare(AGeoPoint loc1, AGeoPoint loc2) {
        double dist1 = distCalc.distance(loc1, referenceLat, referenceLon);
        double dist2 = distCalc.distance(loc2, referenceLat, referenceLon);

        // The sign gives the order: negative, zero or positive as dist1 is less than, equal to
        // or greater than dist2.
        return Double.compare(dist1, dist2);

    }
}
