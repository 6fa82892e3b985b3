/*
 * Builds an altitude-over-distance profile from a list of located points. Each point gets its
 * running distance along the path, and ascent, descent, minimum and maximum altitude and total
 * distance are summed in the same pass. The work can run at once through compute, on an AsyncTask
 * through loadAsync, or be skipped by handing precomputed values to setData. After a profile is
 * built, getAltitudeAt interpolates linearly between neighbouring profile points, and the getters
 * expose the statistics.
 */
package com.miberen.mapapp.model;

import android.content.Context;
import android.os.AsyncTask;

import com.miberen.mapapp.CM;
import com.miberen.mapapp.util.DistanceCalculator;
import de.miberen.tilemapview.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Altitude over distance profile of a list of points.
 */
public final class ElevationProfile {

    /**
     * Profile Point.
     */
    public static final class ProfilePoint {
        private final double altitude;
        private final double distance;
        private final Locatable point;

        /**
         * The altitude is read once here, so later changes to the point's altitude do not show up
         * in the profile.
         */
        public ProfilePoint(Locatable gp, double distance) {
            this.point = gp;
            this.altitude = gp.getAltitude();
            this.distance = distance;
        }

        public ProfilePoint(double altitude, double distance) {
            this.point = null;
            this.altitude = altitude;
            this.distance = distance;
        }

        public final double getAltitude() {
            return altitude;
        }

        public final double getDistance() {
            return distance;
        }
    }

    public interface ProfileCallback {
        void onProfileReady(ElevationProfile profile);
    }

    /**
     * Compute the profile in a background thread.
     */
    private final class ProfileTask extends AsyncTask<Void, Void, ArrayList<ProfilePoint>> {

        private final ArrayList<? extends Locatable> data;
        private final ProfileCallback callback;
        /**
         * A separate profile filled on the worker thread; onPostExecute copies its fields after
         * doInBackground finishes, so the outer profile is not written while the background work
         * runs.
         */
        private ElevationProfile result;

        public ProfileTask(ArrayList<? extends Locatable> rawData, ProfileCallback callback) {
            if (rawData == null) throw new IllegalArgumentException("rawData must not be null!");

            this.data = rawData;
            this.callback = callback;
        }

        @Override
        protected ArrayList<ProfilePoint> doInBackground(Void... voids) {
            result = new ElevationProfile();
            return result.buildPoints(data, null);
        }

        @Override
        protected void onPostExecute(ArrayList<ProfilePoint> profilePoints) {
            // The statistics computed on the worker thread are copied here together with the
            // points, before the callback runs.
            descent = result.descent;
            ascent = result.ascent;
            minAltitude = result.minAltitude;
            maxAltitude = result.maxAltitude;
            totalDistance = result.totalDistance;
            valid = result.valid;
            points = profilePoints;
            if (callback != null) callback.onProfileReady(ElevationProfile.this);
        }
    }

    private ArrayList<ProfilePoint> points;
    private final DistanceCalculator calculator;
    private double descent;
    private double ascent;
    private double minAltitude;
    private double maxAltitude;
    private double totalDistance;
    private boolean valid;
    private int sourceType = -1;

    public static final Defaults EMPTY = new Defaults();

    /**
     * Has only a private constructor, so EMPTY is its only instance.
     */
    public static final class Defaults {
        private Defaults() {
        }
    }

    public ElevationProfile() {
        calculator = new DistanceCalculator();
    }

    /**
     * When bit value 2 of index is set, the supplied distances are dropped, so compute measures
     * each step from the coordinates instead.
     */
    public static ElevationProfile compute(ElevationProfile profile, ArrayList gPoints, HashMap dists, int index, Object obj) {
        if ((index & 2) != 0)
            dists = (HashMap) null;
        return profile.compute(gPoints, dists);
    }

    public final double getAltitudeAt(double distance) {
        if (points == null || points.size() == 0) return 0;

        if (distance == 0.0 && points.size() > 0) return points.get(0).getAltitude();

        int count = points.size();

        // Distances at or past the end clamp to the last point's altitude.
        if (distance >= totalDistance) return points.get(count - 1).getAltitude();

        // Linear scan from the second point to the first one whose cumulative distance reaches the
        // target; the point before it is the lower neighbour.
        int index = 1;
        ProfilePoint curr = null;
        while (index < count) {
            curr = points.get(index);
            if (curr.getDistance() >= distance) break;
            index++;
        }


        ProfilePoint prev = points.get(index - 1);


        // Example: prev at 100 m with altitude 200, curr at 300 m with altitude 240, target 150 m
        // gives fraction = 50/200 = 0.25 and a result of 200 + 40 × 0.25 = 210.
        double fraction = (distance - prev.getDistance()) / (curr.getDistance() - prev.getDistance());
        assert (fraction >= 0);
        assert (fraction <= 1);


        double prevAlt = prev.getAltitude();
        return prevAlt + (curr.getAltitude() - prevAlt) * fraction;
    }

