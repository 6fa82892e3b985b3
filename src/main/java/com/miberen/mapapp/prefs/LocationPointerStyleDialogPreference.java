/*
 * Preference dialog that previews the location pointer. A LocationOverlay is built once in the
 * constructor. Each time the preview is drawn, it receives the current seek-bar value as its scale
 * and the current color. The seek-bar range is derived from the style default for the location
 * overlay width.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.miberen.mapapp.StyleSettings;
import com.miberen.mapapp.overlay.LocationOverlay;
import com.miberen.mapapp.ui.FloatValueSeekBar;
import com.miberen.mapapp.util.MathUtils;

/**
 * A preference to set the style of the location pointer.
 *
 */
public final class LocationPointerStyleDialogPreference extends LineStylePreference {

    private final LocationOverlay pointerStyle;

    public LocationPointerStyleDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        pointerStyle = new LocationOverlay(context);
    }

    @Override
    public void onColorSelected(int color) {
        pointerStyle.setColor(color);

        super.onColorSelected(color);
    }

    @Override
    protected void drawLinePreview(Canvas c, int width, int height) {
        pointerStyle.setScale(getCurrentValue());
        pointerStyle.setColor(getCurrentColor());
        pointerStyle.drawScreen(c);
    }

    @Override
    protected void initSeekBar(FloatValueSeekBar fvSeekBar) {
        StyleSettings styleSettings = StyleSettings.Companion.getInstance(getContext());
        Object odef = styleSettings.getDefault(StyleSettings.Companion.getLocOverlayWidthKey());
        // If there is no Float default, the range is left untouched. Otherwise the range runs from
        // half the default, passed through roundToDecimals with 1, up to twice the default, in
        // steps of 0.25. Defaults of 2 or less use a minimum of 1. For a default of 5, the range
        // is 2.5 to 10.
        if (odef != null && odef instanceof Float) {
            float oVal = (float) odef;
            float min = oVal > 2 ? (float) MathUtils.roundToDecimals((oVal / 2f), 1) : 1;
            fvSeekBar.setRange(min, oVal * 2f, 0.25f);
        }
    }
}
