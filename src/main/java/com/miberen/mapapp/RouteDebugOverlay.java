package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.Overlay;
import com.miberen.mapapp.overlay.VectorFeaturesLayer;
import com.miberen.mapapp.util.LineGeometry;

import java.util.ArrayList;

/**
 * Overlay drawing a polyline of segment points together with a layer of vector features.
 */
public final class RouteDebugOverlay extends Overlay {

    private final Paint paint = new Paint();
    private final LineGeometry segmentRenderer = new LineGeometry();
    private final BBox bbox = new BBox();
    private final FeatureCollection features = new FeatureCollection();

    private final VectorFeaturesLayer overlayLayer;

    private ArrayList<AGeoPoint> segmentPoints;

    public RouteDebugOverlay(Context ctx) {
        super();

        Resources res = ctx.getResources();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(res.getDimension(R.dimen.dip5));
        paint.setColor(ContextCompat.getColor(ctx, R.color.route_red));

        overlayLayer = new VectorFeaturesLayer(ctx);
        // The layer is given features only once. addGeoObject later changes that same
        // collection and does not call setFeatures again.
        overlayLayer.setFeatures(features);
    }

    @Override
    public void drawOnMap(Canvas c, MapView mv, Matrix m) {
        // Nothing is drawn until setSegmentPoints has received a non-null list.
        if (segmentPoints == null) {
            return;
        }

        // The view fills bbox with its visible area, then the polyline is drawn, then the feature
        // layer on top of it.
        mv.zoomToBox(bbox);
        segmentRenderer.drawPolyline(c, mv, bbox, segmentPoints, paint,
                null);
        overlayLayer.drawOnMap(c, mv, m);
    }

    public final void addGeoObject(GeoObject<?> geoObject) {
        // Cleared first, so only the most recent object is kept. Types other than the two checked
        // leave the collection empty.
        features.clear();
        if (geoObject instanceof CircleOverlay) {
            features.addGeoObject(geoObject);
        } else if (geoObject instanceof PolygonOverlay) {
            features.addPolygon((PolygonOverlay) geoObject);
        }
    }

    public final void setSegmentPoints(ArrayList<AGeoPoint> segmentPoints) {
        // Stores the caller's list itself, so later changes to it appear on the next draw.
        this.segmentPoints = segmentPoints;
    }
}
