package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.WaypointIcons;

/**
 * Shows a single marker pin at a position that can be moved.
 */
public final class MarkerLayer extends Overlay {

    /**
     * The position of the marker.
     */
    public static final class MapPosition {
        private final double latitude;
        private final double longitude;

        public MapPosition(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    private final WaypointIcons.Icon icon;
    private final PointF pixel = new PointF();
    private MapPosition position;

    public MarkerLayer(Context ctx) {
        this(ctx, 2);
    }

    /**
     * @param iconType the {@link WaypointIcons} type drawn as the marker
     */
    public MarkerLayer(Context ctx, int iconType) {
        icon = new WaypointIcons(ctx).getIcon(iconType);
    }

    /**
     * Moves the marker and returns its new position.
     */
    public synchronized MapPosition setPosition(double lat, double lon) {
        position = new MapPosition(lat, lon);
        return position;
    }

    public synchronized MapPosition getPosition() {
        return position;
    }

    @Override
    public synchronized void drawOnMap(Canvas c, MapView mapView, Matrix m) {
        if (position == null) return;
        mapView.toPixel(position.getLatitude(), position.getLongitude(), pixel, true);
        icon.drawAt(c, pixel.x, pixel.y);
    }
}
