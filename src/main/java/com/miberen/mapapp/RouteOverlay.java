/*
 * Draws a route on a map and turns taps, touches and long-press drags into undoable edits of its
 * point list. The editing methods wrap each change in a RouteAction subclass and hand it to an
 * OperationHistory. Each action changes the shared routePoints list, keeps routeLength in step (by
 * adding or subtracting one segment, or by recomputing the whole route), and reaches the map view
 * through the MapViewProvider callback, so setCallback must come before any edit runs. drawOnMap
 * draws the route segments clipped to the visible box, then an optional cached polyline loaded
 * through loadRoute, then the markers with labels placed beside them. A tap selects the nearby
 * point, long-press move events shift it by a pixel offset that the drawing code applies, and the
 * up event commits the new position as a move action.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Vector2D;
import com.miberen.mapapp.placement.LabelPlacer;
import com.miberen.mapapp.util.AbstractOperation;
import com.miberen.mapapp.util.DistanceCalculator;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.LineGeometry;
import com.miberen.mapapp.util.Lifecycle;
import com.miberen.mapapp.util.OperationHistory;
import com.miberen.mapapp.util.ZoomPointCache;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Overlay for the routing part of the application.
 */
public final class RouteOverlay extends ThumbnailOverlay implements ZoomPointCache.Callback {

    /**
     * Supplies the map view that the edit actions act on; RouteAction.requireMapView reads it
     * through the callback field.
     */
    public interface MapViewProvider {
        MapView getMapView();
    }

    /**
     * Appends one point: onStart and onStop both append it and add its distance to the previous
     * last point, onStop also recentering on it, while onPause removes it again.
     */
    public final class AddPointAction extends RouteAction {
        private final AGeoPoint point;

        public AddPointAction(MapView mapView, AGeoPoint addPoint) {
            super(mapView);
            this.point = addPoint;
        }

        private void addPointToRoute() {
            RouteOverlay.this.getRoutePoints().add(this.point);

            int size = RouteOverlay.this.getRoutePoints().size();
            if (size > 1) {
                // After the append, index size - 2 holds the previous last point; for [A, B] plus
                // C, size is 3 and the distance from C to B is added.
                RouteOverlay.this.routeLength = RouteOverlay.this.getRouteLength() + RouteOverlay.this.distanceCalc.distanceBetween(point, RouteOverlay.this.getRoutePoints().get(size - 2));
            }
        }

        @Override
        public void onStart() {
            addPointToRoute();
            invalidateMap();
        }

        @Override
        public void onPause() {
            ArrayList<AGeoPoint> list = RouteOverlay.this.getRoutePoints();
            // size is taken before the removal below, so it still counts the appended point.
            int size = list.size();

            // Removes by index, so the appended point is removed even if an equal point appears
            // earlier in the route.
            list.remove(size - 1);

            if (size > 1) {
                // After removal the list holds size - 1 items, so size - 2 is the new last point,
                // the neighbour whose distance was added; for [A, B, C], C is removed and nc is B,
                // which the view then recenters on if it lies outside the margins.
                AGeoPoint nc = list.get(size - 2);
                RouteOverlay.this.routeLength = RouteOverlay.this.getRouteLength() - RouteOverlay.this.distanceCalc.distanceBetween(point, nc);
                centerOnPoint(nc);
            } else {
                // The removed point was the only one, so no segment is left to measure.
                RouteOverlay.this.routeLength = 0.0;
            }

            invalidateMap();
        }

        @Override
        public void onStop() {
            addPointToRoute();
            centerOnPoint(point);
            invalidateMap();
        }

        @Override
        public String getName() {
            return RouteOverlay.this.getCtx().getString(R.string.add_route_point);
        }
    }

    /**
     * Removes one point and remembers where it stood so onPause can put it back at the same
     * position.
     */
    private final class DeletePointAction extends RouteAction {
        private final AGeoPoint pointToDelete;
        private int deletedIndex;

        public DeletePointAction(MapView mapView, AGeoPoint pointToDelete) {
            super(mapView);
            this.pointToDelete = pointToDelete;
            this.deletedIndex = -1;
        }

        @Override
        public void onStart() {
            ArrayList<AGeoPoint> list = RouteOverlay.this.getRoutePoints();
            // indexOf and remove(Object) both match the first equal point, so the recorded index
            // is the one removed; -1 means the point is absent and both hooks then do nothing.
            deletedIndex = list.indexOf(pointToDelete);
            if (deletedIndex != -1) {
                list.remove(pointToDelete);
                // The whole length is recomputed because deleting a middle point merges its two
                // segments into one.
                RouteOverlay.this.computeRouteLength();
                invalidateMap();
            }
        }

