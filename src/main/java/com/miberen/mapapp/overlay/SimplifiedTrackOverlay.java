/*
 * Draws tracks as polylines with start and end markers, and switches to a coarser copy of each
 * track's points as the map zooms out. addTrack registers a Segment right away, then a background
 * thread fills in its points. For tracks longer than 50 points, the thread also builds four
 * successively simplified copies, and it finally marks the segment closed. drawOnMap draws only
 * closed segments and keeps the MapView it was given, so the loader can call cancelTileRequests
 * when a track is ready. saveState writes the segments' track ids under the given key, and
 * restoreState only stores them for getSavedTrackIds.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.WaypointIcons;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.GeoFix;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.PathSimplifier;

import java.util.ArrayList;

/**
 * MapOverlay implementation to draw tracks on the MapView.
 */
public final class SimplifiedTrackOverlay extends TrackLayer {
    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
    private Paint paint = new Paint();
    private BBox viewBox = new BBox();
    private PointF tmpPoint = new PointF();
    private PointF tmpPointB = new PointF();
    private WaypointIcons.Icon startMarker;
    private WaypointIcons.Icon endMarker;
    private GeoUtils helper = new GeoUtils();
    /**
     * Only read in drawPolyline. When true, pairs of points whose line does not cross the clipping
     * box are skipped; when false, every pair is drawn.
     */
    private boolean filterEnabled;
    /**
     * Set by drawOnMap and read by the loader threads started in addTrack.
     */
    private MapView mapView;
    /**
     * Filled by restoreState; nothing in this class rebuilds segments from it.
     */
    private long[] savedTrackIds;

    /**
     * The start and end markers are fetched once here and reused for every segment.
     */
    public SimplifiedTrackOverlay(Context ctx) {
        WaypointIcons wi = new WaypointIcons(ctx);
        startMarker = wi.getIcon(100);
        endMarker = wi.getIcon(101);
    }

    // Maps the zoom level to the simplification level of a track (0 = all points)
    private int getZoomBucket(int zoom) {
        // A higher zoom shows more detail, so it gets a lower level: zoom 18 and up gives 0, 16–17
        // gives 1, 13–15 gives 2, 9–12 gives 3, and 8 or below gives 4. For example, zoom 14 picks
        // level 2.
        if (zoom > 17) {
            return 0;
        } else if (zoom > 15) {
            return 1;
        } else if (zoom > 12) {
            return 2;
        } else if (zoom > 8) {
            return 3;
        }

        return 4;
    }

    private void drawTracks(Canvas canvas, MapView mapView) {
        if (getSegments() == null)
            return;
        if (getSegments().size() < 0) {
            return;
        }

        try {
            // viewBox is handed to zoomToBox before any segment is drawn. The same box then does
            // the clipping and decides whether each end marker is drawn.
            mapView.zoomToBox(viewBox);

            for (Segment seg : getSegments()) {
                boolean closed;
                // closed is read under the segment's lock, the same lock the loader thread holds
                // when it sets it. So a segment still being filled is skipped until its points and
                // simplified copies exist.
                synchronized (seg) {
                    closed = seg.isClosed();
                }
                if (!closed) {
                    continue;
                }

                AGeoPoint startPoint = seg.getPoints().get(0);
                int trackSize = seg.getPoints().size();
                // Tracks of 50 points or fewer never get auxiliary lists in addTrack, so they
                // always use level 0, the full point list. Longer tracks use the zoom-based level;
                // for example, a 200-point track at zoom 10 draws getAuxPoints3().
                switch (trackSize > 50 ? getZoomBucket(mapView.getZoomLevel()) : 0) {
                    case 0:
                        drawPolyline(canvas, viewBox, mapView, seg.getPoints(), seg.getColor());
                        break;
                    case 1:
                        drawPolyline(canvas, viewBox, mapView, seg.getAuxPoints1(), seg.getColor());
                        break;
                    case 2:
                        drawPolyline(canvas, viewBox, mapView, seg.getAuxPoints2(), seg.getColor());
                        break;
                    case 3:
                        drawPolyline(canvas, viewBox, mapView, seg.getAuxPoints3(), seg.getColor());
                        break;
                    case 4:
                        drawPolyline(canvas, viewBox, mapView, seg.getAuxPoints4(), seg.getColor());
                        break;
                    default:
                        break;
                }
                // Markers are drawn after the line, so they sit on top of it. Both use the full
                // point list, so they mark the real first and last point whatever level was
                // chosen.
                if (viewBox.containsPoint(startPoint)) {
                    mapView.geoToPixel(startPoint, tmpPoint);
                    startMarker.drawAtPoint(canvas, tmpPoint);
                }

                ArrayList<AGeoPoint> points = seg.getPoints();
                AGeoPoint endPoint = points.get(trackSize - 1);
                if (viewBox.containsPoint(endPoint)) {
                    mapView.geoToPixel(endPoint, tmpPoint);
                    endMarker.drawAtPoint(canvas, tmpPoint);
                }
            }
        } catch (Exception e) {
            // The catch is outside the loop, so one failing segment ends this drawing pass for all
            // later segments; the error is only logged.
            AppLog.logException(e);
        }
    }

