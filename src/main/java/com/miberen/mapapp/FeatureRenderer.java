/*
 * Draws a FeatureCollection onto a new bitmap with no map tiles behind it. The view is centered on
 * the collection's bounding box, with a zoom chosen to fit that box. Polygons, then paths, then
 * points are drawn through a private MapView that only projects coordinates with a Mercator
 * projection and clips lines to the bitmap edges. Size and background come from RenderSettings.
 * The scratch objects held by the renderer are reused on every render call.
 */
package com.miberen.mapapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.Overlay;
import com.miberen.mapapp.util.DistanceCalculator;
import com.miberen.mapapp.util.LineGeometry;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders {@link FeatureCollection}s to a bitmap without any base map.
 */
public final class FeatureRenderer {

    /**
     * Can be replaced with setSettings; render reads it on each call.
     */
    private RenderSettings settings = new RenderSettings();

    /**
     * Scratch points for isAreaVisible, reused so clipping creates no new objects.
     */
    private final PointF clipStart = new PointF();
    private final PointF clipEnd = new PointF();
    private final Path clipPath = new Path();
    /**
     * Receives the box center on each render, overwriting the previous value.
     */
    private final AGeoPoint centerReuse = new AGeoPoint();

    public final void setSettings(@NotNull RenderSettings settings) {
        Intrinsics.checkParameterIsNotNull(settings, "<set-?>");
        this.settings = settings;
    }

    @NotNull
    public final Bitmap render(@NotNull FeatureCollection ftCollection) {
        Intrinsics.checkParameterIsNotNull(ftCollection, "ftCollection");

        // A new ARGB_8888 bitmap is made on each call, so earlier results are never drawn over.
        Bitmap bmp = Bitmap.createBitmap(settings.getWidth(), settings.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bmp);

        // The color is split into channels so the canvas can be filled with its alpha included.
        c.drawARGB(Color.alpha(settings.getBackgroundColor()), Color.red(settings.getBackgroundColor()),
                Color.green(settings.getBackgroundColor()), Color.blue(settings.getBackgroundColor()));

        final BBox bbox = ftCollection.getBounds();
        MapView mv = new RenderMapView(settings.getWidth(), settings.getHeight());
        // The center must be set before getZoomForBox, because the zoom search measures ground
        // resolution at the center's latitude.
        mv.setMapCenter(bbox.getCenter(centerReuse));
        // On this view applyZoomLevel just stores the level. If the box is too large even at
        // zoom 1, the level becomes -1.
        mv.applyZoomLevel(mv.getZoomForBox(bbox));

        // Draw order sets layering: polygons at the bottom, paths over them, point markers on top.
        final ArrayList<PolygonOverlay> polygons = ftCollection.getPolygons();
        for (PolygonOverlay p : polygons) {
            p.draw(c, mv, bbox, clipPath);
        }

        final ArrayList<PolylineOverlay> paths = ftCollection.getPaths();
        for (PolylineOverlay p : paths) {
            p.draw(c, mv, bbox, clipPath);
        }

        final ArrayList<GeoObject<Unit>> points = ftCollection.getPoints();
        for (GeoObject<Unit> p : points) {
            // Points take Unit as their reuse argument because they need no clip path.
            p.draw(c, mv, bbox, Unit.INSTANCE);
        }

        return bmp;
    }

    /**
     * Defaults are a 256 by 256 opaque white bitmap. Only the background color has a setter.
     */
    public static final class RenderSettings {
        private int width = 256;
        private int height = 256;
        private int backgroundColor = Color.parseColor("#ffffffff");

        public final int getWidth() {
            return width;
        }

        public final void setBackgroundColor(int value) {
            backgroundColor = value;
        }

        public final int getHeight() {
            return height;
        }

        public final int getBackgroundColor() {
            return backgroundColor;
        }

    }

    /**
     * The {@link MapView} implementation used for rendering.
     *
     * Most methods are not implemented and just do nothing.
     */
    private final class RenderMapView implements MapView {

        private final int width;
        private final int height;

        /**
         * Supplies ground resolution and world pixel coordinates for the current center and zoom.
         */
        private final MercatorProjection projection = new MercatorProjection();

        private final LineGeometry clipper = new LineGeometry();
        private final DistanceCalculator distanceCalc = new DistanceCalculator();
        private final AGeoPoint corner0 = new AGeoPoint();
        private final AGeoPoint corner1 = new AGeoPoint();
        private final AGeoPoint corner2 = new AGeoPoint();
        private final AGeoPoint corner3 = new AGeoPoint();

        private final AGeoPoint center = new AGeoPoint();

