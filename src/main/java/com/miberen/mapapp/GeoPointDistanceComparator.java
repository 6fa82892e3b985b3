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

        // The sign gives the order and the size is the larger distance truncated, e.g. 120.7 and
        // 30 give 120.
        int res = (int) Math.max(dist1, dist2);

        if(dist1 > dist2) {
            return res;
        }

        res = -res;
        return res;

    }
}