        @Override
        public void onPause() {
            if (deletedIndex != -1) {
                ArrayList<AGeoPoint> list = RouteOverlay.this.getRoutePoints();
                list.add(deletedIndex, pointToDelete);
                RouteOverlay.this.computeRouteLength();
                invalidateMap();
            }
        }

        @Override
        public String getName() {
            return RouteOverlay.this.getCtx().getString(R.string.delete_route_point);
        }

    }

    /**
     * Replaces the point at insertIndex with endPoint, keeping the old point so onPause can swap
     * it back.
     */
    private final class MovePointAction extends RouteAction {

        private final int insertIndex;
        private final AGeoPoint endPoint;
        private AGeoPoint removedPoint;

        public MovePointAction(MapView mapView, int insertIndex, AGeoPoint endCoords) {
            super(mapView);
            this.insertIndex = insertIndex;
            this.endPoint = endCoords;
        }

        @Override
        public void onStart() {
            ArrayList<AGeoPoint> list = RouteOverlay.this.getRoutePoints();
            list.add(insertIndex, endPoint);

            // The insert pushed the old point one slot right; for [A, B, C] with insertIndex 1,
            // the list becomes [A, B', B, C] and removing index 2 leaves [A, B', C] with
            // removedPoint B.
            removedPoint = list.remove(insertIndex + 1);
            RouteOverlay.this.routeLength = GeoUtils.routeLength(RouteOverlay.this.getRoutePoints());
            invalidateMap();
        }

        @Override
        public void onPause() {
            ArrayList<AGeoPoint> list = RouteOverlay.this.getRoutePoints();
            // Mirror of onStart: the old point goes in at insertIndex and the moved point, now one
            // slot right, is removed.
            list.add(insertIndex, removedPoint);

            list.remove(insertIndex + 1);

            RouteOverlay.this.routeLength = GeoUtils.routeLength(RouteOverlay.this.getRoutePoints());
            invalidateMap();
        }

        @Override
        public String getName() {
            return RouteOverlay.this.getCtx().getString(R.string.move);
        }
    }

    /**
     * Reverses the point order in place; the route length is left as it is, since reversing does
     * not change the total of the segments.
     */
    private final class ReverseRouteAction extends RouteAction {
        public ReverseRouteAction(MapView mapView) {
            super(mapView);
        }

        @Override
        public void onStart() {
            if (RouteOverlay.this.getRoutePoints() != null) {
                ArrayList<AGeoPoint> list = RouteOverlay.this.getRoutePoints();
                // Locks on the list itself, the same object setRoute synchronizes on when it
                // installs a list.
                synchronized (list) {
                    Collections.reverse(list);
                }
                invalidateMap();
            }
        }

        @Override
        public void onPause() {
            // Reversing twice restores the original order, so undoing runs the same step again.
            onStart();
        }

        @Override
        public String getName() {
            return RouteOverlay.this.getCtx().getString(R.string.reverse_route);
        }
    }

    /**
     * Empties the route by swapping in a new list; savedRoute keeps the old list object untouched
     * so onPause can restore it whole.
     */
    private final class ClearRouteAction extends RouteAction {
        private ArrayList<AGeoPoint> savedRoute;

        public ClearRouteAction(MapView mapView) {
            super(mapView);
        }

        @Override
        public void onStart() {
            savedRoute = RouteOverlay.this.getRoutePoints();
            RouteOverlay.this.routePoints = new ArrayList<>();
            RouteOverlay.this.routeLength = 0.0;

            // Passing null drops any pending cached route and turns plain route-line drawing back
            // on.
            RouteOverlay.this.loadRoute(null);
            invalidateMap();
        }

        @Override
        public void onPause() {
            // The saved list object goes back into place and its length is measured afresh.
            RouteOverlay.this.routePoints = savedRoute;
            RouteOverlay.this.computeRouteLength();
            invalidateMap();
        }

        @Override
        public String getName() {
            return RouteOverlay.this.getCtx().getString(R.string.clear_route);
        }
    }

    /**
     * History of applied RouteActions behind undo, redo and the can/is queries.
     */
    private final OperationHistory undoStack;
    /**
     * Map view from the most recent drawOnMap call; onComplete uses it.
     */
    private MapView lastMapView;
    /**
     * When false, onTap, onTouchOnMap and onLongPress return false at once and ignore the event.
     */
    private final boolean editable;

