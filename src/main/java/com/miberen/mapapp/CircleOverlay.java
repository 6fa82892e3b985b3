package com.miberen.mapapp;

import kotlin.jvm.internal.DefaultConstructorMarker;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.GeoUtils;

import org.json.JSONObject;

/**
 * A simple circle.
 */
public final class CircleOverlay extends GeoObject<kotlin.Unit> {

    /**
     * Center and the four compass points are fixed at construction; only their pixel positions
     * change between draws.
     */
    private final AGeoPoint center = new AGeoPoint();
    private final AGeoPoint north = new AGeoPoint();
    private final AGeoPoint east = new AGeoPoint();
    private final AGeoPoint south = new AGeoPoint();
    private final AGeoPoint west = new AGeoPoint();
    private final PointF pixel = new PointF();

    private final PointStyle style;

    /**
     * Renders a circle with given center and radius.
     *
     * @param ctx       Context.
     * @param centerLat Latitude of the center of the circle.
     * @param centerLon Longitude of the center of the circle.
     * @param radius    Radius of the circle.
     * @param _style    Style used to paint the circle.
     */
    public CircleOverlay(Context ctx, long id, double centerLat, double centerLon, double radius, PointStyle _style) {
        super(id);
        style = _style;

        center.setLatLon(centerLat, centerLon);

        GeoUtils.Calculator gc = new GeoUtils.Calculator();
        // Points at distance radius on bearings 0, 90, 180 and 270. draw uses them as the circle's
        // bounding box.
        gc.destinationPoint(center, radius, 0d, north);
        gc.destinationPoint(center, radius, 90d, east);
        gc.destinationPoint(center, radius, 180d, south);
        gc.destinationPoint(center, radius, 270d, west);
    }

    public CircleOverlay(Context ctx, long id, double centerLat, double centerLon, double radius, PointStyle _style, int defaultsMask, DefaultConstructorMarker marker) {
        // Bit 0x20 of defaultsMask replaces _style with a new DarkBorderStyle. Any other mask
        // keeps _style, which draw needs to be non-null.
        this(ctx, id, centerLat, centerLon, radius, (defaultsMask & 0x20) != 0 ? new DarkBorderStyle(ctx) : _style);
    }

    public CircleOverlay(Context ctx, long id, AGeoPoint center, double radius) {
        // Mask 32 is 0x20, so the null style is always replaced by a DarkBorderStyle.
        this(ctx, id, center.getLatitude(), center.getLongitude(), radius, null, 32, null);
    }

    /**
     * Returns the location of the overlay (e.g. the center of the circle).
     *
     * @return The location of the overlay
     */
    @Override
    public AGeoPoint getLocation() {
        return center;
    }

    @Override
    public void draw(Canvas c, MapView mapView, BBox mapBBox, kotlin.Unit reuse) {
        // always recalculate whole circle
        mapView.geoToPixel(west, pixel);
        // Box edges are left from west x, top from north y, right from east x and bottom from
        // south y. The shape drawn is the oval inside that box.
        float l = pixel.x;
        mapView.geoToPixel(north, pixel);
        float t = pixel.y;
        mapView.geoToPixel(east, pixel);
        float r = pixel.x;
        mapView.geoToPixel(south, pixel);
        float b = pixel.y;

        // drawArc with float bounds is only available since api-21
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Fill first, then stroke, so the outline is painted over the fill. Below API 21
            // nothing is drawn.
            c.drawArc(l, t, r, b, 0f, 360f, false, style.getPaint());
            c.drawArc(l, t, r, b, 0f, 360f, false, style.getPaintOutline());
        }
    }

    /**
     * @return The GeoJSON representation of this feature.
     */
    @Override
    public JSONObject toGeoJson() {
        throw new kotlin.NotImplementedError("An operation is not implemented: " + "not implemented");
    }
}