        /**
         * World width in pixels at zoom z is 2^z times this value; the wrap logic in
         * projectToScreen depends on it.
         */
        private final int tileSize = 256;
        /**
         * Covers the whole bitmap. Used for containment tests in isAreaVisible and the wrap checks
         * in projectToScreen.
         */
        private final RectF viewRect;

        private final int halfWidth, halfHeight;
        private int zoomLevel;

        public RenderMapView(int width, int height) {
            this.width = width;
            this.height = height;
            this.viewRect = new RectF(0f, 0f, this.width, this.height);
            // Truncated to whole pixels. Example: width 255 gives 127.5, stored as 127.
            halfWidth = (int) (width / 2f);
            halfHeight = (int) (height / 2f);
        }

        @Override
        @Nullable
        public List<Overlay> getMapOverlays() {
            // This view has no overlays, so both overlay lists are null.
            return null;
        }

        @Override
        @Nullable
        public List<Overlay> getViewOverlays() {
            return null;
        }

        @Override
        public double getLatitude() {
            return center.getLatitude();
        }

        @Override
        public double getLongitude() {
            return center.getLongitude();
        }

        @Override
        public int getZoomLevel() {
            return zoomLevel;
        }

        /**
         * Tries zooms from 23 down to 1 and returns the first one, which is the most detailed,
         * where the view's ground size is strictly larger than the box on both axes. Example: if
         * the box is wider than the view at zoom 15 but not at zoom 16, it returns 15. It returns
         * -1 when even zoom 1 is too small.
         */
        public int getZoomForSize(float groundWidth, float groundHeight) {

            for (int z = 23; z >= 1; z--) {
                double mPerPx = projection.scaledGroundResolution(getLatitude(), z, tileSize, getBaseScale());
                double widthMeters = getWidth() * mPerPx;
                double heightMeters = getHeight() * mPerPx;
                if (widthMeters > groundWidth && heightMeters > groundHeight)
                    return z;
            }
            return -1;
        }

        @Override
        public int getZoomForBox(@NotNull BBox bbox) {
            Intrinsics.checkParameterIsNotNull(bbox, "bbox");

            // The fields are reused as buffers. These locals shadow them and hold what the BBox
            // methods return.
            AGeoPoint corner0 = bbox.toNorthWest(this.corner0);
            AGeoPoint corner1 = bbox.toNorthEast(this.corner1);
            AGeoPoint corner2 = bbox.toSouthWest(this.corner2);
            AGeoPoint corner3 = bbox.toSouthEast(this.corner3);

            double northDist = distanceCalc.distanceBetween(corner0, corner1);
            double southDist = distanceCalc.distanceBetween(corner2, corner3);
            // The wider of the north and south edges is used because the two edges can measure
            // different ground lengths at different latitudes. Taking the larger keeps the whole
            // box inside the view.
            double horizontalDist = Math.max(northDist, southDist);

            double westDist = distanceCalc.distanceBetween(corner0, corner2);
            double eastDist = distanceCalc.distanceBetween(corner1, corner3);
            // The larger of the west and east edges is used as the vertical extent for the same
            // reason.
            double verticalDist = Math.max(westDist, eastDist);

            return getZoomForSize((float) horizontalDist, (float) verticalDist);
        }

        @Override
        public int getTop() {
            return 0;
        }