    private final Paint routePaint;
    /**
     * Same as routePaint but in the outline color and 2 wider; drawing it first leaves a dark
     * border around the colored stroke.
     */
    private final Paint outlinePaint;
    private final Paint markerPaint;
    private final Paint markerOutlinePaint;
    private final Paint textBackgroundPaint;
    private final int textPadding;
    private final TextPaint textPaint;
    private final float markerRadius;
    /**
     * Distance in pixels from a marker's center to its label, used by layoutLabel.
     */
    private final int labelOffset;
    private final LineGeometry trackRenderer = new LineGeometry();
    private MapViewProvider callback;

    /**
     * Live route list; actions change it in place, while setRoute and ClearRouteAction replace it.
     */
    private ArrayList<AGeoPoint> routePoints = new ArrayList<>();

    private double routeLength;
    /**
     * Set by setRoute; -1 until a route is installed.
     */
    private long routeId = -1;
    private GeoPointDistanceComparator comparator;
    /**
     * Half-width in pixels of the square around each marker that counts as a hit in onTap.
     */
    private final int touchTolerance;

    private final int markerColor;
    private final float strokeWidth;

    private final PointF screenPoint = new PointF();
    private final AGeoPoint touchGeoPoint = new AGeoPoint();
    /**
     * Index of the point being dragged, or -1 when no drag is in progress.
     */
    private int selectedIndex = -1;
    /**
     * Point last tapped or moved; drawRoutePoints highlights any point equal to it.
     */
    private AGeoPoint selectedPoint;
    /**
     * Set when a tap selects a point and cleared when the long-press drag ends.
     */
    private boolean dragging;
    private int touchDownX;
    private int touchDownY;
    /**
     * Pixel offset of the current drag from the touch-down position, added to the dragged point by
     * both drawing methods.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private final int selectedMarkerColor;
    private final LabelPlacer labelPlacer = new LabelPlacer();
    /**
     * Scratch objects reused by the drawing and hit-test code.
     */
    private final PointF nextScreenPoint = new PointF();
    private final PointF prevScreenPoint = new PointF();
    private final Vector2D prevAnchor = new Vector2D();
    private final Vector2D nextAnchor = new Vector2D();
    private final PointF nextScreenPoint2 = new PointF();
    private final Point textOffset = new Point();
    private final Rect textBounds = new Rect();
    private final BBox viewBox = new BBox();
    /**
     * Width at which labels that carry a text extra are cut off with an ellipsis.
     */
    private final float maxTextWidth;

    /**
     * @param ctx Context
     * @param editable set to true to allow editing of the route.
     */
    public RouteOverlay(Context ctx, ImageView spot, boolean editable) {
        super(ctx, spot);

        this.editable = editable;

        // Keeps the application context of ctx; the actions read strings from it through getCtx.
        setCtx(ctx.getApplicationContext());

        Resources r = ctx.getResources();

        int routeColor = ContextCompat.getColor(ctx, R.color.mc_green1);
        int outlineColor = Color.parseColor("#88000000");
        markerColor = ContextCompat.getColor(ctx, R.color.mc_red1);
        selectedMarkerColor = ContextCompat.getColor(ctx, R.color.mc_red2);
        maxTextWidth = r.getDimension(R.dimen.overlay_route_max_textwidth);
        strokeWidth = r.getDimension(R.dimen.dp2);

        Paint p = routePaint = new Paint();
        p.setColor(routeColor);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setStrokeCap(Paint.Cap.ROUND);

        // The outline paint copies the route paint's stroke settings and only changes color and
        // width.
        Paint sp = outlinePaint = new Paint(routePaint);
        sp.setColor(outlineColor);
        sp.setStrokeWidth(strokeWidth + 2);

        p = markerPaint = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(markerColor);
        p.setStrokeWidth(strokeWidth);

        // Marker outline follows the same pattern: drawMarker draws it under the colored ring.
        p = markerOutlinePaint = new Paint(markerPaint);
        p.setColor(outlineColor);
        p.setStrokeWidth(strokeWidth + 2);

        p = textBackgroundPaint = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.parseColor("#88888888"));

        textPadding = r.getDimensionPixelOffset(R.dimen.dip3);

        TextPaint tp = textPaint = new TextPaint();
        tp.setTextSize(r.getDimension(R.dimen.overlay_text_size));
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setAntiAlias(true);
        tp.setColor(Color.parseColor("#ffeeeeff"));

        markerRadius = r.getDimension(R.dimen.dp9);
        // Keeps labels clear of the marker ring; with a marker radius of 9 px and 3 px extra,
        // labels start 12 px from the point.
        labelOffset = (int) (markerRadius + r.getDimensionPixelSize(R.dimen.dp3));

