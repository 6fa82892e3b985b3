/*
 * Preference dialog for the route line style. Its preview redraws one P2PRouteOverlay, created
 * once with the saved color and width, using the seek bar's current width and the current color on
 * every draw.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.miberen.mapapp.P2PRouteOverlay;
import com.miberen.mapapp.StyleSettings;

public final class RouteStyleDialogPreference extends StyledDialogPreference {

    private final P2PRouteOverlay routeStyle;

    public RouteStyleDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, StyleSettings.Companion.getRouteWidthKey());

        routeStyle = new P2PRouteOverlay(context, getOriginalColor(), getOriginalValue());
    }

    @Override
    protected void drawLinePreview(Canvas c, int width, int height) {
        routeStyle.setStrokeWidth(getCurrentValue());
        routeStyle.setRouteColor(0, getCurrentColor());
        routeStyle.drawScreen(c);
    }
}