        @Override
        public int getBottom() {
            return getHeight();
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        @Nullable
        public TileProvider getTileCache() {
            return null;
        }

        @Override
        @Nullable
        public TileProvider getTiledOverlayTileCache() {
            return null;
        }

        @Override
        public float getBaseScale() {
            // A fixed scale of 1 makes ground resolution depend only on latitude, zoom and
            // tileSize.
            return 1f;
        }

        @Override
        public void cancelTileRequests() {

        }

        @Override
        public int getUniqueTileZoomLevel() {
            return 0;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public float getRotation() {
            return 0f;
        }

        @Override
        public float getHeading() {
            return 0f;
        }

        @Override
        public float getOverZoomFactor() {
            return 1f;
        }

        @Override
        public void setDoDraw(boolean doDraw) {

        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public double getMetersPerPixel() {
            // Uses the stored zoom, which may be -1 when no zoom fit the box.
            return projection.scaledGroundResolution(getLatitude(), getZoomLevel(), tileSize, getBaseScale());
        }

        @Override
        @Nullable
        public PointF toPixel(double lat, double lon, @NotNull PointF reuse, boolean fromCenter) {
            Intrinsics.checkParameterIsNotNull(reuse, "reuse");
            // fromCenter is ignored; every projection is relative to the view's top-left corner.
            return projectToScreen(lat, lon, reuse);
        }

        @Override
        @Nullable
        public PointF locationToPixel(@NotNull Location loc, @NotNull PointF reuse) {
            Intrinsics.checkParameterIsNotNull(loc, "loc");
            Intrinsics.checkParameterIsNotNull(reuse, "reuse");
            return projectToScreen(loc.getLatitude(), loc.getLongitude(), reuse);
        }

        @Override
        @Nullable
        public PointF geoToPixel(@NotNull AGeoPoint gp, @NotNull PointF reuse) {
            Intrinsics.checkParameterIsNotNull(gp, "gp");
            Intrinsics.checkParameterIsNotNull(reuse, "reuse");
            return projectToScreen(gp.getLatitude(), gp.getLongitude(), reuse);
        }

        @Override
        @Nullable
        public AGeoPoint pixelToGeo(float x, float y, @NotNull AGeoPoint reuse) {
            Intrinsics.checkParameterIsNotNull(reuse, "reuse");
            // This view does not support converting pixels back to coordinates and always returns
            // null.
            return null;
        }

        @Override
        @NotNull
        public AGeoPoint clampToBounds(@NotNull AGeoPoint reuse) {
            Intrinsics.checkParameterIsNotNull(reuse, "reuse");
            // With no bounds to enforce, clamping copies the current center into reuse.
            AGeoPoint val = reuse.assign(center);
            Intrinsics.checkExpressionValueIsNotNull(val, "reuse.set(center)");
            return val;
        }

        @Override
        public void setTileCache(TileProvider tileCache) {
        }

        @Override
        public void setMapCenter(@NotNull AGeoPoint center) {
            Intrinsics.checkParameterIsNotNull(center, "center");
            this.center.assign(center);
        }

        @Override
        public void centerOn(double lat, double lng) {
            center.setLatLon(lat, lng);
        }

        @Override
        public void setBackgroundBitmap(@Nullable Bitmap bgBitmap) {

        }

        @Override
        public void captureSnapshot(@Nullable Bitmap bmp, int bmpWidth, int bmpHeight, float rotation, @Nullable ArrayList<Class<? extends Overlay>> excludeList) {

        }

        @Override
        public boolean isAreaVisible(double latN, double lonW, double latS, double lonE, @NotNull PointF reuse0, @NotNull PointF reuse1, boolean truncateToBBox) {
            Intrinsics.checkParameterIsNotNull(reuse0, "reuse0");
            Intrinsics.checkParameterIsNotNull(reuse1, "reuse1");

            // Projects the north-west and south-east corners to pixels, writing into the caller's
            // objects.
            toPixel(latN, lonW, reuse0, true);
            toPixel(latS, lonE, reuse1, true);

            boolean c0 = clipper.containsPoint(viewRect, reuse0);
            boolean c1 = clipper.containsPoint(viewRect, reuse1);

            if (c0 && c1) {
                return true;
            }
            else if (!c0 && c1) {
                // Only the end is inside, so the start is moved to where the segment crosses a
                // screen edge. An argument of 0 matches no edge code, so all four edges are tried.
                clipToScreenEdge(0, reuse0, reuse1, clipStart);
                reuse0.set(clipStart);
                return true;
            }
            else if (c0 && !c1) {
                // Only the start is inside, so the end is moved to the crossing point instead.
                clipToScreenEdge(0, reuse0, reuse1, clipEnd);
                reuse1.set(clipEnd);
                return true;
            }
            else if (!c0 && !c1) {
                // Both ends are outside. Continues only if the segment crosses the view, then
                // finds a first edge crossing and a second one on a different edge.
                if (clipper.clipSegment(reuse0, reuse1, viewRect)) {
                    int clippedSide0 = clipToScreenEdge(0, reuse0, reuse1, clipStart);
                    clipToScreenEdge(clippedSide0, reuse0, reuse1, clipEnd);

                    if (!truncateToBBox) {
                        reuse0.set(clipStart);
                        reuse1.set(clipEnd);
                        return true;
                    }
                    else {
                        // Whichever clip point lies nearer reuse0 becomes the new start, so the
                        // output keeps the segment's direction.
                        if (clipper.pointDistance(reuse0, clipStart) > clipper.pointDistance(reuse0, clipEnd)) {
                            reuse0.set(clipEnd);
                            reuse1.set(clipStart);
                        }
                        else {
                            reuse0.set(clipStart);
                            reuse1.set(clipEnd);
                        }
                        return true;
                    }
                }
            }
            // Reached when both ends are outside and the segment does not cross the view.
            return false;
        }

        @Override
        public void clearOverlays() {
        }

        @Override
        public void addOverlay(@NotNull Overlay overlay) {
        }

        @Override
        public boolean applyZoomLevel(int targetZoomLevel) {
            // Stores any value without bounds checks and always reports success.
            zoomLevel = targetZoomLevel;
            return true;
        }

        @Override
        public int getPendingRequests() {
            return 0;
        }

        private final PointF projectToScreen(double lat, double lon, @NotNull PointF reuse) {

            // A zero or negative size cannot be projected, so callers get null instead of a point.
            if (getWidth() <= 0 || getHeight() <= 0) {
                return null;
            }

            // 2^zoom tiles span the world, so the world is zf * tileSize pixels wide.
            int zf = zoomFactor(getZoomLevel());

            // Origin is the center's world pixel minus half the view, so the center lands at
            // (halfWidth, halfHeight). Example: width 256 and center at world x 1000 give originX
            // 872, so a point at world x 1000 maps to x 128.
            final double originX = projection.lonToWorldX(getLongitude(), getZoomLevel(), tileSize) - halfWidth;
            final double originY = projection.latToWorldY(getLatitude(), getZoomLevel(), tileSize) - halfHeight;

            final double lpx = projection.lonToWorldX(lon, getZoomLevel(), tileSize) - originX;
            final double lpy = projection.latToWorldY(lat, getZoomLevel(), tileSize) - originY;
            reuse.x = (float) lpx;
            reuse.y = (float) lpy;

            // Handles longitude wrap. A point off one side is shifted by one world width, and the
            // shift is kept only if it lands closer to that edge. Example: at zoom 1 the world is
            // 512 px, so x = -400 becomes 112, which is nearer the left edge.
            double nx = 0, wx = 0;
            if (reuse.x < viewRect.left) {
                // if we're outside, shift by one world width to see if we get closer
                wx = zf * tileSize;
                double difft = Math.abs(reuse.x - viewRect.left);
                nx = reuse.x + wx;
                if (Math.abs(nx - viewRect.left) < difft) {
                    reuse.x = (float) nx;
                }
            }
            else if (reuse.x > viewRect.right) {
                wx = zf * tileSize;
                double difft = Math.abs(reuse.x - viewRect.right);
                nx = reuse.x - wx;
                if (Math.abs(nx - viewRect.right) < difft) {
                    reuse.x = (float) nx;
                }
            }
            return reuse;
        }

        private int zoomFactor(int zoomLevel) {
            // For zoom -1 this gives (int) 0.5 = 0, so no wrap shift is applied.
            return (int) Math.pow(2, zoomLevel);
        }

        /**
         * Clip the line from p0 to p1 to the screen edge.
         *
         * @param lastCorner this edge is not checked
         * @param p0 start of the line
         * @param p1 end of the line
         * @param result receives the intersection point
         * @return 1 = left, 2 = right, 4 = bottom, 8 = top, -1 = no intersection
         */
        private int clipToScreenEdge(final int lastCorner, final PointF p0,
                                     final PointF p1, PointF result) {

            // Edges are tried in a fixed order, top, bottom, left, right, and the first crossing
            // wins. lastCorner skips the edge found by an earlier call, so two calls give two
            // different crossings.
            if (lastCorner != 8) {
                scratch1.set(0, 0);
                scratch2.set(getWidth(), 0);
                if (clipper.intersectLines(scratch1, scratch2, p0, p1, false, result)) {
                    return 8; // top
                }
            }
            if (lastCorner != 4) {
                scratch1.set(0, getHeight());
                scratch2.set(getWidth(), getHeight());
                if (clipper.intersectLines(scratch1, scratch2, p0, p1, false, result)) {
                    return 4; // bottom
                }
            }
            if (lastCorner != 1) {
                scratch1.set(0, 0);
                scratch2.set(0, getHeight());
                if (clipper.intersectLines(scratch1, scratch2, p0, p1, false, result)) {
                    return 1; // left
                }
            }
            if (lastCorner != 2) {
                scratch1.set(getWidth(), 0);
                scratch2.set(getWidth(), getHeight());
                if (clipper.intersectLines(scratch1, scratch2, p0, p1, false, result)) {
                    return 2; // right
                }
            }
            return -1;
        }

        /**
         * Shared by every clipToScreenEdge call to hold the current edge's endpoints.
         */
        private final PointF scratch1 = new PointF();

        private final PointF scratch2 = new PointF();

        @Override
        public boolean hasOverlay(@NotNull Overlay l) {
            return false;
        }

        @Override
        public boolean removeOverlay(@NotNull Overlay o) {
            return false;
        }

        @Override
        public void addOverlayToLayer(@NotNull Overlay overlay, @NotNull OverlayLayer l) {

        }

        @Override
        public void zoomToBox(@NotNull BBox bbox) {

        }

        @Override
        public void invalidateRect(@Nullable Rect rect) {

        }

        @Override
        public void invalidate() {

        }

    }
}
