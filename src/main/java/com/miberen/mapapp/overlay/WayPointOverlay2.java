/*
 * Keeps an ordered list of waypoints, draws each one that is not hidden as its icon with a name
 * label under it, rings the focused one, and hit-tests screen taps against icon rectangles. Hiding
 * works through a set of ids that drawing, hit testing and saving all check, so a hidden point
 * stays in the list. Every method is synchronized on the instance, so a draw on one thread sees
 * the list, hidden set and focus consistently while another thread changes them. Saving writes
 * only the points that are not hidden, so after a restore those points are gone and the hidden set
 * is empty; the focus is not part of the saved state.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.WaypointIcons;
import com.miberen.mapapp.model.WayPoint;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Draws waypoints with their icon and name. One waypoint can have the focus (drawn with a ring);
 * single waypoints can be hidden without removing them.
 */
public final class WayPointOverlay2 extends Overlay implements WayPointList {

    /**
     * Order matters: drawOnMap paints first to last, so later points cover earlier ones, and
     * findAt scans last to first so that it returns the one on top.
     */
    private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
    /**
     * Emptied only by clearWayPoints and restoreState; removing a point by id does not take its id
     * out of this set.
     */
    private final HashSet<Long> hiddenIds = new HashSet<>();
    private final WaypointIcons icons;
    private final Paint textPaint = new Paint();
    private final Paint haloPaint = new Paint();
    private final Paint focusPaint = new Paint();
    private final PointF pixel = new PointF();
    /**
     * Labels longer than this width (px) are shortened with an ellipsis.
     */
    private final float maxLabelWidth;
    private WayPoint focused;
    /**
     * While set, {@link #findAt} finds nothing, so taps go to other overlays.
     */
    private boolean touchDisabled;

    public WayPointOverlay2(Context ctx, float maxLabelWidth, float textSize) {
        this.icons = new WaypointIcons(ctx);
        this.maxLabelWidth = maxLabelWidth;

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The halo copies the text settings (size, centring, anti-aliasing) and strokes them in
        // white; drawn under the black fill, it outlines each label against the map.
        haloPaint.set(textPaint);
        haloPaint.setColor(Color.WHITE);
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setStrokeWidth(textSize / 4f);

        focusPaint.setAntiAlias(true);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(textSize / 5f);
        // parseColor reads eight hex digits with alpha first, so the ring is partly transparent.
        focusPaint.setColor(Color.parseColor("#cc3333cc"));
    }

    @Override
    public synchronized void addAll(ArrayList<WayPoint> list) {
        if (list != null) {
            // Null lists are ignored; points already present are not checked for, so the same
            // point can end up listed twice.
            wayPoints.addAll(list);
        }
    }

    @Override
    public synchronized int size() {
        return wayPoints.size();
    }

    @Override
    public synchronized void add(WayPoint wpt) {
        if (wpt != null) {
            wayPoints.add(wpt);
        }
    }

    public synchronized void clearWayPoints() {
        wayPoints.clear();
        hiddenIds.clear();
        focused = null;
    }

    public synchronized ArrayList<WayPoint> getWayPoints() {
        // A copy that also includes hidden points; changing it does not change the overlay.
        return new ArrayList<>(wayPoints);
    }

    /**
     * Replaces the shown waypoint that has the same id as the given one.
     */
    public synchronized void updateWayPoint(WayPoint wp) {
        if (wp == null) return;
        for (int i = 0; i < wayPoints.size(); i++) {
            // Every entry with a matching id is replaced, not just the first. If the focused entry
            // is replaced, the focus moves to the new object so the ring stays.
            if (wayPoints.get(i).getId() == wp.getId()) {
                if (wayPoints.get(i) == focused) focused = wp;
                wayPoints.set(i, wp);
            }
        }
    }

    public synchronized void removeByIds(ArrayList<Long> ids) {
        if (ids == null) return;
        ArrayList<WayPoint> rem = new ArrayList<>();
        for (WayPoint wp : wayPoints) {
            if (ids.contains(wp.getId())) {
                rem.add(wp);
            }
        }
        wayPoints.removeAll(rem);
        // Without this, the ring would still be drawn for a point that is no longer in the list.
        if (focused != null && rem.contains(focused)) {
            focused = null;
        }
    }

    public synchronized void setTouchDisabled(boolean disabled) {
        touchDisabled = disabled;
    }

    public synchronized void setFocus(WayPoint wp) {
        focused = wp;
    }

    public synchronized void clearFocus() {
        focused = null;
    }

