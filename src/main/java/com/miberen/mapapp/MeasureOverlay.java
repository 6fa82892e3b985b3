/*
 * Keeps an editable list of geo points and draws them over the map as a dashed path or as a filled
 * polygon, with a ring on each point. Each edit (adding a point, dragging one, changing the type)
 * is wrapped in an EditCommand and handed to an OperationHistory. The command's onStart applies
 * the change and its onPause reverts it. onTap picks a point near the touch, and onLongPress
 * tracks the drag as a screen offset that drawOnMap adds to that one point until release records a
 * MovePointCommand. Commands reach the MapView only through the MeasureCallback, so it must be set
 * before any command runs.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AbstractOperation;
import com.miberen.mapapp.util.AreaCalculator;
import com.miberen.mapapp.util.DistanceCalculator;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.OperationHistory;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A {@link ThumbnailOverlay} to measure distances and ares on a map.
 */
public final class MeasureOverlay extends ThumbnailOverlay {

    /**
     * PATH measures the open polyline's length. AREA closes the polygon, fills it, and reports its
     * area together with its perimeter.
     */
    public enum MeasureType {
        PATH,
        AREA
    }

    /**
     * Container for the results of a measurement.
     */
    public static final class MeasureResult {
        /**
         * A single FormattedValue is reused by every format call on this result, so one result
         * should not be formatted from two threads at the same time.
         */
        private final FormattedValue formatter = new FormattedValue();

        private MeasureType type = MeasureType.PATH;
        private double length;
        private double area;

        public double getLength() {
            return length;
        }

        /**
         * Formats length and area according to the type.
         *
         * @param ctx the context
         * @return a string with the distance or path and area formatted respecting the units
         */
        public String format(Context ctx) {
            // The length is always formatted, because AREA also shows it as the perimeter in
            // parentheses, for example "<area> (<length>)".
            String lengthString = UnitFormatter.INSTANCE.formatDistanceCoarse(length, formatter).getDisplayText(ctx);
            switch (type) {
                case PATH:
                    return lengthString;
                case AREA:
                    return new StringBuilder(UnitFormatter.INSTANCE.formatArea(area)).append(" (").append(lengthString).append(")").toString();
                default:
                    throw new IllegalStateException("Missing type");
            }
        }

        public void setLength(double length) {
            this.length = length;
        }

        public void setType(MeasureType type) {
            this.type = type;
        }

        public double getArea() {
            return area;
        }

        public void setArea(double area) {
            this.area = area;
        }
    }

    private abstract class EditCommand extends AbstractOperation {
        private final PointF centerOnly = new PointF();
        private final RectF visibleBounds;

        public EditCommand(MapView mapView) {
            super();
            // The bounds are taken once, when the command is built: the full width, minus 64 px at
            // the top and 64 px at the bottom. A point inside those margins still counts as
            // off-screen.
            visibleBounds = new RectF(0, 4 * 16, mapView.getWidth(), mapView.getHeight() - 4 * 16);
        }

        /**
         * Center mapView on gp if not visible.
         *
         * @param gp the new center if gPoint is not in current visible screen
         */
        protected final void centerIfOffscreen(AGeoPoint gp) {
            MapView mapView = getMapView();

            // The point is projected to screen pixels, and the map is recentred on it only when
            // the pixel falls outside visibleBounds.
            mapView.geoToPixel(gp, centerOnly);
            if (!visibleBounds.contains(centerOnly.x, centerOnly.y))
                mapView.setMapCenter(gp);
        }

        protected final MapView getMapView() {
            // Every command that refreshes or recentres goes through here, so running a command
            // before setCallback fails with IllegalStateException.
            if (callback == null)
                throw new IllegalStateException("No callback set!!");

            return callback.getMapView();
        }

        /**
         * Refresh the current MapView to make last operation visible.
         */
        protected final void refresh() {
            getMapView().invalidate();
        }
    }

    private final class AddPointCommand extends EditCommand {
        private final AGeoPoint point;

        public AddPointCommand(MapView mapView, AGeoPoint point) {
            super(mapView);
            this.point = point;
        }

        @Override
        public void onStart() {
            // The point is added and the screen arrays are resized in the same locked block. This
            // keeps screenX and screenY the same length as points for drawOnMap.
            synchronized (points) {
                points.add(point);
                int count = points.size();
                screenX = new float[count];
                screenY = new float[count];
            }
            refresh();
        }

