/*
 * Draws a set of stored routes onto a map canvas. loadRoutes replaces the route list with points
 * and an optional contour from RouteStore, and builds a ZoomPointCache for each. drawOnMap then
 * takes every visible route in turn: it strokes the contour if its cache is ready, or else the
 * zoom-reduced route line. Next it draws spaced dots and the start and end icons, and last a
 * labelled current-point disc with a dashed line from the device location. Route ids and the
 * current point go into a Bundle, and on restore the routes load before the point so its label can
 * be found.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.Overlay;
import com.miberen.mapapp.util.ColorUtil;
import com.miberen.mapapp.util.LineGeometry;
import com.miberen.mapapp.util.ZoomPointCache;
import com.miberen.mapapp.views.CompassShapes;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Overlay to render routes and their points on the map.
 */
public final class P2PRouteOverlay extends Overlay implements ZoomPointCache.Callback {

    /**
     * Shared factory that builds overlays from the saved route color and line-width preferences.
     */
    public static final RouteOverlayFactory factory = new RouteOverlayFactory();

    private final Context appContext;

    /**
     * Its color is reset to each route's color while that route is drawn, so it does not keep one
     * value between draws.
     */
    private final Paint strokePaint = new Paint();
    /**
     * Translucent first-palette color used for route dots, the preview dots and the current-point
     * disc.
     */
    private final Paint fillPaint = new Paint();
    private final Paint textPaint = new Paint();
    /**
     * Draws the dashed line from the device location to the current point.
     */
    private final Paint dashPaint = new Paint();
    private float circleRadius;

    private final WaypointIcons.Icon startMarker;
    private final WaypointIcons.Icon endMarker;

    /**
     * Route palette whose slot 0 is replaced by the constructor color; routes take colors by load
     * position, wrapping with the modulo in colorAt.
     */
    private final int[] colors;

    /**
     * Lower bound for the dot radius, also added to the current-point disc radius.
     */
    private float minRadius;
    /**
     * Smallest pixel gap between two drawn route dots; updateRadii keeps it at twice circleRadius.
     */
    private float minSpacing;

    private final Rect textBounds = new Rect();

    /**
     * Replaced as a whole by loadRoutes; list order decides each route's palette color.
     */
    private final ArrayList<RouteItem> routes = new ArrayList<>();
    /**
     * Scratch outputs for geo-to-pixel conversion, overwritten by every drawing step.
     */
    private final PointF tmpPoint = new PointF();
    private final PointF tmpPoint2 = new PointF();

    private final Path path = new Path();

    private Location location;
    private AGeoPoint currentPoint;
    private String pointLabel;
    /**
     * labelRadius and labelOffsetY are derived from the label text size in setCurrentPoint.
     */
    private int labelRadius;
    private int labelOffsetY;

    /**
     * Filled by mapView.zoomToBox at the start of each drawOnMap and used to skip points off
     * screen.
     */
    private final BBox visibleBox = new BBox();

    /**
     * Holds one loaded route: its raw points, optional contour points, bounds, and a zoom cache
     * for each point list.
     */
    private static final class RouteItem {

        private boolean visible;
        private int color;
        private long routeId;
        private int pointCount;
        private ArrayList<AGeoPoint> points;
        private ArrayList<AGeoPoint> extraPoints;
        private BBox bounds;
        private ZoomPointCache pointGroup;
        private ZoomPointCache extraGroup;

