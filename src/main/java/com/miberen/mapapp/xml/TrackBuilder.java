package com.miberen.mapapp.xml;

import com.miberen.mapapp.model.WayPoint;

import java.util.Date;

/**
 * Receives the parsed content of a track file. A track consists of everything passed since the
 * previous endTrack call.
 */
public interface TrackBuilder {

    /**
     * A track segment has been parsed.
     *
     * @param name text or <code>null</code>
     */
    void trackSegmentParsed(String name);

    /**
     * This point has been parsed.
     *
     * @param lat           Latitude
     * @param lon           Longitude
     * @param hasAlt        <code>true</code> if we have an altitude.
     * @param alt           altitude.
     * @param time          set to <code>null</code> if no time is given.
     * @param hasSpeed      <code>true</code> if we have a speed.
     * @param speed         speed.
     * @param doHasAccuracy <code>true</code> if we have an accuracy.
     * @param accuracy      accuracy.
     */
    void addPoint(double lat, double lon, boolean hasAlt, double alt, Date time, boolean hasSpeed, double speed, boolean doHasAccuracy, double accuracy);

    /**
     * Add a <code>Waypoint</code>.
     *
     * @param waypoint the waypoint to add. Must not be <code>null</code>.
     */
    void addWaypoint(WayPoint waypoint);

    void setName(String name);

    /**
     * This track has ended.
     *
     * @param desc       set to <code>null</code> if not given.
     * @param type       set to <code>null</code> if not given.
     * @param visible    If the track is visible
     * @param isEditable If the track is editable
     * @param isTracked  If the track is tracked
     * @param hidden     If the track is hidden
     */
    void endTrack(String desc, String type, boolean visible, boolean isEditable, boolean isTracked, boolean hidden);

    /**
     * Return the number of points collected so far.
     *
     * @return The count of points collected so far.
     */
    int getPointCount();
}
