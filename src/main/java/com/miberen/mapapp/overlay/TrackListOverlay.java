/*
 * Keeps a list of tracks, each split into per-segment draw records, and draws them as polylines
 * with start and end icons. addTrack records a track's id and color, wraps each segment of at
 * least two points in a TrackSegmentDraw and hands its points to a ZoomPointCache. The cache's
 * onComplete callback marks the record ready. drawOnMap remembers the MapView and draws ready,
 * visible records from the cache's points for the current zoom, clipped to the view box. Track ids
 * go to and from a Bundle, and restoreState drops ids named in the last removeTracks call;
 * drawScreen draws a fixed zigzag preview.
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
import com.miberen.mapapp.model.TrackSet;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.LineGeometry;
import com.miberen.mapapp.util.ZoomPointCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class TrackListOverlay extends Overlay {
    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
    private final int defaultColor;
    private ArrayList<TrackSegmentDraw> trackSegments;
    /**
     * Set by restoreState and only exposed through getRestoredIds.
     */
    private long[] restoredIds;
    /**
     * The last color given to setTrackColor, or defaultColor; only drawScreen uses it.
     */
    private int currentColor;
    private final Paint paint;
    private final LineGeometry renderer;
    private final PointF tmpPoint;
    private final BBox viewBox;
    private final WaypointIcons.Icon startIcon;
    private final WaypointIcons.Icon endIcon;
    /**
     * One entry per added track, in add order. The constructor and clear both assign a new list,
     * so it is not null, and it backs getTrackCount and saveState.
     */
    private ArrayList<Long> trackIds;
    /**
     * The color given to addTrack for each track id; getTrackColor falls back to defaultColor for
     * ids not found here.
     */
    private final HashMap<Long, Integer> trackColors;
    /**
     * Replaced rather than merged on each removeTracks call, so it holds only that call's ids.
     */
    private HashSet<Long> removedIds;
    /**
     * Set by drawOnMap; onComplete uses it to call cancelTileRequests.
     */
    private MapView mapView;

    /**
     * Draw state for one track segment. Several instances share a trackId when a track has several
     * segments. ready turns true only through onComplete, and drawSegments skips the segment
     * until then.
     */
    private final class TrackSegmentDraw implements ZoomPointCache.Callback {
        private final long trackId;
        private final ArrayList<GeoFix> points;
        private ZoomPointCache drawData;
        private boolean ready;
        private int color;
        private boolean visible;

        public TrackSegmentDraw(long trackId, ArrayList<GeoFix> trackPoints, int color) {
            this.trackId = trackId;
            this.points = trackPoints;
            this.color = color;
            this.visible = true;
        }

        public final void setColor(int color) {
            this.color = color;
        }

        @Override
        public void onComplete(ZoomPointCache pdg) {
            ready = true;
            // This is the outer overlay's field, so it reaches the view last drawn on. Before any
            // drawOnMap it is null, and nothing is called.
            MapView mv = mapView;
            if (mv != null) {
                mv.cancelTileRequests();
            }
        }

        public final void setVisible(boolean visible) {
            this.visible = visible;
        }

        public final boolean isVisible() {
            return visible;
        }

        public final void setDrawData(ZoomPointCache drawData) {
            this.drawData = drawData;
        }

        public final boolean isReady() {
            return ready;
        }

        public final ZoomPointCache getDrawData() {
            return drawData;
        }

        public final long getTrackId() {
            return trackId;
        }

        public final ArrayList<GeoFix> getPoints() {
            return points;
        }

        public final int getColor() {
            return color;
        }
    }

    private void drawTrack(Canvas c, BBox clippingBox, MapView mapView, ArrayList<AGeoPoint> geoPoints, int color) {
        // The paint is shared by every track, so its color is set on each call before the renderer
        // draws.
        paint.setColor(color);
        renderer.drawPolyline(c, mapView, clippingBox,
                              geoPoints, paint, null);
    }

    private void drawSegments(Canvas c, MapView mapView, Matrix m) {
        if (trackSegments == null) {
            return;
        } else {
            if (trackSegments.size() < 0) {
                return;
            } else {
                try {
                    // viewBox is passed to zoomToBox and normalized first. The same box clips
                    // every polyline and decides whether each end icon is drawn.
                    mapView.zoomToBox(viewBox);
                    viewBox.normalize();

                    for (TrackSegmentDraw drawData : trackSegments) {
                        if (!drawData.isReady() || drawData.getDrawData() == null || !drawData.isVisible()) {
                            continue;
                        }

                        ZoomPointCache pdg = drawData.getDrawData();
                        AGeoPoint first = pdg.getFirstPoint();
                        int zoom = mapView.getZoomLevel();
                        pdg = drawData.getDrawData();

                        // The cache picks the points from the zoom level and the map's base scale.
                        // A null or empty result skips the segment, icons included.
                        ArrayList<AGeoPoint> geoPoints = pdg.getPointsForZoom(zoom,
                                mapView.getBaseScale());
                        if (geoPoints != null && !geoPoints.isEmpty()) {
                            drawTrack(c, viewBox, mapView, geoPoints,
                                      drawData.getColor());
                            // Icons are placed through projectPoint with the matrix given to
                            // drawOnMap. first and last come from the cache, not from the
                            // zoom-filtered list.
                            if (first != null && viewBox.containsPoint(first)) {
                                projectPoint(mapView, first, m, tmpPoint);
                                startIcon.drawAtPoint(c, tmpPoint);
                            }

                            pdg = drawData.getDrawData();
                            AGeoPoint last = pdg.getLastPoint();
                            if (last != null && viewBox.containsPoint(last)) {
                                projectPoint(mapView, last, m, tmpPoint);
                                endIcon.drawAtPoint(c, tmpPoint);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The catch is outside the loop, so an exception skips the remaining segments
                    // in this pass; the error is only logged.
                    AppLog.logException(e);
                }
            }
        }
    }

    /**
     * Copies trackIds into a primitive array in add order, or returns null when there are none, in
     * which case saveState writes nothing.
     */
    private long[] getTrackIdArray() {
        long[] ids = null;
        if (trackIds != null) {
            if (trackIds.size() != 0) {
                ids = new long[trackIds.size()];
                int i = 0;

                for (Long e : trackIds) {
                    ids[i] = e.longValue();
                    ++i;
                }
            }
        }
        return ids;
    }

    public final int getTrackCount() {
        return this.trackIds != null ? this.trackIds.size() : 0;
    }

    public final void setStrokeWidth(float width) {
        this.paint.setStrokeWidth(width);
    }

    public final void setTrackColor(long trackId, int color) {
        // currentColor changes even for an unknown id, but segments are recolored only when the id
        // is registered. trackColors keeps the color from addTrack, so getTrackColor does not
        // reflect this call.
        this.currentColor = color;
        if (this.trackIds.contains(trackId)
                && this.trackSegments != null) {
            for (TrackSegmentDraw drawData : this.trackSegments) {
                if (drawData.getTrackId() == trackId) {
                    drawData.setColor(color);
                }
            }
        }

    }

    /**
     * Applies to every segment of the track, whether or not the id is in trackIds.
     */
    public final void setTrackVisible(long trackId, boolean visible) {
        if (this.trackSegments != null) {
            for (TrackSegmentDraw dd : trackSegments) {
                if (dd.getTrackId() == trackId) {
                    dd.setVisible(visible);
                }
            }
        }
    }

    @Override
    public void restoreState(Context ctx, Bundle savedInstanceState, String key) {
        super.restoreState(ctx, savedInstanceState, key);
        // ids is null when the key was never written; restoredIds then becomes null through the
        // assignment at the end.
        long[] ids = savedInstanceState.getLongArray(key);
        if (ids != null && removedIds != null) {
            // tracks removed in the meantime are not restored
            ArrayList<Long> restoredTrackIDs = new ArrayList<>();
            for (long trackId : ids) {
                if (!removedIds.contains(trackId)) {
                    restoredTrackIDs.add(Long.valueOf(trackId));
                }
            }

            // If every id was filtered out, restoredIds keeps its previous value, because the
            // early return skips the final assignment. For example, ids {3, 5, 7} with removedIds
            // {5} gives restoredIds {3, 7}.
            if (restoredTrackIDs.size() > 0) {
                int count = restoredTrackIDs.size();
                restoredIds = new long[count];
                for (int i = 0; i < count; i++) {
                    restoredIds[i] = restoredTrackIDs.get(i).longValue();
                }
            }
            return;
        }

        // Reached when there are no saved ids or no removal set; restoredIds is set to ids
        // unchanged.
        restoredIds = ids;
    }

    @Override
    public void drawScreen(Canvas c) {
        // For an 800×400 canvas, hcx=400, hcy=200, margin=min(400,200)/8=25 and size=400/4=100.
        // The three lines then run (25,375)→(300,100)→(500,300)→(775,25).
        int width = c.getWidth();
        int height = c.getHeight();
        float hcx = (float) width / 2.0F;
        float hcy = (float) height / 2.0F;
        float margin = Math.min(hcx, hcy) / 8f;

        float size = (float) Math.min(width, height) / 4.0F;
        paint.setColor(currentColor);
        float cx = hcx - size;
        float cy = hcy - size;
        c.drawLine(margin, (float) height - margin, cx, cy, paint);
        c.drawLine(cx, cy, hcx + size, hcy + size, paint);
        c.drawLine(hcx + size, hcy + size, (float) width - margin, margin, paint);
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix m) {
        this.mapView = mapView;
        drawSegments(c, mapView, m);
    }

    @Override
    public void saveState(Bundle outState, String key) {
        super.saveState(outState, key);
        long[] ids = getTrackIdArray();
        if (ids != null) {
            outState.putLongArray(key, ids);
        }
    }

    public final synchronized void addTrack(TrackSet track, int color) {
        if (track == null) {
            return;
        } else {
            int trackPoints = track.getPointCount();
            if (trackPoints < 2) {
                return;
            } else {
                // Tracks without an owner all share id -1, so only the first of them is accepted.
                long trackId = track.getOwner() != null ? track.getOwner().id : -1L;
                if (trackIds.contains(Long.valueOf(trackId))) {
                    return;
                } else {
                    // The id is recorded before the segment list is checked. A track whose segment
                    // list is null or empty still counts in getTrackCount and blocks a later add
                    // with the same id, and no color is stored for it.
                    trackIds.add(Long.valueOf(trackId));
                    if (trackSegments == null) {
                        trackSegments = new ArrayList<>();
                    }

                    ArrayList<TrackSet.TrackSegment> segmentsList = track.getSegments();
                    if (segmentsList != null) {
                        if (segmentsList.isEmpty()) {
                            return;
                        } else {
                            trackColors.put(Long.valueOf(trackId),
                                    Integer.valueOf(color));

                            for (TrackSet.TrackSegment trackSegment : segmentsList) {
                                ArrayList<GeoFix> segmentPoints = trackSegment.getPoints();
                                // Segments with fewer than two points are left out, since they
                                // cannot form a line.
                                if (segmentPoints != null && segmentPoints.size() > 1) {
                                    TrackSegmentDraw trackDrawData = new TrackSegmentDraw(trackId, segmentPoints, color);
                                    trackSegments.add(trackDrawData);
                                }
                            }

                            int j = trackSegments.size();

                            // This walks the whole list, so segments of earlier tracks also get a
                            // new ZoomPointCache and are loaded again, not only the ones just
                            // added. Their ready flag is not reset.
                            for (int k = 0; k < j; ++k) {
                                TrackSegmentDraw trackDrawData1 = this.trackSegments.get(k);
                                trackDrawData1.setDrawData(new ZoomPointCache());
                                ZoomPointCache pointCache = trackDrawData1.getDrawData();
                                pointCache.loadTrackPoints(trackDrawData1.getPoints(), trackDrawData1);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Ids unknown to the overlay still go into removedIds, so restoreState filters them as well.
     */
    public final synchronized void removeTracks(long[] trackIdsToRemove) {
        if (trackIdsToRemove != null) {
            if (trackIdsToRemove.length != 0) {
                removedIds = new HashSet<>();
                int i = 0;

                for (long trackId : trackIdsToRemove) {
                    trackIds.remove(Long.valueOf(trackId));
                    removedIds.add(Long.valueOf(trackId));
                    trackColors.remove(Long.valueOf(trackId));
                }

                // Matching records are collected first and removed afterwards, so removals do not
                // shift the index walk over trackSegments.
                ArrayList<TrackSegmentDraw> toRemovePlaceHolder = new ArrayList<>();
                int count = trackSegments != null ? trackSegments.size() : 0;

                for (; i < count; ++i) {
                    TrackSegmentDraw trackDrawData = trackSegments.get(i);
                    if (removedIds.contains(Long.valueOf(trackDrawData.getTrackId()))) {
                        toRemovePlaceHolder.add(trackDrawData);
                    }
                }

                for (TrackSegmentDraw trackDrawData : toRemovePlaceHolder) {
                    trackSegments.remove(trackDrawData);
                }

            }
        }
    }

    /**
     * Answers from the first segment with this id, while setTrackVisible sets every segment of a
     * track alike. Unknown ids give false.
     */
    public final boolean isTrackVisible(long trackId) {
        if (trackSegments == null) {
            return false;
        } else {
            for (TrackSegmentDraw drawData : trackSegments) {
                if (drawData.getTrackId() == trackId) {
                    return drawData.isVisible();
                }
            }
            return false;
        }
    }

    /**
     * Counts segment records, so a track split into three segments adds three.
     */
    public final int getSegmentCount() {
        return trackSegments != null ? this.trackSegments.size() : 0;
    }

    public final int getTrackColor(long trackId) {
        Integer color = trackColors.get(Long.valueOf(trackId));
        return color != null ? color.intValue() : defaultColor;
    }

    public final long[] getRestoredIds() {
        return restoredIds;
    }

    /**
     * A read-only view of the live list, so later adds and removes show through it. clear swaps in
     * a new list, which an earlier view does not follow.
     */
    public final List<Long> getTrackIdList() {
        return trackIds != null ? Collections.unmodifiableList(trackIds) : null;
    }

    /**
     * restoredIds, removedIds and currentColor are left as they are.
     */
    public final synchronized void clear() {
        trackSegments = null;
        trackIds = new ArrayList<>();
        trackColors.clear();
    }

    /**
     * paintColor becomes defaultColor, which is the starting currentColor and the fallback for
     * getTrackColor. The line color itself is set on each draw in drawTrack and drawScreen.
     */
    public TrackListOverlay(Context ctx, int startIconID, int endIconID, int paintColor, float strokeWidth) {
        super();
        defaultColor = paintColor;
        Paint linePaint = new Paint();
        linePaint.setColor(linePaint.getColor());
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        paint = linePaint;
        renderer = new LineGeometry();
        trackIds = new ArrayList<>();
        trackColors = new HashMap<>();
        currentColor = defaultColor;
        tmpPoint = new PointF();
        viewBox = new BBox();
        WaypointIcons wi = new WaypointIcons(ctx);
        WaypointIcons.Icon icon = wi.getIcon(startIconID);
        // An icon id that getIcon cannot resolve falls back to 100 for the start icon and 101 for
        // the end icon.
        if (icon == null) {
            icon = wi.getIcon(100);
        }

        startIcon = icon;
        icon = wi.getIcon(endIconID);
        if (icon == null) {
            icon = wi.getIcon(101);
        }

        endIcon = icon;
    }
}