        public RouteItem(int color) {
            this.color = color;
            visible = true;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public long getRouteId() {
            return routeId;
        }

        public void setRouteId(long routeId) {
            this.routeId = routeId;
        }

        public ArrayList<AGeoPoint> getPoints() {
            return points;
        }

        public void setPoints(ArrayList<AGeoPoint> points) {
            this.points = points;
        }

        public int getPointCount() {
            return pointCount;
        }

        public void setPointCount(int pointCount) {
            this.pointCount = pointCount;
        }

        public BBox getBounds() {
            return bounds;
        }

        public void setBounds(BBox bounds) {
            this.bounds = bounds;
        }

        public ZoomPointCache getPointGroup() {
            return pointGroup;
        }

        public void setPointGroup(ZoomPointCache pointGroup) {
            this.pointGroup = pointGroup;
        }

        public ArrayList<AGeoPoint> getExtraPoints() {
            return extraPoints;
        }

        public ZoomPointCache getExtraGroup() {
            return extraGroup;
        }

        public void setExtraGroup(ZoomPointCache extraGroup) {
            this.extraGroup = extraGroup;
        }

        public void setExtraPoints(ArrayList<AGeoPoint> extraPoints) {
            this.extraPoints = extraPoints;
        }
    }

    /**
     * Pixel position of the last dot drawn in drawSegmentPoints, used to enforce minSpacing.
     */
    private final PointF lastDrawnPoint = new PointF();

    /**
     * Route overlay with the default start and end icons (types 100 and 101).
     */
    public P2PRouteOverlay(Context ctx, int color, float lineWidth) {
        this(ctx, color, lineWidth, 100, 101);
    }

    /**
     * Main constructor.
     *
     * @param ctx the current context.
     */
    public P2PRouteOverlay(Context ctx, int color, float lineWidth, int startIconType, int endIconType) {
        super();

        // Keeps the application context for later RouteStore lookups instead of the passed
        // context.
        Context cacheCtx = ctx.getApplicationContext();
        appContext = cacheCtx;

        WaypointIcons icons = new WaypointIcons(ctx);
        startMarker = icons.getIcon(startIconType);
        endMarker = icons.getIcon(endIconType);

        Resources res = ctx.getResources();
        colors = res.getIntArray(R.array.color_palette_route);
        // Putting the caller's color in slot 0 makes the first loaded route use it.
        colors[0] = color;
        minRadius = res.getDimension(R.dimen.dip2);
        // Needs minRadius set first, since the dot radius is clamped to it.
        updateRadii(lineWidth);

        strokePaint.setAntiAlias(true);
        strokePaint.setColor(colors[0]);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(lineWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setShadowLayer(res.getDimension(R.dimen.overlay_shadow_radius),
                res.getDimension(R.dimen.overlay_shadow_dx),
                res.getDimension(R.dimen.overlay_shadow_dy),
                ContextCompat.getColor(ctx, R.color.shadow));

        // Alpha 174 of 255 makes the fill about 68% opaque.
        fillPaint.setColor(ColorUtil.withAlpha(colors[0], 174));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(res.getDimension(R.dimen.dp16));
        textPaint.setColor(0xffeeeeee);
        textPaint.setTextAlign(Paint.Align.CENTER);

        dashPaint.setColor(ContextCompat.getColor(ctx, R.color.track_blue));
        dashPaint.setAntiAlias(true);
        dashPaint.setPathEffect(CompassShapes.instance.createDashEffect(
                res.getDimension(R.dimen.dip1)));
    }

    private void updateRadii(float lineWidth) {
        // Example: with minRadius 3 and width 4 the radius is 3.8 and the spacing 7.6; with width
        // 2 the product 1.9 is raised to 3, giving spacing 6.
        circleRadius = Math.max(minRadius, lineWidth * 0.95f);
        minSpacing = 2 * circleRadius;
    }

    private int colorAt(int i) {
        // With a palette of n colors, the route at position n reuses colors[0].
        return this.colors[i % colors.length];
    }

    /**
     * Set the width of the route lines.
     *
     * @param width the new width.
     */
    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        // Dot size and spacing follow the line width, so both are recomputed here.
        updateRadii(width);
    }

