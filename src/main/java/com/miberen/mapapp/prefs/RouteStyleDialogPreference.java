package com.miberen.mapapp.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.miberen.mapapp.RouteOverlay3;
import com.miberen.mapapp.StyleSettings;

public final class RouteStyleDialogPreference extends StyledDialogPreference {

    private final RouteOverlay3 routeStyle;

    public RouteStyleDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, StyleSettings.Companion.getRouteWidthKey());

        // Created once with the stored color and width. Each preview draw overwrites both with the
        // dialog's current values.
        routeStyle = new RouteOverlay3(context, getOriginalColor(), getOriginalValue());
    }

    @Override
    protected void drawLinePreview(Canvas c, int width, int height) {
        RouteOverlay3 style = routeStyle;
        style.setStrokeWidth(getCurrentValue());
        // The preview color is applied to route index 0.
        style.setRouteColor(0, getCurrentColor());
        style.drawScreen(c);
    }
}
