/*
 * Draws one pin on the map and, once a current location is set, a line from that location to the
 * pin plus a rounded box beside the pin with distance and bearing rows, and an elevation row when
 * the pin has an altitude. Callers set the pin and the location through the synchronized setters,
 * and drawOnMap reads both under the same lock, so a frame never sees a half-made update. Only the
 * pin is carried through saveState and restoreState; the location must be set again after a
 * restore.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.WaypointIcons;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;

/**
 * The marker pin set by a long press on the map. It shows the pin and, once a location is known,
 * a line from the location to the pin with distance and bearing (and the pin's elevation when it
 * has one).
 */
public final class WayPointOverlay extends Overlay {

    /**
     * Used only to turn the formatted distance and altitude into display text while drawing.
     */
    private final Context ctx;
    private final WaypointIcons icons;
    private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Paint boxPaint = new Paint();
    private final String elevationLabel;
    private final String distanceLabel;
    private final String bearingLabel;
    private final PointF pinPixel = new PointF();
    private final PointF locPixel = new PointF();
    private final RectF box = new RectF();
    /**
     * Both are reused on every draw: value receives each formatted number, and lines is cleared at
     * the start of drawOnMap and then collects the rows for the box.
     */
    private final FormattedValue value = new FormattedValue();
    private final ArrayList<String> lines = new ArrayList<>();

    private WayPoint point;
    private Location location;

    public WayPointOverlay(Context ctx, int color, float lineWidth, float textSize, String elevationLabel,
                           String distanceLabel, String bearingLabel) {
        this.ctx = ctx.getApplicationContext();
        this.icons = new WaypointIcons(ctx);
        this.elevationLabel = elevationLabel;
        this.distanceLabel = distanceLabel;
        this.bearingLabel = bearingLabel;

        linePaint.setAntiAlias(true);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStyle(Paint.Style.STROKE);

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);

        boxPaint.setAntiAlias(true);
        boxPaint.setColor(color);
        // 204 of 255 leaves the box about 80% opaque, so map detail shows faintly through it.
        boxPaint.setAlpha(204);
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
    }

    /**
     * Places the pin at the given point (a waypoint with id -1 for a free position).
     */
    public synchronized void setPoint(WayPoint wp) {
        point = wp;
    }

    public synchronized WayPoint getPoint() {
        return point;
    }

    public synchronized void setLocation(Location loc) {
        location = loc;
    }

    /**
     * Removes the pin.
     */
    public synchronized void clear() {
        point = null;
    }

    @Override
    public synchronized void drawOnMap(Canvas c, MapView mapView, Matrix m) {
        // Without a pin nothing is drawn at all, not even the line to a known location.
        if (point == null) return;
        mapView.toPixel(point.getLatitude(), point.getLongitude(), pinPixel, true);

        lines.clear();
        // The line and the distance and bearing rows need both ends; without a location, only the
        // elevation row can appear.
        if (location != null) {
            Location target = point.getLocation();
            mapView.locationToPixel(location, locPixel);
            c.drawLine(locPixel.x, locPixel.y, pinPixel.x, pinPixel.y, linePaint);
            // Location.distanceTo gives metres and bearingTo gives degrees east of true north,
            // both measured from the current location to the pin.
            lines.add(distanceLabel + ": "
                    + UnitFormatter.INSTANCE.formatDistance(location.distanceTo(target), value).getDisplayText(ctx));
            lines.add(bearingLabel + ": " + UnitFormatter.INSTANCE.formatBearing(location.bearingTo(target)));
        }
        if (point.hasAltitude()) {
            lines.add(elevationLabel + ": "
                    + UnitFormatter.INSTANCE.formatAltitude(point.getAltitude(), value).getDisplayText(ctx));
        }

        // The pin is always drawn with icon type 2, whatever icon the waypoint itself carries.
        WaypointIcons.Icon icon = icons.getIcon(2);
        // Drawn after the line so the pin covers the line's end, and before the box so the text
        // stays readable on top.
        icon.drawAt(c, pinPixel.x, pinPixel.y);

        if (!lines.isEmpty()) {
            // For example, with text size 30 and a widest row of 200 px: lineHeight is 37.5 and
            // pad is 10, so three rows give a box 220 wide and 3 × 37.5 + 20 = 132.5 tall, whose
            // left edge is half an icon width right of the pin and whose top is one icon height
            // above it.
            float lineHeight = textPaint.getTextSize() * 1.25f;
            float width = 0;
            for (String s : lines) {
                width = Math.max(width, textPaint.measureText(s));
            }
            float pad = textPaint.getTextSize() / 3f;
            float left = pinPixel.x + icon.getWidth() / 2f;
            float top = pinPixel.y - icon.getHeight();
            box.set(left, top, left + width + 2 * pad, top + lines.size() * lineHeight + 2 * pad);
            c.drawRoundRect(box, pad, pad, boxPaint);
            // drawText places text by its baseline, so the first row starts one text size below
            // the top padding.
            float y = top + pad + textPaint.getTextSize();
            for (String s : lines) {
                c.drawText(s, left + pad, y, textPaint);
                y += lineHeight;
            }
        }
    }

    @Override
    public void saveState(Bundle outState, String key) {
        super.saveState(outState, key);
        WayPoint wp = getPoint();
        if (wp != null) {
            // The key is left unset when there is no pin.
            outState.putParcelable(makeKey(key, "pin"), wp);
        }
    }

    @Override
    public void restoreState(Context ctx, Bundle state, String key) {
        super.restoreState(ctx, state, key);
        // A missing key makes getParcelable return null, so restoring state saved without a pin
        // also removes any pin now shown.
        setPoint((WayPoint) state.getParcelable(makeKey(key, "pin")));
    }
}