    /**
     * Set a color of the route color palette.
     *
     * @param idx   the palette index
     * @param color the new color.
     */
    public void setRouteColor(int idx, int color) {
        // Indices outside the palette are ignored.
        if (idx >= 0 && idx < colors.length) {
            this.colors[idx] = color;

            // Only slot 0 drives the paints and the already loaded first route; other slots affect
            // routes loaded later.
            if (idx == 0) {
                if (routes != null && routes.size() > 0)
                    routes.get(0).setColor(color);

                strokePaint.setColor(color);
                fillPaint.setColor(ColorUtil.withAlpha(color, 174));
            }
        }
    }

    /**
     * Set the visibility for a route.
     *
     * @param routeId the route id.
     * @param visible the visibility.
     */
    public void setRouteVisible(long routeId, boolean visible) {
        // Every route with a matching id is updated, not just the first.
        for (RouteItem ri : routes) {
            if (ri.getRouteId() == routeId) {
                ri.setVisible(visible);
            }
        }
    }

    /**
     * Check if a route is visible.
     *
     * @param routeId the route id.
     * @return "true" if visible - else "false".
     */
    public boolean isRouteVisible(long routeId) {
        // Returns the first match; an unknown id reports false.
        for (RouteItem ri : routes) {
            if (ri.getRouteId() == routeId) {
                return ri.isVisible();
            }
        }
        return false;
    }

    /**
     * Remove the routes matching the given ids.
     *
     * @param routeIds the route ids.
     */
    public synchronized void removeRoutes(ArrayList<Long> routeIds) {
        // A null or empty list leaves the routes unchanged.
        if (routeIds == null || routeIds.size() == 0) return;

        // Matches are collected first and removed afterwards, because removing while iterating
        // would throw ConcurrentModificationException.
        ArrayList<RouteItem> rem = new ArrayList<>();
        synchronized (routes) {
            for (RouteItem ri : routes) {
                if (routeIds.contains(ri.getRouteId())) {
                    rem.add(ri);
                }
            }
            routes.removeAll(rem);
        }
    }

    /**
     * Get the number of routes.
     *
     * @return the number of routes.
     */
    public int getRouteCount() {
        return routes.size();
    }

    /**
     * Get the color for the route with the given id.
     *
     * @param id the route id.
     * @return the color or -1 if routeid was not found.
     */
    public int colorForId(long id) {
        for (RouteItem ri : routes) {
            if (ri.getRouteId() == id) {
                return ri.getColor();
            }
        }
        return -1;
    }

    /**
     * Load the routes matching the given ids.
     *
     * @param ids list of route ids
     * @return the unified bounds of all the routes or <code>null</code> if no routes were
     * loaded
     */
    public BBox loadRoutes(long[] ids) {
        // A null or empty array returns null and keeps the current routes.
        if (ids == null || ids.length == 0) return null;

        BBox retVal = null;
        synchronized (routes) {
            // Clearing first makes the given ids replace any earlier set.
            routes.clear();

            RouteStore rs = RouteStore.Companion.getInstance(appContext);

            int counter = 0;
            for (long routeId : ids) {
                // The running counter gives each route the palette color for its position in ids.
                RouteItem rdi = new RouteItem(colorAt(counter++));
                rdi.setRouteId(routeId);

                rdi.setPoints(rs.getPoints(routeId));
                ArrayList<AGeoPoint> pList = rdi.getPoints();
                // A route with no points gets count 0, null bounds and no point cache, so it only
                // draws its contour, if any.
                rdi.setPointCount(pList != null ? pList.size() : 0);
                rdi.setExtraPoints(rs.getContour(routeId));

                rdi.setBounds((rdi.getPointCount() > 0) ?
                        BBox.fromPoints(rdi.getPoints()) : null);

                if (rdi.getPointCount() > 0) {
                    rdi.setPointGroup(new ZoomPointCache());
                    // This overlay is passed as callback, but onComplete does nothing; drawing
                    // polls isReady instead.
                    rdi.getPointGroup().loadPoints(rdi.getPoints(), this);
                } else {
                    rdi.setPointGroup(null);
                }

                if (rdi.getExtraPoints() != null) {
                    rdi.setExtraGroup(new ZoomPointCache());
                    rdi.getExtraGroup().loadPoints(rdi.getExtraPoints(), this);
                } else {
                    rdi.setExtraGroup(null);
                }

                routes.add(rdi);

                // Route bounds are combined in load order into the box that is returned.
                if (retVal == null) {
                    retVal = rdi.getBounds();
                } else {
                    retVal.union(rdi.getBounds());
                }
            }
        }

        return retVal;
    }