        @Override
        public void onPause() {
            // The count is read before the removal, so count - 2 is the index of the new last
            // point. For example, [A, B, P] has count 3, and after P is removed get(1) is B. With
            // a single point nothing is recentred.
            int count = points.size();
            synchronized (points) {
                points.remove(point);
            }
            if (count > 1) {
                AGeoPoint nc = points.get(count - 2);
                centerIfOffscreen(nc);
            }
            refresh();
        }

        @Override
        public void onStop() {
            // Unlike onStart, this appends the point without taking the lock or resizing screenX
            // and screenY, and it recentres on the point itself.
            points.add(point);
            centerIfOffscreen(point);
            refresh();
        }
    }

    /**
     * Move a point to a new location.
     */
    private final class MovePointCommand extends EditCommand {
        private final int index;
        private final AGeoPoint endCoords;
        private AGeoPoint movedPoint;

        public MovePointCommand(MapView mapView, int index, AGeoPoint endCoords) {
            super(mapView);
            this.index = index;
            this.endCoords = endCoords;
        }

        @Override
        public void onStart() {
            // Replaces in place by inserting first, then removing the shifted old entry. For index
            // 1 and [A, B, C]: the add gives [A, N, B, C], and remove(2) returns B, leaving [A, N,
            // C].
            points.add(index, endCoords);
            movedPoint = points.remove(index + 1);
            refresh();
        }

        @Override
        public void onPause() {
            // The same insert-then-remove step in reverse, putting the saved original back at
            // index.
            points.add(index, movedPoint);
            points.remove(index + 1);
            refresh();
        }

        @Override
        public String getName() {
            return getCtx().getString(R.string.move);
        }
    }

    private final class ChangeTypeCommand extends EditCommand {
        private final MeasureType oldType;
        private final MeasureType newType;

        public ChangeTypeCommand(MapView mapView, MeasureType newType) {
            super(mapView);

            this.newType = newType;
            // The previous type is captured when the command is created, not when it starts.
            // onPause restores whatever type was current at construction.
            this.oldType = getType();
        }

        @Override
        public void onStart() {
            type = newType;
            // refresh runs before the callback is used, so a missing callback surfaces there as
            // IllegalStateException.
            refresh();
            callback.onTypeChanged(getType());
        }

        @Override
        public void onPause() {
            type = oldType;
            refresh();
            callback.onTypeChanged(getType());
        }

        @Override
        public String getName() {
            return getCtx().getString(R.string.type);
        }
    }

    /**
     * The measured points, in drawing order. Index positions matter, because movedIndex and
     * MovePointCommand address points by index.
     */
    private final ArrayList<AGeoPoint> points = new ArrayList<>();

    /**
     * Per-point screen coordinates filled on each drawOnMap pass. drawOnMap writes one slot per
     * point, so these arrays need at least points.size() entries.
     */
    private float[] screenX = new float[1];
    private float[] screenY = new float[1];

    private final int selectedColor;
    private final int selectedColorDark;
    private final float pointRadius;

    private final PointF tmpPoint = new PointF();

    private final Path path = new Path();
    private final Paint outlinePaint;
    private final Paint strokePaint;
    private Paint shadowPaint;
    private final Paint fillPaint;
    private final Paint dashedPaint;

    private final BBox tmpBBox = new BBox();
    private final AGeoPoint tmpGeoPoint = new AGeoPoint();
    private final GeoPointDistanceComparator distanceComparator = new GeoPointDistanceComparator();
    /**
     * The touch tolerance in pixels. A point is hit when the tap lies within this distance of it
     * on both axes (a square, not a circle).
     */
    private final int touchRadius;
    /**
     * startX and startY hold the tap position that began a drag. offsetX and offsetY hold the
     * finger's displacement from it.
     */
    private int startX;
    private int startY;
    private int offsetX;
    private int offsetY;

    private boolean dragging;
    /**
     * Index of the point being dragged, or -1 when no drag is active. onLongPress ignores events
     * while it is -1.
     */
    private int movedIndex = -1;
    private AGeoPoint selectedPoint;

    private final OperationHistory undoRedo;
    private MeasureCallback callback;

    private MeasureType type = MeasureType.PATH;

    private final AreaCalculator areaCalc = new AreaCalculator();

    private final DistanceCalculator lengthCalc = new DistanceCalculator();

    /**
     * The dark, wider shadow ring is drawn first so the thinner coloured ring sits on top of it as
     * a halo.
     */
    private void drawPoint(Canvas c, float x, float y, float pointRadius) {
        c.drawCircle(x, y, pointRadius, shadowPaint);
        c.drawCircle(x, y, pointRadius, strokePaint);
    }

