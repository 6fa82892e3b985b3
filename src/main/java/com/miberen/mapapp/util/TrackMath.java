/*
 * Computes statistics over position fixes: total track length summed per segment, path length over
 * consecutive points, time span, a flattened point list and the largest accuracy value. The class
 * has no instance fields, so all callers share the single INSTANCE.
 */
package com.miberen.mapapp.util;

import com.miberen.mapapp.model.GeoFix;
import com.miberen.mapapp.model.TrackSet;
import com.miberen.mapapp.model.TrackSet.TrackSegment;

import java.util.ArrayList;

/**
 * Some statistics of a Track Set.
 *
 */
public final class TrackMath {

    public static final TrackMath INSTANCE = new TrackMath();

    private TrackMath() {
    }

    /**
     * Get the length of a TrackSet.
     */
    public double getTrackLength(TrackSet set) {
        // A null set and a set without segments both give 0, so the result cannot tell an empty
        // track from a missing one.
        if (set != null) {
            if (!set.hasSegments()) {
                return 0.0;
            }
        } else {
            return 0.0;
        }

        double len = 0d;
        // Each segment is measured on its own, so the gap between one segment's last point and the
        // next segment's first point is never counted.
        for (TrackSegment segment : set.getSegments()) {
            len += GeoUtils.pathLength(segment.getPoints());
        }

        return len;
    }

    public double getDistance(GeoFix loc0, GeoFix loc1) {
        return GeoUtils.distanceMeters(loc0.latitude, loc0.longitude, loc1.latitude, loc1.longitude);
    }

    public double getPathLength(ArrayList<GeoFix> points) {
        if (points != null) {
            // With fewer than two points there is no step to measure, so 0 is returned.
            if (points.size() < 2) {
                return 0.0;
            }
        } else {
            return 0.0;
        }


        double length = 0d;

        GeoFix cPoint = null;
        GeoFix last = points.get(0);
        int size = points.size();
        // Sums the distances between neighbouring points: for A, B and C the result is d(A,B) +
        // d(B,C).
        for (int n = 1; n < size; n++) {
            cPoint = points.get(n);
            length += getDistance(last, cPoint);
            last = cPoint;
        }

        return length;
    }

    /**
     * If the dataset allows it, the duration between the first and the last point will be calculated and returned.
     *
     * @return the calculated duration or <code>-1</code> if the duration could not be calculated.
     */
    public long getDuration(ArrayList<GeoFix> points) {
        if (points != null) {
            int size = points.size();
            if (size >= 2) {
                // Only the first and last fix are used. For example, times 1000 and 61000 give
                // 60000, in the units of the time field.
                long start = points.get(0).time;
                long end = points.get(size - 1).time;
                return end - start;
            }
        }

        return -1L;
    }

    public ArrayList<GeoFix> getTrackPoints(TrackSet track) {
        // This stays null when the track has no segments, so callers get null rather than an empty
        // list. A null track fails on the next line.
        ArrayList<GeoFix> trackPoints = null;

        ArrayList<TrackSegment> segments = track.getSegments();
        if (segments != null && segments.size() > 0) {
            trackPoints = new ArrayList<>();
            for (TrackSegment trackSegment : segments) {
                trackPoints.addAll(trackSegment.getPoints());
            }
        }

        return trackPoints;
    }

    public float getMaxAccuracy(ArrayList<GeoFix> points) {
        // -1 marks a null or empty list. Otherwise the maximum starts at 0, so a list whose
        // accuracies are all 0 or below returns 0.
        if (points == null || points.size() < 1) {
            return -1f;
        }

        float max = 0f;
        int size = points.size();
        for (int i = 0; i < size; i++) {
            GeoFix locDescr = points.get(i);
            if (locDescr.accuracy > max) {
                max = locDescr.accuracy;
            }
        }

        return max;
    }
}