    /**
     * Get all route ids.
     *
     * @return all route ids.
     */
    public List<Long> getRouteIds() {
        List<Long> retVal = new ArrayList<>();
        int size = routes.size();
        for (int i = 0; i < size; i++) {
            retVal.add(routes.get(i).getRouteId());
        }
        return retVal;
    }

    /**
     * Draw the current point indicator
     *
     * @param c       canvas to draw on
     * @param mapView {@link MapView} to draw on
     */
    private void drawCurrentPoint(Canvas c, MapView mapView) {
        if (currentPoint == null) return;

        // isAreaVisible fills tmpPoint and tmpPoint2 with the pixel positions of both ends, and
        // the dashed line is drawn only when a location is known and the call returns true.
        if (location != null &&
                mapView.isAreaVisible(location.getLatitude(), location.getLongitude(),
                        currentPoint.getLatitude(), currentPoint.getLongitude(),
                        tmpPoint, tmpPoint2, true)) {
            path.reset();
            path.moveTo(tmpPoint.x, tmpPoint.y);
            path.lineTo(tmpPoint2.x, tmpPoint2.y);
            c.drawPath(path, dashPaint);
        }

        if (visibleBox.containsPoint(currentPoint)) {
            Paint.Style s = strokePaint.getStyle();
            strokePaint.setStyle(Paint.Style.FILL);
            mapView.geoToPixel(currentPoint, tmpPoint);
            // Disc radius fits the label. Example: text 20 px wide and 12 px high gives
            // labelRadius 10, so the radius is 10 + minRadius.
            c.drawCircle(tmpPoint.x, tmpPoint.y, labelRadius + minRadius, fillPaint);

            // Shifting the baseline down by half the text height centers the label vertically on
            // the disc.
            if (pointLabel != null)
                c.drawText(pointLabel, tmpPoint.x, tmpPoint.y + labelOffsetY, textPaint);

            strokePaint.setStyle(s);
        }
    }

    private void drawEndpoint(Canvas c, MapView mapView, BBox bbox, AGeoPoint gp, WaypointIcons.Icon marker) {
        if (bbox.containsPoint(gp)) {
            mapView.geoToPixel(gp, tmpPoint);
            marker.drawAt(c, tmpPoint.x, tmpPoint.y);
        }
    }

    /**
     * Returns true when a ready contour was drawn, so drawOnMap skips the plain route line.
     */
    private boolean drawSegmentShape(Canvas c, MapView mapView, RouteItem rdi, BBox bbox) {
        if (rdi.getExtraGroup() != null && rdi.getExtraGroup().isReady()) {
            strokePaint.setColor(rdi.getColor());
            ArrayList<AGeoPoint> list = rdi.getExtraGroup().getPointsForZoom(mapView.getZoomLevel(), mapView.getBaseScale());
            lineDrawer.drawPolyline(c, mapView, bbox, list, strokePaint, null);
            return true;
        }

        return false;
    }

    /**
     * If the cache is not ready yet, nothing is drawn for this route on this frame.
     */
    private void drawSegmentOverlay(Canvas c, MapView mapView, RouteItem rdi, BBox bbox) {
        if (rdi.getPointGroup() != null) {
            if (rdi.getPointGroup().isReady()) {
                strokePaint.setColor(rdi.getColor());
                ArrayList<AGeoPoint> list = rdi.getPointGroup().getPointsForZoom(mapView.getZoomLevel(), mapView.getBaseScale());
                lineDrawer.drawPolyline(c, mapView, bbox, list, strokePaint, null);
            }
        }
    }

