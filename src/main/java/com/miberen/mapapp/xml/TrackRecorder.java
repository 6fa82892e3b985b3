/*
 * Collects the tracks and waypoints that a parser reports through the TrackBuilder callbacks.
 * Points go into the current segment of the current track set, and a segment is created on the
 * first point or by trackSegmentParsed. endTrack attaches a NamedPlace to the track set, stores it
 * and starts a fresh track with no segment. When enabled, a speed is derived from each timed point
 * and the previous timed one. getTracks runs a one-time pass over the stored tracks before
 * returning the live list.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.model.GeoFix;
import com.miberen.mapapp.model.NamedPlace;
import com.miberen.mapapp.model.TrackSet;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.DistanceCalculator;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.TrackMath;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Date;

/**
 * Track builder that collects the parsed tracks and waypoints.
 */
public final class TrackRecorder implements TrackBuilder {

    /**
     * Fixed at construction. When true, speedCalculator is created and endTrack marks visible
     * tracks as expanded.
     */
    private final boolean computeSpeed;
    private final ArrayList<TrackSet> tracks = new ArrayList<>();
    private boolean statsComputed;
    private int pointCount;
    private int segmentCount;
    /**
     * Never null, because endTrack replaces it with a new TrackSet, so points arriving before any
     * endTrack always have a track to go into.
     */
    private TrackSet currentTrack = new TrackSet();
    private TrackSet.TrackSegment currentSegment;
    /**
     * Last timed point seen while computeSpeed is on. endTrack does not reset it, so it carries
     * over into the next track.
     */
    private GeoFix lastPoint;

    private ArrayList<WayPoint> waypoints = new ArrayList<>();

    private final FormattedValue converter = new FormattedValue();

    /**
     * Constructor.
     *
     * @param computeSpeed If the speed should be computed.
     */
    public TrackRecorder(boolean computeSpeed) {
        this.computeSpeed = computeSpeed;
        if (this.computeSpeed) {
            speedCalculator = new DistanceCalculator();
        }
    }

    public TrackRecorder() {
        this(false);
    }

    private void setPointCount(int pointCount) {
        this.pointCount = pointCount;
    }

    public final ArrayList<WayPoint> getWaypoints() {
        return waypoints;
    }

    @Override
    public void addPoint(double lat, double lon, boolean doHasAltitude, double altitude,
                         Date time, boolean doHasSpeed, double speed,
                         boolean doHasAccuracy, double accuracy) {
        GeoFix tPoint = new GeoFix(lat, lon);
        if (doHasAltitude)
            tPoint.setAltitude((float) altitude);

        // The first point after construction or after endTrack opens a segment lazily.
        if (currentSegment == null) {
            currentSegment = new TrackSet.TrackSegment();
            assert currentTrack != null;
            currentTrack.addSegment(currentSegment);
            segmentCount++;
        }

        if (time != null) {
            tPoint.setTime(time.getTime());

            if (computeSpeed) {
                if (lastPoint != null && lastPoint.hasTime() && time.getTime() > lastPoint.getTime()) {
                    // The duration is in seconds. Fixes 10 000 ms and 50 m apart give 5 m/s. Equal
                    // or earlier times are skipped, so no speed is computed for them.
                    double duration = (time.getTime() - lastPoint.getTime()) / 1000d;
                    assert speedCalculator != null;
                    assert lastPoint != null;
                    double dist = speedCalculator.getDistance(lastPoint, tPoint);
                    double meterPerSecond = dist / duration;
                    String speedStr = UnitFormatter.INSTANCE.formatDistance(meterPerSecond, converter).toString();
                    AppLog.logAppMessage("Speed: " + speedStr);
                    tPoint.speed = (float) meterPerSecond;
                }
                // Only timed points advance lastPoint, so an untimed point between two timed ones
                // does not break the speed computation.
                lastPoint = tPoint;
            }
        }

        // A speed given by the source is set after the computed one and replaces it.
        if (doHasSpeed)
            tPoint.speed = (float) speed;


        if (doHasAccuracy) {
            tPoint.accuracy = (float) accuracy;
        }

        assert currentSegment != null;
        currentSegment.addPoint(tPoint);

        setPointCount(getPointCount() + 1);
    }

    @Override
    public void addWaypoint(WayPoint waypoint) {
        waypoint.setIndex(12);
        waypoints.add(waypoint);
    }

    private DistanceCalculator speedCalculator;
    private String name;

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void endTrack(String desc, String type, boolean visible, boolean isEditable, boolean isTracked, boolean hidden) {
        // A null description becomes an empty string in the NamedPlace.
        NamedPlace owner = new NamedPlace(desc != null ? desc : "", null, type);
        owner.setVisible(visible);
        owner.setEditable(isEditable);
        owner.setTracked(isTracked);
        owner.setHidden(hidden);
        owner.setExpanded(computeSpeed && visible);

        /*
         * For a track with exactly one segment, the duration of its
         * points becomes the sort order of the NamedPlace.
         */
        if (visible && currentTrack != null && currentTrack.getSegmentCount() == 1) {
            ArrayList<TrackSet.TrackSegment> segs = currentTrack.getSegments();
            TrackSet.TrackSegment firstSeg = segs.get(0);
            ArrayList<GeoFix> points = firstSeg.getPoints();

            int tCount = points.size();
            // A single point spans no time, so the sort order stays unset.
            if (tCount > 1) {
                GeoFix firstPoint = points.get(0);
                GeoFix lastPoint = points.get(tCount - 1);
                if (lastPoint.hasTime() && firstPoint.hasTime()) {
                    long duration = TrackMath.INSTANCE.getDuration(points);
                    owner.setSortOrder(duration);
                }
            }
        }

        assert currentTrack != null;
        currentTrack.setOwner(owner);
        tracks.add(currentTrack);
        // With currentSegment reset to null, the next addPoint opens the first segment of the new
        // track.
        currentTrack = new TrackSet();
        currentSegment = null;
    }

    @Override
    public int getPointCount() {
        return pointCount;
    }

    public int getTrackCount() {
        // A single stored track with no segments counts as zero tracks. Any other list reports its
        // real size.
        return tracks.size() == 1 && !tracks.get(0).hasSegments() ? 0 : tracks.size();
    }

    @Override
    public void trackSegmentParsed(String segmentName) {
        if (currentSegment != null) {
            // name the segment that ends here
            if (segmentName != null) {
                currentSegment.setName(segmentName);
            }
        }

        // A new segment is always opened. If endTrack follows right away, this segment stays empty
        // in the stored track.
        currentSegment = new TrackSet.TrackSegment();
        assert currentTrack != null;
        currentTrack.addSegment(currentSegment);

        segmentCount++;
    }

    /**
     * synchronized together with statsComputed makes removeEmptySegments run at most once per
     * recorder, even with concurrent callers. Tracks stored after the first call that found any
     * tracks are returned as they are.
     */
    public synchronized ArrayList<TrackSet> getTracks() {
        if (!tracks.isEmpty() && !statsComputed) {
            for (TrackSet track : tracks) {
                track.removeEmptySegments();
            }
            statsComputed = true;
        }
        return tracks;
    }
}
