/*
 * Tallies what a parse produced instead of building a track. The TrackBuilder callbacks addPoint,
 * addWaypoint, trackSegmentParsed and endTrack only raise counters and overwrite the latest names
 * and data flags, and coordinates are discarded. Results are read back through the getters, and
 * getDataType and hasData summarize the counts. As a Parcelable the summary can be written into an
 * Android Parcel and rebuilt by CREATOR, which relies on the Parcel constructor reading fields in
 * exactly the order writeToParcel writes them.
 */
package com.miberen.mapapp.xml;

import android.os.Parcel;
import android.os.Parcelable;

import com.miberen.mapapp.model.WayPoint;

import java.util.Date;

/**
 * Little help to analyze the data that we get from parsing.
 */
public final class AnalyzeDataCollector implements Parcelable, TrackBuilder {

    private int pointCount;
    private int segmentCount;
    private int routeCount;
    private int waypointCount;

    /**
     * Describes only the last added waypoint, see addWaypoint; starts false.
     */
    private boolean hasWaypointElevation;
    private boolean hasElevation;
    /**
     * These flags start false and are copied from the last endTrack call only.
     */
    private boolean hasTime;
    private boolean hasSpeed;
    private boolean hasAccuracy;

    private String name;
    private String routeName;
    private String wayPointName;

    private void setPointCount(int count) {
        this.pointCount = count;
    }

    private void setWaypointCount(int count) {
        this.waypointCount = count;
    }

    @Override
    public int getPointCount() {
        return pointCount;
    }

    public int getWaypointCount() {
        return waypointCount;
    }

    @Override
    public void addPoint(double lat, double lon, boolean hasAlt, double alt, Date ts, boolean hasSpeed, double speed,
                         boolean hasTimestamp, double timestamp) {
        // Only the count changes; position, altitude, time and speed arguments are dropped, so
        // hasElevation and the other track flags come solely from endTrack.
        setPointCount(getPointCount() + 1);
    }

    @Override
    public void addWaypoint(WayPoint wayPoint) {
        setWaypointCount(getWaypointCount() + 1);

        // Overwritten on every call, so it keeps the last waypoint's name.
        wayPointName = wayPoint.name;
        // Together with the next check this leaves the flag equal to the last waypoint's
        // hasAltitude(): waypoints with, with, without altitude end with false, while without,
        // with end with true.
        if (!hasWaypointElevation && wayPoint.hasAltitude()) {
            hasWaypointElevation = true;
        }
        if (!wayPoint.hasAltitude()) {
            hasWaypointElevation = false;
        }
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void endTrack(String name, String description, boolean hasTimestamps, boolean hasElevation, boolean hasSpeed, boolean hasAccuracy) {
        // Each ended track adds one route. Name and flags are overwritten, so they describe the
        // last track. The flags come in the order the parsers pass them (times, altitudes,
        // speeds, accuracies), as TrackRecorder reads them too.
        routeCount++;
        this.routeName = name;
        this.hasTime = hasTimestamps;
        this.hasElevation = hasElevation;
        this.hasSpeed = hasSpeed;
        this.hasAccuracy = hasAccuracy;
    }

    @Override
    public void trackSegmentParsed(String name) {
        // Only counts segments; the segment name is ignored.
        segmentCount++;
    }

    public final boolean hasWaypointElevation() {
        return hasWaypointElevation;
    }

    public final int getTrackCount() {
        return routeCount;
    }

    public final int getSegmentCount() {
        return segmentCount;
    }

    public AnalyzeDataCollector() {
    }

    /**
     * Reads in the order writeToParcel writes: three strings, then waypoint count, waypoint
     * elevation flag, route, point and segment counts, then the accuracy, elevation, time and
     * speed flags. Changing one side without the other shifts every later field.
     */
    public AnalyzeDataCollector(Parcel in) {
        name = in.readString();
        wayPointName = in.readString();
        routeName = in.readString();

        setWaypointCount(in.readInt());
        // Booleans travel as ints, 1 for true and 0 for false, so any positive value reads as
        // true.
        hasWaypointElevation = in.readInt() > 0;
        routeCount = in.readInt();
        setPointCount(in.readInt());
        segmentCount = in.readInt();
        hasAccuracy = in.readInt() > 0;
        hasElevation = in.readInt() > 0;
        hasTime = in.readInt() > 0;
        hasSpeed = in.readInt() > 0;

    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(wayPointName);
        dest.writeString(routeName);

        dest.writeInt(getWaypointCount());
        dest.writeInt(hasWaypointElevation ? 1 : 0);
        dest.writeInt(routeCount);
        dest.writeInt(getPointCount());
        dest.writeInt(segmentCount);
        dest.writeInt(hasAccuracy ? 1 : 0);
        dest.writeInt(hasElevation ? 1 : 0);
        dest.writeInt(hasTime ? 1 : 0);
        dest.writeInt(hasSpeed ? 1 : 0);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<AnalyzeDataCollector> CREATOR
            = new Parcelable.Creator<AnalyzeDataCollector>() {

        public AnalyzeDataCollector createFromParcel(Parcel in) {
            return new AnalyzeDataCollector(in);
        }

        public AnalyzeDataCollector[] newArray(int size) {
            return new AnalyzeDataCollector[size];
        }
    };

    public final boolean hasAccuracy() {
        return hasAccuracy;
    }

    public final boolean hasElevation() {
        return hasElevation;
    }

    public final boolean hasTime() {
        return hasTime;
    }

    public final boolean hasSpeed() {
        return hasSpeed;
    }

    public final String getName() {
        return name;
    }

    public final String getRouteName() {
        return routeName;
    }

    public final String getWayPointName() {
        return wayPointName;
    }

    /**
     * @return 3 for routes/tracks and waypoints, 1 for routes/tracks only, 2 for waypoints only, 0 for nothing
     */
    public final int getDataType() {
        // Any route, point or segment counts as track data. Example: 0 waypoints and 5 points give
        // 1; 2 waypoints and 1 ended track give 3.
        int type = 0;
        boolean hasWaypoints = getWaypointCount() > 0;
        boolean hasTracks = routeCount > 0 || getPointCount() > 0 || segmentCount > 0;

        if (hasWaypoints && hasTracks) {
            type = 3;
        } else if (hasTracks) {
            type = 1;
        } else if (hasWaypoints){
            type = 2;
        }

        return type;
    }

    public final boolean hasData() {
        // Unlike getDataType, segments alone are not considered, so a collector with only segments
        // reports no data yet a type of 1.
        return routeCount > 0 || getPointCount() > 0 || getWaypointCount() > 0;
    }

}
