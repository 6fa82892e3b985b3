package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.util.UnitFormatter;

/**
 * Simple overlay displaying the current center coordinate.
 *
 */
public final class CoordinateOverlay extends TextOverlay {

    public CoordinateOverlay(Context ctx) {
        super(ctx);
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix invertedMatrix) {
        // The centre position is formatted again on every draw and handed to setText before
        // the base class draws.
        setText(UnitFormatter.INSTANCE.formatPosition(getContext(), mapView.getLatitude(), mapView.getLongitude(), ", "));
        super.drawOnMap(c, mapView, invertedMatrix);
    }

}
