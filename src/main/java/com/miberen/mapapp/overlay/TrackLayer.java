/*
 * Base for overlays that hold track data as a list of segments. Each segment carries its fixes,
 * track id and colour, plus a closed flag, a point list and four auxiliary point lists. Subclasses
 * read and replace the whole list through getSegments and setSegments. The getters return the
 * stored references, so callers share the same lists.
 */
package com.miberen.mapapp.overlay;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoFix;

import java.util.ArrayList;

/**
 * Base-class for track layers.
 *
 */
public abstract class TrackLayer extends Overlay {

    /**
     * Null until setSegments is called, so getSegments can return null.
     */
    private ArrayList<Segment> segments;

    /**
     * Track segment.
     */
    public static final class Segment {

        /**
         * Null until setPoints is called, unlike the auxiliary lists.
         */
        private ArrayList<AGeoPoint> points;

        /**
         * Defaults to false until setClosed is called.
         */
        private boolean closed;

        /**
         * Fixes, track id and color are set once in the constructor and cannot be replaced.
         */
        private final ArrayList<GeoFix> items;
        private final long trackId;
        private final int color;
        private ArrayList<AGeoPoint> auxPoints1;
        private ArrayList<AGeoPoint> auxPoints2;
        private ArrayList<AGeoPoint> auxPoints3;
        private ArrayList<AGeoPoint> auxPoints4;

        public Segment(ArrayList<GeoFix> items, long trackId, int color) {
            this.items = items;
            this.trackId = trackId;
            this.color = color;
            // The auxiliary lists start empty, so their getters return non-null lists unless a
            // setter replaces them.
            auxPoints1 = new ArrayList<AGeoPoint>();
            auxPoints2 = new ArrayList<AGeoPoint>();
            auxPoints3 = new ArrayList<AGeoPoint>();
            auxPoints4 = new ArrayList<AGeoPoint>();
        }

        /**
         * Stores the caller's list itself, so later changes to that list show through getPoints.
         */
        public final void setPoints(ArrayList<AGeoPoint> points) {
            this.points = points;
        }

        public final void setClosed(boolean closed) {
            this.closed = closed;
        }

        public final boolean isClosed() {
            return this.closed;
        }

        public final ArrayList<AGeoPoint> getPoints() {
            return this.points;
        }

        public final void setAuxPoints1(ArrayList<AGeoPoint> auxPoints1) {
            this.auxPoints1 = auxPoints1;
        }

        public final ArrayList<AGeoPoint> getAuxPoints1() {
            return this.auxPoints1;
        }

        public final void setAuxPoints2(ArrayList<AGeoPoint> auxPoints2) {
            this.auxPoints2 = auxPoints2;
        }

        public final ArrayList<AGeoPoint> getAuxPoints2() {
            return this.auxPoints2;
        }

        public final void setAuxPoints3(ArrayList<AGeoPoint> auxPoints3) {
            this.auxPoints3 = auxPoints3;
        }

        public final ArrayList<AGeoPoint> getAuxPoints3() {
            return this.auxPoints3;
        }

        public final void setAuxPoints4(ArrayList<AGeoPoint> auxPoints4) {
            this.auxPoints4 = auxPoints4;
        }

        public final ArrayList<AGeoPoint> getAuxPoints4() {
            return this.auxPoints4;
        }

        public final long getTrackId() {
            return this.trackId;
        }

        public final int getColor() {
            return this.color;
        }
    }

    public final ArrayList<Segment> getSegments() {
        return this.segments;
    }

    public final void setSegments(ArrayList<Segment> segments) {
        this.segments = segments;
    }
}