    /**
     * Projects each point and draws one line per consecutive pair, carrying the end pixel forward
     * as the next start. A null list or one with fewer than two points draws nothing.
     */
    private void drawPolyline(Canvas c, BBox clippingBox, MapView mapView, ArrayList<AGeoPoint> geoPoints, int color) {
        if (geoPoints == null) {
            return;
        } else {
            int cnt = geoPoints.size();
            if (cnt < 2) {
                return;
            } else {
                int i;
                paint.setColor(color);
                AGeoPoint startPoint = geoPoints.get(0);
                PointF startPixel = new PointF();
                mapView.geoToPixel(startPoint, startPixel);
                // stays true as long as no segment has been skipped, so the last end pixel can be reused
                boolean connected = true;

                for (i = 1; i < cnt; ++i) {
                    AGeoPoint endPoint = geoPoints.get(i);
                    boolean drawSegment = filterEnabled ? helper.segmentIntersects(startPoint, endPoint, clippingBox) : true;
                    if (drawSegment) {
                        // connected never turns true again. After the first skipped pair, every
                        // drawn pair reprojects its start point, because startPixel no longer
                        // holds the previous end.
                        if (!connected) {
                            mapView.geoToPixel(startPoint, startPixel);
                        }

                        mapView.geoToPixel(endPoint, tmpPointB);
                        c.drawLine(startPixel.x, startPixel.y, tmpPointB.x, tmpPointB.y, paint);
                        startPixel.x = tmpPointB.x;
                        startPixel.y = tmpPointB.y;
                    } else {
                        connected = false;
                    }

                    // startPoint advances even when the pair was skipped, so the next intersection
                    // test uses the real preceding point.
                    startPoint = endPoint;
                }

            }
        }
    }

    /**
     * Returns one value per segment, from getTrackId(), in segment order, or null when there are
     * none.
     */
    private long[] getTrackIds() {
        if (getSegments() != null) {
            if (getSegments().size() != 0) {
                int count = getSegments().size();
                long[] trackIds = new long[count];
                int i = 0;

                while (i < count) {
                    trackIds[i] = getSegments().get(i).getTrackId();
                    ++i;
                }
                return trackIds;
            }
        }
        return null;
    }

    @Override
    public void restoreState(Context ctx, Bundle savedInstanceState, String key) {
        super.restoreState(ctx, savedInstanceState, key);
        savedTrackIds = savedInstanceState.getLongArray(key);
    }

    @Override
    public void saveState(Bundle outState, String key) {
        super.saveState(outState, key);
        long[] tids = getTrackIds();
        // With no segments nothing is written, so a later getLongArray on this key gives null.
        if (tids != null) {
            outState.putLongArray(key, tids);
        }
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix m) {
        // Kept for the loader threads started in addTrack.
        this.mapView = mapView;
        this.drawTracks(c, mapView);
    }

    public synchronized void addTrack(final ArrayList<GeoFix> track, long trackId, int color) {
        final int count = track.size();
        // Tracks with fewer than two fixes are ignored and no segment is created.
        if (count >= 2) {
            if (getSegments() == null) {
                setSegments(new ArrayList<Segment>());
            }

            // The segment is listed before its points exist; drawTracks leaves it alone until the
            // loader marks it closed.
            final Segment segment = new Segment(track, trackId, color);
            getSegments().add(segment);
            segment.setPoints(new ArrayList<AGeoPoint>());
            // points are converted and simplified in the background
            Thread trackLoader = new Thread(new Runnable() {
                @Override
                public final void run() {
                    for (int i = 0; i < count; ++i) {
                        GeoFix tPoint = track.get(i);
                        segment.getPoints().add(tPoint.getGeoPoint());
                    }

                    if (count > 50) {
                        PathSimplifier dp = new PathSimplifier(new PathSimplifier.PointOps.GeoPointOps(), new AGeoPoint(0.0D, 0.0D));
                        // Each level is simplified from the previous one with a larger tolerance
                        // (5, 50, 100, 1000). The lists therefore shrink in step with
                        // getZoomBucket's levels 1 to 4.
                        segment.setAuxPoints1(dp.simplifyUnchecked(5.0F, segment.getPoints()));
                        segment.setAuxPoints2(dp.simplifyUnchecked(50.0F, segment.getAuxPoints1()));
                        segment.setAuxPoints3(dp.simplify(100.0F, segment.getAuxPoints2()));
                        segment.setAuxPoints4(dp.simplify(1000.0F, segment.getAuxPoints3()));
                    }

                    synchronized (segment) {
                        segment.setClosed(true);
                    }
                    // mapView is null if drawOnMap has not run yet, and then cancelTileRequests is
                    // not called.
                    MapView mv = mapView;
                    if (mv != null) {
                        mv.cancelTileRequests();
                    }
                }
            });
            trackLoader.start();
        }
    }

    public final long[] getSavedTrackIds() {
        return this.savedTrackIds;
    }

}
