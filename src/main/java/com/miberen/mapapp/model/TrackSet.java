/*
 * Groups track points into segments and caches bounding boxes at two levels. Each segment builds
 * its BBox from its points when first asked or after its points change, and the set unions the
 * segment boxes when first asked or after a segment is added. Both caches are rebuilt under a lock
 * on the list they cover. removeEmptySegments prunes segments that cannot have bounds.
 */
package com.miberen.mapapp.model;

import java.util.ArrayList;

public class TrackSet {

    public static class TrackSegment {
        private String name;
        private ArrayList<GeoFix> points;
        private BBox bounds;
        /**
         * Set by setPoints and addPoint; it tells getBounds to rebuild the box on the next call.
         */
        private boolean boundsStale;

        public TrackSegment() {
            points = new ArrayList<GeoFix>();
        }

        public ArrayList<GeoFix> getPoints() {
            return points;
        }

        public void setPoints(ArrayList<GeoFix> points) {
            this.points = points;
            boundsStale = true;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void addPoint(GeoFix pos) {
            points.add(pos);
            boundsStale = true;
        }

        /**
         * Fetches the bounds of this tracksegment. Can be null if the number of points is < 2.
         *
         * @return a BBox or null
         */
        public BBox getBounds() {
            // Fewer than two points yields null, so callers must handle segments without bounds.
            if (points == null || points.size() < 2)
                return null;
            // Locking the point list keeps two callers from rebuilding the cached box at the same
            // time.
            synchronized (points) {
                if (bounds == null || boundsStale) {
                    bounds = BBox.fromPoints(points);
                    boundsStale = false;
                }
            }
            return bounds;
        }
    }

    private ArrayList<TrackSegment> segments = new ArrayList<TrackSegment>();
    private BBox bounds;
    private boolean boundsStale;
    private NamedPlace owner;

    public TrackSet() {
    }

    public TrackSet(NamedPlace owner) {
        this.owner = owner;
    }

    public NamedPlace getOwner() {
        return owner;
    }

    public void setOwner(NamedPlace owner) {
        this.owner = owner;
    }

    public void addSegment(TrackSegment ts) {
        segments.add(ts);
        boundsStale = true;
    }

    public boolean hasSegments() {
        return segments != null && segments.size() > 0;
    }

    public ArrayList<TrackSegment> getSegments() {
        return segments;
    }

    public int getPointCount() {
        int count = 0;
        for (TrackSegment ts : segments) {
            // Reads the nested class's field directly and counts a null point list as zero.
            count += (ts.points != null ? ts.points.size() : 0);
        }
        return count;
    }

    public int getSegmentCount() {
        return (segments != null) ? segments.size() : 0;
    }

    public BBox getBounds() {
        synchronized (segments) {
            if (segments == null || segments.size() == 0) {
                return null;
            }
            if (bounds == null || boundsStale) {
                int count = segments.size();
                int i = 0;
                // union starts with the bounds of the first segment that has any
                BBox box = null;
                while (i < count) {
                    TrackSegment cts = segments.get(i);
                    if (cts != null && cts.getBounds() != null) {
                        // A new box is built from this segment's points instead of using its
                        // cached BBox, so the unions below act on a separate object.
                        box = BBox.fromPoints(cts.getPoints());
                        break;
                    }
                    i++;
                }
                if (box != null) {
                    // Skip past the seed segment; later segments without bounds are left out of
                    // the union.
                    i++;
                    if (i < count) {
                        do {
                            TrackSegment cts = segments.get(i);
                            BBox b = cts.getBounds();
                            if (b != null) {
                                box.union(b);
                            }
                        } while (++i < count);
                    }
                }

                // Null when no segment has at least two points; because bounds is then null, the
                // next call recomputes.
                bounds = box;
                boundsStale = false;
            }
        }
        return bounds;
    }

    /**
     * Remove all segments that have less than 2 points!
     */
    public void removeEmptySegments() {
        synchronized (segments) {
            final int sc = segments.size();
            ArrayList<TrackSegment> empties = new ArrayList<TrackSegment>();
            TrackSegment ts;
            ArrayList<GeoFix> points;
            // Segments are collected first and removed afterwards, so removals do not disturb the
            // index loop over segments.
            for (int i = 0; i < sc; i++) {
                ts = segments.get(i);
                points = ts.getPoints();
                if (points == null || points.size() < 2) {
                    empties.add(ts);
                }
            }
            for (TrackSegment empty : empties) {
                // Removal leaves the cached bounds valid, since segments with fewer than two
                // points never contributed to them.
                segments.remove(empty);
            }
        }
    }
}