    public MeasureOverlay(Context ctx, ImageView bgImgView) {
        super(ctx, bgImgView);

        Resources res = ctx.getResources();

        final int areaFillColor = Color.parseColor("#336666cc");
        final int lineShadowColor = Color.parseColor("#cc333333");

        int pointColor = ContextCompat.getColor(ctx, R.color.mc_yellow1);
        selectedColor = ContextCompat.getColor(ctx, R.color.mc_red1);
        selectedColorDark = ContextCompat.getColor(ctx, R.color.mc_red2);
        pointRadius = res.getDimension(R.dimen.dp9);

        float lineWidth = res.getDimension(R.dimen.dp2);
        // The dark backing line is 2 px wider, so about 1 px shows on each side of the coloured
        // line.
        float lineWidthShadow = lineWidth + 2;
        float dashLength = res.getDimension(R.dimen.dp12);

        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setColor(pointColor);
        dashedPaint.setStrokeWidth(lineWidth);
        // Equal dash and gap lengths with a phase of 1, drawn over the solid outline so the gaps
        // show the dark line beneath.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, 1));

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(lineShadowColor);
        outlinePaint.setStrokeWidth(lineWidthShadow);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(areaFillColor);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(selectedColor);
        strokePaint.setStrokeWidth(lineWidth);

        // Starts as a copy of strokePaint, so it keeps the anti-aliasing and stroke style and only
        // changes colour and width.
        shadowPaint = new Paint(strokePaint);
        shadowPaint.setColor(Color.parseColor("#88000000"));
        shadowPaint.setStrokeWidth(lineWidthShadow);

        touchRadius = res.getDimensionPixelSize(R.dimen.dip24);

        undoRedo = new OperationHistory(ctx.getString(R.string.undo), ctx.getString(R.string.redo));
    }

    /**
     * Change the current {@link MeasureType}
     *
     * @param mapView the MapView used to determine the visible area
     * @param type    the new type
     */
    public void changeType(MapView mapView, MeasureType type) {
        // The type is not set here. It changes only when the history runs the command's onStart.
        undoRedo.addOperation(new ChangeTypeCommand(mapView, type));
    }

    /**
     * Add a new map point to the current measurement.
     *
     * @param mapView the MapView used to determine the visible area
     * @param gp      the new point
     */
    public void addPoint(MapView mapView, AGeoPoint gp) {
        undoRedo.addOperation(new AddPointCommand(mapView, gp));
    }

    public void setCallback(MeasureCallback cb) {
        this.callback = cb;
    }

    @Override
    public boolean onTap(float x, float y, MapView mapView) {
        final int size = points.size();
        if (size == 0)
            return false;

        // Only points that tmpBBox contains after the zoomToBox call are hit-tested.
        mapView.zoomToBox(tmpBBox);
        ArrayList<AGeoPoint> pts = new ArrayList<>();
        for (AGeoPoint p : points) {
            if (tmpBBox.containsPoint(p)) {
                pts.add(p);
            }
        }

        mapView.pixelToGeo(x, y, tmpGeoPoint);
        distanceComparator.referenceLat = tmpGeoPoint.getLatitude();
        distanceComparator.referenceLon = tmpGeoPoint.getLongitude();
        // The candidates are ordered with the comparator referenced to the tapped geo location, so
        // the first one whose touch square contains the tap wins.
        Collections.sort(pts, distanceComparator);

        RectF rect = new RectF();

        for (AGeoPoint p : pts) {
            mapView.geoToPixel(p, tmpPoint);
            rect.set(tmpPoint.x, tmpPoint.y, tmpPoint.x, tmpPoint.y);
            // The zero-size rect at the point is grown by touchRadius on each side. For a point at
            // (100, 200) with a radius of 48 this gives (52, 152)–(148, 248), so a tap at (140,
            // 160) hits.
            rect.inset(-touchRadius, -touchRadius);
            if (rect.contains(x, y)) {
                // indexOf uses equals, so if two equal points exist the first one's index is used.
                movedIndex = points.indexOf(p);
                startX = (int) x;
                startY = (int) y;
                selectedPoint = p;
                dragging = true;
                setSpotVisible(true);
                drawOn(mapView, startX, startY);
                mapView.invalidate();
                return true;
            }
        }

        // A miss clears any earlier selection, so a following long press is ignored.
        movedIndex = -1;
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        if (movedIndex == -1)
            return false;

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset is relative to the tap that selected the point. For a start of (102,
                // 198) and a finger at (152, 178) it is (50, -20), which drawOnMap adds to the
                // dragged point.
                offsetX = (int) e.getX() - startX;
                offsetY = (int) e.getY() - startY;
                mapView.invalidate();
                drawOn(mapView, startX + offsetX, startY + offsetY);
                return true;
            case MotionEvent.ACTION_UP:
                AGeoPoint gp = points.get(movedIndex);
                PointF tmp = new PointF();
                // The new position is the point's current screen pixel plus the drag offset,
                // converted back to geo. Extras are then copied from the old point.
                mapView.geoToPixel(gp, tmp);
                tmp.offset(offsetX, offsetY);
                AGeoPoint newPoint = mapView.pixelToGeo(tmp.x, tmp.y, null);
                newPoint.copyExtras(gp);

                int s = movedIndex;

                // The drag state is cleared before the move is recorded, so later draws use the
                // stored coordinates without adding the offset a second time.
                movedIndex = -1;
                offsetY = offsetX = startX = startY = 0;
                selectedPoint = newPoint;
                undoRedo.addOperation(new MovePointCommand(mapView, s, newPoint));
                dragging = false;
                setSpotVisible(false);
                return true;
        }

        return false;
    }