    /**
     * Takes the waypoint with this id off the map; it stays hidden until {@link #clearWayPoints()}.
     * Unsaved points (id -1) are removed instead.
     */
    public synchronized void hideById(long id) {
        // Every unsaved point shares id -1, so hiding by that id would hide them all at once.
        // Instead, each list entry with id -1 is removed, and the hidden set is left as it was.
        if (id == -1L) {
            ArrayList<WayPoint> rem = new ArrayList<>();
            for (WayPoint wp : wayPoints) {
                if (wp.getId() == -1L) rem.add(wp);
            }
            wayPoints.removeAll(rem);
        } else {
            hiddenIds.add(id);
        }
    }

    /**
     * Returns the topmost shown waypoint whose icon covers the screen position x/y, or null.
     */
    public synchronized WayPoint findAt(MapView mapView, float x, float y) {
        if (touchDisabled) return null;
        for (int i = wayPoints.size() - 1; i >= 0; i--) {
            WayPoint wp = wayPoints.get(i);
            if (hiddenIds.contains(wp.getId())) continue;
            WaypointIcons.Icon icon = icons.getIcon(wp.getIconId());
            mapView.toPixel(wp.getLatitude(), wp.getLongitude(), pixel, true);
            // Anchors are fractions of the icon size. For example, with a 40×60 icon anchored at
            // 0.5 and 1, left is x − 20 and top is y − 60, so taps count inside the box that sits
            // above the point and is centred on it; the edges count as hits.
            float left = pixel.x - icon.getAnchorX() * icon.getWidth();
            float top = pixel.y - icon.getAnchorY() * icon.getHeight();
            if (x >= left && x <= left + icon.getWidth() && y >= top && y <= top + icon.getHeight()) {
                return wp;
            }
        }
        return null;
    }

    @Override
    public synchronized void drawOnMap(Canvas c, MapView mapView, Matrix m) {
        final int w = c.getWidth();
        final int h = c.getHeight();
        for (WayPoint wp : wayPoints) {
            if (hiddenIds.contains(wp.getId())) continue;
            mapView.toPixel(wp.getLatitude(), wp.getLongitude(), pixel, true);
            // Points well outside the canvas are skipped; the margin keeps labels of points just
            // off the edge.
            if (pixel.x < -maxLabelWidth || pixel.x > w + maxLabelWidth || pixel.y < -maxLabelWidth
                    || pixel.y > h + maxLabelWidth) {
                continue;
            }
            WaypointIcons.Icon icon = icons.getIcon(wp.getIconId());
            // The ring is centred on the point itself, with a radius equal to the icon's larger
            // side. It is drawn before the icon, so the icon sits on top of it.
            if (wp == focused) {
                c.drawCircle(pixel.x, pixel.y, Math.max(icon.getWidth(), icon.getHeight()), focusPaint);
            }
            icon.drawAt(c, pixel.x, pixel.y);

            String name = wp.getName();
            if (!TextUtils.isEmpty(name)) {
                if (textPaint.measureText(name) > maxLabelWidth) {
                    // breakText returns how many leading characters fit in maxLabelWidth. Keeping
                    // one fewer leaves room for the ellipsis, and at least one character always
                    // remains: if 12 fit, 11 are kept and "…" is added.
                    int n = textPaint.breakText(name, true, maxLabelWidth, null);
                    name = name.substring(0, Math.max(1, n - 1)) + "…";
                }
                // (1 − anchorY) × height is the distance from the point down to the icon's bottom,
                // and the baseline goes one text size lower. For example, with anchor 1 the
                // baseline is one text size below the point; with anchor 0.5 and height 60, it is
                // 30 plus one text size below.
                float ty = pixel.y + (1f - icon.getAnchorY()) * icon.getHeight() + textPaint.getTextSize();
                c.drawText(name, pixel.x, ty, haloPaint);
                c.drawText(name, pixel.x, ty, textPaint);
            }
        }
    }

    @Override
    public synchronized void saveState(Bundle outState, String key) {
        super.saveState(outState, key);
        ArrayList<WayPoint> shown = new ArrayList<>();
        for (WayPoint wp : wayPoints) {
            if (!hiddenIds.contains(wp.getId())) shown.add(wp);
        }
        // Hidden points are left out here, so a restore brings back only what was visible.
        outState.putParcelableArrayList(makeKey(key, "wps"), shown);
    }

    @Override
    public synchronized void restoreState(Context ctx, Bundle state, String key) {
        super.restoreState(ctx, state, key);
        ArrayList<WayPoint> list = state.getParcelableArrayList(makeKey(key, "wps"));
        // The restored list replaces the current one entirely, and the hidden set is emptied; the
        // focus and the touch-disabled flag keep their values.
        wayPoints.clear();
        hiddenIds.clear();
        if (list != null) {
            wayPoints.addAll(list);
        }
    }
}