    private final LineGeometry lineDrawer = new LineGeometry();

    /**
     * Dots a route's zoom-reduced points, skipping any within minSpacing pixels of the last dot
     * drawn, and places start and end icons.
     */
    private void drawSegmentPoints(Canvas c, MapView mapView, RouteItem rdi, BBox bbox) {
        if (rdi.getPointGroup() == null) return;
        if (!rdi.getPointGroup().isReady()) return;

        ArrayList<AGeoPoint> list = rdi.getPointGroup().getPointsForZoom(mapView.getZoomLevel(), mapView.getBaseScale());
        boolean doneFirst = false;
        int size = list != null ? list.size() : 0;

        for (int i = 0; i < size; i++) {
            AGeoPoint gp = list.get(i);
            if (bbox.containsPoint(gp)) {
                mapView.geoToPixel(gp, tmpPoint);
                if (doneFirst) {
                    // Example: with minSpacing 7.6 and visible points at x 0, 5 and 10 on one row,
                    // the dot at 5 is skipped (gap 5) and the dot at 10 is drawn (gap 10).
                    if (lineDrawer.pointDistance(lastDrawnPoint, tmpPoint) > minSpacing) {
                        c.drawCircle(tmpPoint.x, tmpPoint.y, circleRadius, fillPaint);
                        lastDrawnPoint.set(tmpPoint);
                    }
                } else {
                    c.drawCircle(tmpPoint.x, tmpPoint.y, circleRadius, fillPaint);
                    lastDrawnPoint.set(tmpPoint);
                    doneFirst = true;
                }
            }

            // Start and end icons depend on list position, not on whether a dot was drawn; a
            // one-point list gets both icons.
            if (i == 0) {
                drawEndpoint(c, mapView, bbox, gp, startMarker);
            }
            if (i == size - 1) {
                drawEndpoint(c, mapView, bbox, gp, endMarker);
            }
        }
    }

    /**
     * Draw a preview symbol of the overlay onto the given canvas.
     *
     * @param c the Canvas to draw on.
     */
    @Override
    public void drawScreen(Canvas c) {
        // Example for a 100 x 100 canvas: cords 6.25 and r 25, so the lines run (6.25,93.75) to
        // (25,25) to (75,75) to (93.75,6.25).
        final int w = c.getWidth();
        final int h = c.getHeight();
        final float sw2 = (float) w / 2;
        final float sh2 = (float) h / 2;
        final float cords = Math.min(sw2, sh2) / 8;

        final float r = ((float) Math.min(w, h)) / 4;

        // Restored at the end because per-route drawing also changes this paint's color.
        int prevColor = strokePaint.getColor();
        strokePaint.setColor(colors[0]);

        c.drawLine(cords, h - cords, sw2 - r, sh2 - r, strokePaint);
        c.drawLine(sw2 - r, sh2 - r, sw2 + r, sh2 + r, strokePaint);
        c.drawLine(sw2 + r, sh2 + r, w - cords, cords, strokePaint);

        c.drawCircle(sw2 - r, sh2 - r, circleRadius, fillPaint);
        c.drawCircle(sw2 + r, sh2 + r, circleRadius, fillPaint);

        strokePaint.setColor(prevColor);
    }

    /**
     * Do the overlay drawing on the map.
     */
    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix m) {
        if (routes == null || routes.size() == 0) return;

        // Must run before any culling, since every later step tests points against visibleBox.
        mapView.zoomToBox(this.visibleBox);

        for (RouteItem rdi : routes) {
            if (!rdi.isVisible()) continue;

            // A ready contour takes the place of the route line; the dots are drawn either way.
            if (!drawSegmentShape(c, mapView, rdi, this.visibleBox)) {
                drawSegmentOverlay(c, mapView, rdi, this.visibleBox);
            }

            drawSegmentPoints(c, mapView, rdi, visibleBox);
        }

        // Drawn last so the current point sits above all routes.
        drawCurrentPoint(c, mapView);
    }

