package com.miberen.mapapp.util;

import com.miberen.mapapp.model.Locatable;

/**
 * Angles on the sphere.
 */
public final class AngleCalculator {

    private AngleCalculator() {
    }

    /**
     * Initial and final great-circle bearings between two points.
     */
    public static final class Bearing {

        public static final class Result {
            private final double startBearing;
            private final double endBearing;

            Result(double startBearing, double endBearing) {
                this.startBearing = startBearing;
                this.endBearing = endBearing;
            }

            /**
             * Bearing at the start point, degrees clockwise from north in [0, 360).
             */
            public double getStartBearing() {
                return startBearing;
            }

            /**
             * Bearing on arrival at the end point, degrees clockwise from north in [0, 360).
             */
            public double getEndBearing() {
                return endBearing;
            }
        }

        /**
         * Identical points give 0 for both bearings.
         */
        public Result calculate(Locatable from, Locatable to) {
            double start = initialBearing(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
            double back = initialBearing(to.getLatitude(), to.getLongitude(), from.getLatitude(), from.getLongitude());
            return new Result(start, (back + 180d) % 360d);
        }

        private static double initialBearing(double lat1, double lon1, double lat2, double lon2) {
            double phi1 = Math.toRadians(lat1);
            double phi2 = Math.toRadians(lat2);
            double dLon = Math.toRadians(lon2 - lon1);
            double y = Math.sin(dLon) * Math.cos(phi2);
            double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
            double deg = Math.toDegrees(Math.atan2(y, x));
            return (deg + 360d) % 360d;
        }
    }
}