    /**
     * Returns at once; points and statistics are only filled in just before the callback fires, so
     * callers should read them from there.
     */
    public final ElevationProfile loadAsync(ArrayList<? extends Locatable> gPoints, ProfileCallback cb) {
        ProfileTask pTask = new ProfileTask(gPoints, cb);
        pTask.execute();

        return this;
    }

    /**
     * Loads a profile computed elsewhere: alts and dists pair up by index, and the statistics are
     * taken as given rather than derived from the points. Unlike buildPoints, any non-empty list
     * counts as valid, even a flat one.
     */
    public final ElevationProfile setData(ArrayList<Double> alts, ArrayList<Double> dists, double totalDist, double minAlt, double maxAlt, double ascent, double descent) {
        points = new ArrayList<ProfilePoint>();
        assert (alts.size() == dists.size());
        int max = alts.size();
        for (int i = 0; i < max; i++) {
            points.add(new ProfilePoint(alts.get(i).doubleValue(), dists.get(i).doubleValue()));
        }
        valid = max > 0;
        totalDistance = totalDist;
        minAltitude = minAlt;
        maxAltitude = maxAlt;
        this.ascent = ascent;
        this.descent = descent;
        return this;
    }


    /**
     * Statistics are written to this instance, while the point list is returned for the caller to
     * store.
     */
    private ArrayList<ProfilePoint> buildPoints(ArrayList<? extends Locatable> gPoints, HashMap<Integer, Double> dists) {
        ArrayList<ElevationProfile.ProfilePoint> points = new ArrayList<ElevationProfile.ProfilePoint>();
        // Supplied distances are used only when there are at least two and one exists for each
        // point; entry i is the step from point i-1 to point i, so entry 0 is never read.
        boolean approximateDistances = (dists != null && dists.size() > 1) && dists.size() == gPoints.size();
        descent = 0;
        ascent = 0;
        totalDistance = 0;
        // Starting at the opposite extremes lets the first point set both max and min.
        maxAltitude = -Double.MAX_VALUE;
        minAltitude = Double.MAX_VALUE;
        int i = 0;
        Locatable prev = null;
        for (Locatable gp : gPoints) {
            double currAlt = gp.getAltitude();
            if (prev != null) {
                double d;
                if (approximateDistances) {
                    Double dd = dists.get(i);
                    d = dd;
                } else {
                    d = calculator.distance(prev, gp);
                }
                double diff = currAlt - prev.getAltitude();
                totalDistance += d;
                // Example: altitudes 100, 120, 110 give ascent 20 and descent 10, with min 100 and
                // max 120.
                if (diff > 0) ascent += diff;
                else if (diff < 0) descent += -diff;
            }
            maxAltitude = Math.max(maxAltitude, currAlt);
            minAltitude = Math.min(minAltitude, currAlt);

            points.add(new ProfilePoint(gp, totalDistance));

            prev = gp;
            i++;
        }
        // A valid profile needs at least one point and some change in altitude; an empty or flat
        // list is marked invalid.
        valid = points.size() > 0 && maxAltitude != minAltitude && maxAltitude != -Double.MAX_VALUE && minAltitude != Double.MAX_VALUE;
        return points;
    }

    public final ElevationProfile compute(ArrayList<? extends Locatable> gPoints, HashMap<Integer, Double> dists) {
        points = buildPoints(gPoints, dists);
        return this;
    }

    public final String getSourceName(Context ctx) {
        String srcName;
        // -1 is the initial value and, like any unlisted type, maps to the localized unknown
        // label.
        switch (this.sourceType) {
            case -1:
                srcName = ctx.getString(R.string.unknown);
                break;
            case 1:
                srcName = CM.lookup("gps");
                break;
            case 2:
                srcName = "SRTM/Mapworks";
                break;
            case 3:
                srcName = "Import";
                break;
            case 4:
                srcName = "Graphhopper";
                break;
            default:
                srcName = ctx.getString(R.string.unknown);
                break;
        }
        return srcName;
    }

    public final ArrayList<ProfilePoint> getPoints() {
        return points;
    }

    public final void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public final double getTotalDistance() {
        return totalDistance;
    }

    public final double getMinAltitude() {
        return minAltitude;
    }

    public final double getMaxAltitude() {
        return maxAltitude;
    }

    public final double getAscent() {
        return ascent;
    }

    public final double getDescent() {
        return descent;
    }

    public final int getSourceType() {
        return sourceType;
    }

    public final boolean isValid() {
        return valid;
    }

}