    /**
     * @param loc the new current location.
     */
    public void setLocation(Location loc) {
        this.location = loc;
    }

    @Override
    public void saveState(Bundle saveHere, String prefix) {
        super.saveState(saveHere, prefix);

        // Only route ids are saved; visibility flags and custom colors are rebuilt by loadRoutes
        // on restore.
        List<Long> ids = getRouteIds();
        if (!ids.isEmpty()) {
            saveHere.putLongArray(visibilityKey(prefix), CollectionsKt.toLongArray(ids));
        }
        if (this.currentPoint != null)
            saveHere.putParcelable(pointKey(prefix), this.currentPoint);
    }

    private String visibilityKey(String prefix) {
        return super.makeKey(prefix, "routeId");
    }

    private String pointKey(String prefix) {
        return super.makeKey(prefix, "cPoint");
    }

    @Override
    public void restoreState(Context ctx, Bundle instate, String prefix) {
        super.restoreState(ctx, instate, prefix);

        String visKey = visibilityKey(prefix);
        // Routes are loaded before the current point is set, because its label is looked up in the
        // loaded routes.
        if (instate.containsKey(visKey)) {
            long[] ids = instate.getLongArray(visKey);
            if (ids != null && ids.length != 0)
                loadRoutes(ids);
        }
        String pointKey = pointKey(prefix);
        if (instate.containsKey(pointKey)) {
            AGeoPoint gp = instate.getParcelable(pointKey);
            if (gp != null)
                setCurrentPoint(gp);
        }
    }

    /**
     * @param currentPoint the currentPoint to set
     */
    public void setCurrentPoint(AGeoPoint currentPoint) {
        this.currentPoint = currentPoint;
        // Label is the 1-based position of the point in the first route that holds it. Example: a
        // point at index 3 shows "4"; a point in no route shows "?".
        this.pointLabel = currentPoint != null ? indexLabel(currentPoint) : null;
        if (this.pointLabel != null) {
            String txt = this.pointLabel;
            textPaint.getTextBounds(txt, 0, this.pointLabel.length(), textBounds);
            // Shifting right by one halves the width and height. Example: bounds 20 x 12 give
            // textRadius 10, labelOffsetY 6 and labelRadius 10.
            int textRadius = textBounds.width() >> 1;
            this.labelOffsetY = textBounds.height() >> 1;
            this.labelRadius = Math.max(textRadius, this.labelOffsetY);
        }
    }

    private String indexLabel(AGeoPoint currentPoint) {
        for (RouteItem ri : routes) {
            if (ri.getPoints() != null) {
                // indexOf matches by AGeoPoint equality, so an equal copy of a route point also
                // finds its index.
                int idx = ri.getPoints().indexOf(currentPoint);
                if (idx != -1) {
                    return Integer.toString(idx + 1);
                }
            }
        }
        return "?";
    }

    /**
     * No action; the draw methods check isReady on each frame instead.
     */
    @Override
    public void onComplete(ZoomPointCache pzg) {
    }

    public static final class RouteOverlayFactory {

        /**
         * Private, so the static factory field is the only instance.
         */
        private RouteOverlayFactory() {

        }

        public P2PRouteOverlay create(Context ctx) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            final StyleSettings styleSettings = StyleSettings.Companion.getInstance(ctx);

            int col = styleSettings.getColor(prefs, StyleSettings.Companion.getRouteColorKey());
            float weight = styleSettings.getLineWidth(prefs, StyleSettings.Companion.getRouteWidthKey());

            // Uses the same default start and end icon types as the short constructor.
            return new P2PRouteOverlay(ctx, col, weight, 100, 101);
        }
    }
}