    public boolean canUndo() {
        return undoRedo.canUndo();
    }

    public boolean canRedo() {
        return undoRedo.canRedo();
    }

    public boolean undo() {
        return undoRedo.undo();
    }

    public boolean redo() {
        return undoRedo.redo();
    }

    public String getTypeName(Context ctx) {
        switch (type) {
            case PATH:
                return ctx.getString(R.string.path);
            case AREA:
                return ctx.getString(R.string.area);
        }
        throw new IllegalStateException("Missing type");
    }

    public MeasureType getType() {
        return this.type;
    }

    @Override
    public String getLabel(Context ctx) {
        return ctx.getString(R.string.measure);
    }

    /**
     * Returns the internal list itself, so changes made through it bypass the undo history and the
     * screen-array resizing.
     */
    public final ArrayList<AGeoPoint> getPointList() {
        return points;
    }

    /**
     * Fills and returns the caller's result object, so one instance can be reused across calls.
     */
    public final MeasureResult fillResult(MeasureResult result) {
        int pointCount = points.size();

        switch (type) {
            case PATH:
                result.setType(MeasureType.PATH);
                result.setArea(0);

                // A path needs at least two points; with zero or one point the length is 0.
                double total = pointCount >= 2 ? GeoUtils.pathLength(points) : 0;
                result.setLength(total);
                break;
            case AREA:
                result.setType(MeasureType.AREA);
                // With fewer than three points there is no polygon, so both area and perimeter are
                // reported as 0.
                if (pointCount < 3) {
                    result.setArea(0);
                    result.setLength(result.getArea());
                    return result;
                }

                double area = areaCalc.computeArea(points);
                double perimeter = areaCalc.computePerimeter(points);
                result.setArea(area);
                result.setLength(perimeter);
                break;
        }

        return result;
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix m) {
        final int size = points.size();
        if (size < 1)
            return;

        final int pc = points.size();
        AGeoPoint gp = points.get(0);
        projectPoint(mapView, gp, m, tmpPoint);
        // While a point is being dragged, only that index is shifted by the current finger offset.
        // The stored geo point stays unchanged until release.
        if (movedIndex == 0)
            tmpPoint.offset(offsetX, offsetY);
        screenX[0] = tmpPoint.x;
        screenY[0] = tmpPoint.y;

        if (pc > 1) {
            path.reset();
            path.moveTo(tmpPoint.x, tmpPoint.y);
            for (int i = 1; i < pc; ++i) {
                gp = points.get(i);
                projectPoint(mapView, gp, m, tmpPoint);
                if (movedIndex == i)
                    tmpPoint.offset(offsetX, offsetY);
                path.lineTo(tmpPoint.x, tmpPoint.y);
                screenX[i] = tmpPoint.x;
                screenY[i] = tmpPoint.y;
            }
            // For AREA the path is closed back to the first point before filling, so the fill and
            // the outlines include the closing edge.
            if (type == MeasureType.AREA) {
                path.close();
                c.drawPath(path, fillPaint);
            }

            // The wide dark outline goes first and the dashed coloured line on top, giving the
            // dashes a dark border.
            c.drawPath(path, outlinePaint);
            c.drawPath(path, dashedPaint);
        }

        // The points are drawn after the lines so their rings cover the line ends. A single point
        // gets a ring but no path.
        for (int i = 0; i < pc; ++i) {
            drawPoint(c, screenX[i], screenY[i], pointRadius);
        }
    }

}
