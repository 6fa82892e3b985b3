/*
 * A single map point drawn as a filled circle with an outline, from a PointStyle. draw shows the
 * point only when it falls inside the given box and records that result in the visible flag.
 * toGeoJson writes a GeoJSON Point. Constructors without a style use PurpleBorderStyle.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Locatable;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.LineGeometry;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * A signle point {@link GeoObject}
 *
 */
public final class PointFeature extends GeoObject<Unit> {

    private final LineGeometry clipper = new LineGeometry();

    /**
     * Reused on each draw to receive the projected pixel position.
     */
    private final PointF screenPoint = new PointF();

    /**
     * Holds the coordinates copied in at construction; getLocation returns this same object.
     */
    private final AGeoPoint geoPoint = new AGeoPoint();

    private final PointStyle style;

    public PointFeature(@NotNull Context ctx, long id, double lat, double lon, @NotNull PointStyle dc) {
        super(id);
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(dc, "dc");
        this.style = dc;
        this.geoPoint.setLatLon(lat, lon);
    }

    public PointFeature(@NotNull Context ctx, long id, double lat, double lon) {
        this(ctx, id, lat, lon, new PurpleBorderStyle(ctx));
    }

    public PointFeature(@NotNull Context ctx, long id, @NotNull Locatable center) {
        this(ctx, id, center.getLatitude(), center.getLongitude(), new PurpleBorderStyle(ctx));
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(center, "center");
    }

    @NotNull
    @Override
    public AGeoPoint getLocation() {
        return geoPoint;
    }

    @Override
    public void draw(@NotNull Canvas c, @NotNull MapView mapView,
                     @NotNull BBox mapBbox, @NotNull Unit reuse) {
        Intrinsics.checkParameterIsNotNull(c, "c");
        Intrinsics.checkParameterIsNotNull(mapView, "mapView");
        Intrinsics.checkParameterIsNotNull(mapBbox, "mapBbox");
        Intrinsics.checkParameterIsNotNull(reuse, "reuse");

        // The visible flag is reset on every draw, so it shows only whether the last draw showed
        // the point.
        boolean inside = mapBbox.containsPoint(geoPoint);
        if (inside) {
            mapView.geoToPixel(geoPoint, screenPoint);
            // The fill is drawn first and the outline second with the same radius, so the outline
            // stays on top. Highlighting changes only the outline paint.
            c.drawCircle(screenPoint.x, screenPoint.y, style.getRadius(), style.getPaint());
            c.drawCircle(screenPoint.x, screenPoint.y, style.getRadius(), isHighlighted() ? style.getPaintOutlineHighlighted() : style.getPaintOutline());

        }
        setVisible(inside);
    }

    @Override
    public JSONObject toGeoJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("type", "Point");
        JSONArray coordinates = new JSONArray();
        // GeoJSON puts longitude before latitude.
        coordinates.put(GeoUtils.toJsonCoordinate(geoPoint.getLongitude()));
        coordinates.put(GeoUtils.toJsonCoordinate(geoPoint.getLatitude()));
        root.put("coordinates", coordinates);
        return root;
    }
}