        touchTolerance = r.getDimensionPixelSize(R.dimen.dip24);

        // The history is given the localized undo and redo names.
        undoStack = new OperationHistory(ctx.getString(R.string.undo), ctx.getString(R.string.redo));
    }

    /**
     * Returns the label for the given route point.
     *
     * @param gp         The geopoint to create the label for.
     * @param gpPosition The position of the geopoint in the route.
     * @return the label for the given point in the route.
     */
    private String getPointLabel(AGeoPoint gp, int gpPosition) {
        // The number is the 1-based position; at position 2 with label extra "Hut" the text is "3:
        // Hut", ellipsized to maxTextWidth, while a point without a label gets just "3" with no
        // ellipsizing.
        StringBuilder sb = new StringBuilder(Integer.toString(gpPosition + 1));
        String label = gp.getExtra("label");
        if (label != null) {
            sb.append(": ").append(label);
            return TextUtils.ellipsize(sb, textPaint, maxTextWidth, TextUtils.TruncateAt.END).toString();
        }
        return sb.toString();
    }

    /**
     * Measures and layouts the label for the point.
     *
     * @param alignment The anchor direction.
     * @param label the label of the point.
     * @param anchor the computed anchor.
     * @param textBounds the bounds of the text.
     */
    private void layoutLabel(int alignment, String label, Point anchor, Rect textBounds) {
        // getTextBounds yields bounds relative to the text origin; the switch then picks a drawing
        // anchor and shifts the bounds so both are relative to the point. For alignment 2 with w
        // 40, h 10 and labelOffset 12, x is -20 and y is -17, so centered text sits 17 px above
        // the point.
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        int w = textBounds.width(), h = textBounds.height();
        int hw = w / 2, hh = h / 2;
        int x, y;
        switch (alignment) {
            case 2: // above the point
                x = -hw;
                y = -(labelOffset + hh);
                anchor.x = 0;
                anchor.y = y;
                // Text alignment is set on the shared textPaint, so it stays in force for the
                // drawText call that follows in drawRoutePoints.
                textPaint.setTextAlign(Paint.Align.CENTER);
                break;

            default:
            case 8: // below the point
                x = -hw;
                y = labelOffset + h + hh;
                anchor.x = 0;
                anchor.y = y;
                textPaint.setTextAlign(Paint.Align.CENTER);
                break;

            case 16: // left of the point
                x = -(labelOffset + hw);
                y = -textBounds.centerY();
                anchor.x = x;
                anchor.y = y;
                textPaint.setTextAlign(Paint.Align.RIGHT);
                // The text is right aligned at x, so the bounds start w further left.
                x -= w;
                break;

            case 4: // right of the point
                x = labelOffset + hw;
                y = -textBounds.centerY();
                anchor.x = x;
                anchor.y = y;
                textPaint.setTextAlign(Paint.Align.LEFT);
                break;
        }
        // The bounds end up relative to the point's screen position; drawRoutePoints adds that
        // position before drawing the background.
        textBounds.offset(x, y);
    }

    /**
     * The outline ring is drawn first with a wider stroke, so it shows around the colored ring of
     * the same radius.
     */
    private void drawMarker(Canvas c, float x, float y, float markerRadius) {
        c.drawCircle(x, y, markerRadius, markerOutlinePaint);
        c.drawCircle(x, y, markerRadius, markerPaint);
    }

    /**
     * Draws each segment between consecutive points that segmentInBox accepts for the view box; it
     * needs at least two points.
     */
    private void drawRouteLines(Canvas c, MapView mapView, BBox viewBox, Matrix screenMatrix) {

        AGeoPoint lastPoint = null;
        int cnt = routePoints.size();
        if (cnt < 2) {
            return;
        }

        //get first point
        boolean foundStart = true;
        AGeoPoint curGPoint;
        AGeoPoint routePoint = routePoints.get(0);
        projectPoint(mapView, routePoint, screenMatrix, prevScreenPoint);

        //adjust screen point because of possible movement
        if (selectedIndex == 0) {
            // The first point is projected before the loop, so a drag of point 0 has to be applied
            // here.
            prevScreenPoint.x += dragOffsetX;
            prevScreenPoint.y += dragOffsetY;
        }
        for (int i = 1; i < cnt; i++) {
            curGPoint = routePoints.get(i);
            // A skipped segment clears foundStart, so the next drawn segment re-projects its own
            // start point. For P0 to P3 with P1-P2 outside the box, P0-P1 is drawn, P1-P2 is
            // skipped, and P2 is projected again before P2-P3 is drawn.
            if (!segmentClipper.segmentInBox(routePoint, curGPoint, viewBox)) {
                foundStart = false;
            } else {
                if (!foundStart) {
                    lastPoint = routePoint;
                    projectPoint(mapView, lastPoint, screenMatrix, prevScreenPoint);
                    foundStart = true;
                }
                // next point
                projectPoint(mapView, curGPoint, screenMatrix, nextScreenPoint);
                if (i == selectedIndex) {
                    nextScreenPoint.x += dragOffsetX;
                    nextScreenPoint.y += dragOffsetY;
                }
                c.drawLine(prevScreenPoint.x, prevScreenPoint.y, nextScreenPoint.x, nextScreenPoint.y, outlinePaint);
                c.drawLine(prevScreenPoint.x, prevScreenPoint.y, nextScreenPoint.x, nextScreenPoint.y, routePaint);
                // The end point becomes the start of the next segment, so each point after the
                // first is projected once.
                prevScreenPoint.x = nextScreenPoint.x;
                prevScreenPoint.y = nextScreenPoint.y;
            }

            routePoint = curGPoint;
        }
    }

    /**
     * Every edit goes through the history so that it can be undone.
     */
    private void runAction(Lifecycle l) {
        undoStack.addOperation(l);
    }

    /**
     * Base of all route edits, giving them access to the map view through the overlay's callback,
     * plus a way to recenter the map.
     */
    public abstract class RouteAction extends AbstractOperation {

        protected RouteAction(MapView mapView) {
            super();

            // keep a 64 px margin at the top and bottom of the map
            visibleRect = new RectF(0f, 64, mapView.getWidth(), mapView.getHeight() - 64);
        }

        /**
         * Throws IllegalStateException when setCallback was never called or release has cleared
         * the callback.
         */
        protected final MapView requireMapView() {
            if (callback == null) {
                throw new IllegalStateException("No callback set!!");
            }
            return callback.getMapView();
        }

        /**
         * Calls cancelTileRequests on the callback's map view after each change to the route.
         */
        protected final void invalidateMap() {
            requireMapView().cancelTileRequests();
        }

        private final PointF tmpScreen = new PointF();
        private final RectF visibleRect;

        /**
         * Recenters only when the point's pixel position falls outside visibleRect, so points
         * already in view leave the map still.
         */
        public final void centerOnPoint(AGeoPoint gPoint) {
            MapView mapView = requireMapView();

            mapView.geoToPixel(gPoint, tmpScreen);
            if (!visibleRect.contains(tmpScreen.x, tmpScreen.y)) {
                mapView.setMapCenter(gPoint);
            }
        }
    }

    private final DistanceCalculator distanceCalc = new DistanceCalculator();


    /**
     * Created on first use and reused; onTap resets its reference coordinates before every sort.
     */
    private GeoPointDistanceComparator getDistanceComparator() {
        if (comparator == null) {
            comparator = new GeoPointDistanceComparator();
        }
        return comparator;
    }

    /**
     * Set by loadRoute: the route handed to zoomPointCache, and whether drawOnMap should draw it
     * once the cache is ready.
     */
    private ArrayList<AGeoPoint> pendingRoute;
    private boolean hasPendingRoute;
    /**
     * Cleared by onComplete once the cache has its points, so drawOnMap then skips drawRouteLines.
     */
    private boolean drawRouteLine = true;
    private final GeoUtils segmentClipper = new GeoUtils();
    private final ZoomPointCache zoomPointCache = new ZoomPointCache();

    /**
     * Draws the route points as circles with the according labels.
     *
     * @param c         The canvas to draw on.
     * @param mapView   The <code>MapView</code>'s display parameters.
     * @param screenMatrix The matrix showing the right part from the map.
     */
    private void drawRoutePoints(Canvas c, MapView mapView, Matrix screenMatrix) {
        // Draws every point, not only the visible ones; lastScreenPoint keeps the previous point's
        // undragged position for label placement.
        AGeoPoint curr;
        int cnt = routePoints.size();
        if (cnt < 1) {
            return;
        }

        PointF lastScreenPoint = null;
        float curX;
        float curY;
        for (int i = 0; i < cnt; i++) {
            curr = routePoints.get(i);
            projectPoint(mapView, curr, screenMatrix, screenPoint);

            // The point being dragged is drawn at its dragged position, one pixel larger and
            // without a label.
            if (i == selectedIndex) {
                markerPaint.setColor(selectedMarkerColor);
                curX = screenPoint.x + dragOffsetX;
                curY = screenPoint.y + dragOffsetY;

                drawMarker(c, curX, curY, markerRadius + 1);
            } else {
                // A point equal to selectedPoint gets the selected marker color and a bold label;
                // every other point resets the color and typeface that an earlier point may have
                // changed.
                if (selectedPoint != null && selectedPoint.equals(curr)) {
                    markerPaint.setColor(selectedMarkerColor);
                    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    markerPaint.setColor(markerColor);
                    textPaint.setTypeface(Typeface.DEFAULT);
                }

                curX = screenPoint.x;
                curY = screenPoint.y;

                drawMarker(c, curX, curY, markerRadius);

                String label = getPointLabel(curr, i);

                boolean hasNextPoint = false;
                // The following point is projected with geoToPixel, without the screen matrix, and
                // serves only as a neighbour for label placement.
                if (cnt > 1 && i < cnt - 1) {
                    mapView.geoToPixel(routePoints.get(i + 1), nextScreenPoint2);
                    hasNextPoint = true;
                    nextAnchor.set(nextScreenPoint2.x, nextScreenPoint2.y);
                }

                // The placer gets this point plus its previous and next neighbours, null at the
                // route ends, and returns one of the alignment codes layoutLabel handles.
                int placement = labelPlacer.choosePlacement(screenPoint,
                        lastScreenPoint != null ? prevAnchor.set(lastScreenPoint.x, lastScreenPoint.y) : null,
                        hasNextPoint ? nextAnchor : null);
                layoutLabel(placement, label, textOffset, textBounds);

                // The bounds are moved to the screen and grown by textPadding on every side for
                // the background, then shrunk back to the text size.
                textBounds.offset((int) screenPoint.x, (int) screenPoint.y);
                textBounds.inset(-textPadding, -textPadding);
                c.drawRect(textBounds, textBackgroundPaint);
                textBounds.inset(textPadding, textPadding);

                c.drawText(label, screenPoint.x + textOffset.x, screenPoint.y + textOffset.y, textPaint);

            }

            // One PointF is allocated on the first pass and then overwritten for each later point.
            if (lastScreenPoint == null) {
                lastScreenPoint = new PointF();
                lastScreenPoint.set(screenPoint.x, screenPoint.y);
            } else {
                lastScreenPoint.x = screenPoint.x;
                lastScreenPoint.y = screenPoint.y;
            }
        }
    }

    /**
     * Computes the route length in meters.
     */
    private void computeRouteLength() {
        // Full recompute over all points, used where an edit changes more than the last segment.
        routeLength = GeoUtils.routeLength(routePoints);
    }

    /**
     * @return the length of the current route in meters.
     */
    public double getRouteLength() {
        return routeLength;
    }

    // =============================================<
    // Overlay stuff
    // ============================================>

    @Override
    public void drawScreen(Canvas c) {
        // Draws a preview on a plain canvas: a diagonal route from bottom left to top right inset
        // by offset. On a 200 by 100 canvas, len is min(100, 50) / 8 = 6.25.
        int w = c.getWidth();
        int h = c.getHeight();

        float len = Math.min(w / 2f, h / 2f) / 8f;
        float offset = markerRadius + len;

        float fx = offset;
        float fy = h - offset;
        float tx = w - offset;
        float ty = offset;

        c.drawLine(fx, fy, tx, ty, outlinePaint);
        c.drawLine(fx, fy, tx, ty, routePaint);

        // End markers are drawn only when four marker radii fit in the shorter side; with a 9 px
        // radius that needs more than 36 px.
        if (markerRadius * 4 < Math.min(w, h)) {
            drawMarker(c, fx, fy, markerRadius);
            drawMarker(c, tx, ty, markerRadius);
        }
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix screenMatrix) {
        // The map view is recorded before the empty check, so onComplete has one even when no
        // points exist.
        lastMapView = mapView;
        if (routePoints.size() == 0) {
            return;
        }

        // zoomToBox receives viewBox, which drawRouteLines and drawPolyline then use as the
        // visible area.
        mapView.zoomToBox(viewBox);
        if (drawRouteLine) {
            drawRouteLines(c, mapView, viewBox, screenMatrix);
        }
        // The cached route is drawn only after loadRoute has passed points and the cache reports
        // it is ready, using the points for the current zoom level and base scale.
        if (hasPendingRoute && zoomPointCache.isReady()) {
            trackRenderer.drawPolyline(c, mapView, viewBox, zoomPointCache.getPointsForZoom(mapView.getZoomLevel(), mapView.getBaseScale()), routePaint, outlinePaint);
        }

        // Markers and labels come last so they sit above both kinds of line.
        drawRoutePoints(c, mapView, screenMatrix);
    }

    public final void setCallback(MapViewProvider cb) {
        callback = cb;
    }

    /**
     * Called when the overlay is dropped: it lets go of its editor callback and thumbnail bitmap.
     */
    public final void release() {
        // After this, any RouteAction that needs the map view throws until setCallback is called
        // again.
        callback = null;
        recycleBitmap();
    }

    public final void addRoutePoint(MapView mapView, AGeoPoint gp) {
        runAction(new AddPointAction(mapView, gp));
    }

    //
    // ZoomPointCache.Callback implementation
    //

    @Override
    public void onComplete(ZoomPointCache cache) {
        // Called by the cache when loading finishes; from then on drawOnMap draws the cached
        // polyline instead of the plain segments.
        drawRouteLine = false;
        lastMapView.cancelTileRequests();
    }

    /**
     * Load the given route.
     */
    public final void loadRoute(ArrayList<AGeoPoint> points) {
        // A non-null list starts loading into the cache with this overlay as callback; null clears
        // the pending route and turns plain route lines back on.
        if (points != null) {
            zoomPointCache.loadPoints(points, this);
            pendingRoute = points;
            hasPendingRoute = true;
        } else {
            pendingRoute = null;
            hasPendingRoute = false;
            drawRouteLine = true;
        }
    }

    /**
     * Sets the internal route (points list and id) to a new one.
     *
     * @param routePoints the new route points.
     */
    public final void setRoute(ArrayList<AGeoPoint> routePoints, long routeId) {
        // The list is taken by reference, so later changes through it reach the overlay;
        // routeLength is measured once here, and no undo action is recorded.
        synchronized(routePoints) {
            this.routePoints = routePoints;
            this.routeId = routeId;
            routeLength = GeoUtils.routeLength(routePoints);
        }
    }

    /**
     * Checks if one of the route point was "hit".
     *
     * @param tpx   The touch x point (map screen X).
     * @param tpy   The touch y point (map screen y).
     * @param mapView The <code>MapView</code>'s display parameters.
     * @return <code>true</code> if a route point was selected, <code>false</code> otherwise.
     */
    @Override
    public boolean onTap(float tpx, float tpy, MapView mapView) {
        // Only points inside the current view box are hit-tested; they are sorted with the
        // comparator referenced to the tapped position, and the first one whose tolerance square
        // contains the tap is selected.
        if (!editable) {
            return false;
        }

        // consider just route points, which can be seen in the current map view
        mapView.zoomToBox(viewBox);
        ArrayList<AGeoPoint> pointsInView = new ArrayList<>();
        int cnt = routePoints.size();
        AGeoPoint curGPoint;
        for (int i = 0; i < cnt; i++) {
            curGPoint = routePoints.get(i);
            if (viewBox.containsPoint(curGPoint)) {
                pointsInView.add(curGPoint);
            }
        }

        mapView.pixelToGeo(tpx, tpy, touchGeoPoint);
        GeoPointDistanceComparator cmp = getDistanceComparator();
        cmp.referenceLat = touchGeoPoint.getLatitude();
        cmp.referenceLon = touchGeoPoint.getLongitude();
        Collections.sort(pointsInView, comparator);

        cnt = pointsInView.size();
        for (int i = 0; i < cnt; i++) {
            AGeoPoint gp = pointsInView.get(i);
            mapView.geoToPixel(gp, screenPoint);

            // A zero-size rectangle at the marker, grown by touchTolerance on each side; with a
            // tolerance of 24 px the hit square is 48 px wide.
            RectF area = new RectF(screenPoint.x, screenPoint.y, screenPoint.x, screenPoint.y);
            area.inset(-touchTolerance, -touchTolerance);

            if (area.contains(tpx, tpy)) {
                // indexOf finds the first equal point in the full route, which is the index the
                // drag code and drawing methods use.
                selectedIndex = routePoints.indexOf(gp);
                touchDownX = (int) tpx;
                touchDownY = (int) tpy;
                selectedPoint = gp;
                dragging = true;
                // The spot view is shown and drawn at the touch position while the drag runs.
                setSpotVisible(true);
                drawOn(mapView, touchDownX, touchDownY);
                mapView.invalidate();
                return true;
            }
        }
        // A miss clears the drag index but keeps selectedPoint, so the last selected point stays
        // highlighted.
        selectedIndex = -1;

        return false;
    }

    /**
     * Create a new routing point. Will be added at the end of the route.
     *
     * @param motionEvent The <code>MotionEvent</code> provided within the activity.
     * @param mapView       The <code>MapView</code>'s display parameters.
     * @return <code>true</code> if the motion event was handled, <code>false</code> otherwise.
     */
    @Override
    public boolean onTouchOnMap(MotionEvent motionEvent, MapView mapView) {
        if (!editable) {
            return false;
        }

        // When editable, every touch passed here appends a point at the touched position as an
        // undoable action.
        AGeoPoint pointToAdd = mapView.pixelToGeo(motionEvent.getX(), motionEvent.getY(), null);
        runAction(new AddPointAction(mapView, pointToAdd));

        return true;
    }

    public final boolean deleteSelectedPoint(MapView mapView) {
        boolean result;
        // The point must still be in the route, since an undo may have removed it after it was
        // selected.
        if (selectedPoint != null && routePoints.contains(selectedPoint)) {
            runAction(new DeletePointAction(mapView, selectedPoint));
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass the history and leave
     * routeLength as it was.
     */
    public final ArrayList<AGeoPoint> getRoutePoints() {
        return routePoints;
    }

    /**
     * Reverses the order of route's points.
     */
    public final void reverseRoute(MapView mapView) {
        runAction(new ReverseRouteAction(mapView));
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        if (!editable) {
            return false;
        }

        // Works only while a tap has set selectedIndex; move events update the drag offset, and
        // the up event commits it.
        boolean consumed = false;
        if (selectedIndex == -1) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                consumed = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The offset is measured from the touch-down position that onTap recorded, and the
                // spot follows the finger.
                dragOffsetX = (int) event.getX() - touchDownX;
                dragOffsetY = (int) event.getY() - touchDownY;
                mapView.invalidate();
                drawOn(mapView, touchDownX + dragOffsetX, touchDownY + dragOffsetY);
                consumed = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The new position is the point's current pixel position plus the drag offset; a
                // point at (100, 200) dragged by (15, -5) lands at (115, 195), which is then
                // converted back to a geo point.
                AGeoPoint selectedRoutePoint = routePoints.get(selectedIndex);
                PointF newCoord = new PointF();
                mapView.geoToPixel(selectedRoutePoint, newCoord);
                newCoord.x += dragOffsetX;
                newCoord.y += dragOffsetY;
                AGeoPoint newPoint = mapView.pixelToGeo(newCoord.x, newCoord.y, null);
                // Extras such as the label carry over, so the moved point keeps its label text.
                newPoint.copyExtras(selectedRoutePoint);
                // The index is saved and the drag state cleared before the action runs, so drawing
                // no longer adds the offset to the moved point.
                int movedIndex = selectedIndex;
                selectedIndex = -1;
                dragOffsetX = dragOffsetY = touchDownX = touchDownY = 0;
                // selectedPoint follows the new point so the highlight stays on the moved marker.
                selectedPoint = newPoint;
                runAction(new MovePointAction(mapView, movedIndex, newPoint));
                consumed = true;
                dragging = false;
                setSpotVisible(false);
                break;
            }
        }
        return consumed;
    }

    public final int getRoutePointCount() {
        return routePoints.size();
    }

    public final void clearRoute(MapView mapView) {
        runAction(new ClearRouteAction(mapView));
    }

    public final boolean canUndo() {
        return undoStack.canUndo();
    }

    /**
     * Only drops the pending cached route; the edited points stay as they are.
     */
    public final void resetRoute() {
        loadRoute(null);
    }

    public final boolean hasSelectedPoint() {
        return selectedPoint != null && routePoints.contains(selectedPoint);
    }

    public final ArrayList<AGeoPoint> getRouteList() {
        return routePoints;
    }

    public final boolean canRedo() {
        return undoStack.canRedo();
    }

    /**
     * Same queries as canUndo and canRedo; isRedoVisible also just reports canRedo.
     */
    public final boolean isUndoEnabled() {
        return undoStack.canUndo();
    }

    public final boolean isRedoEnabled() {
        return undoStack.canRedo();
    }

    public final boolean isRedoVisible() {
        return undoStack.canRedo();
    }

    /**
     * Undoes the last edit; false when there was nothing to undo.
     */
    public final boolean undo() {
        return undoStack.undo();
    }

    /**
     * Redoes the last undone edit; false when there was nothing to redo.
     */
    public final boolean redo() {
        return undoStack.redo();
    }
}
