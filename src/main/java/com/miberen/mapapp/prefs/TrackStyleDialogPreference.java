/*
 * Preference dialog for the track line style. Its preview redraws one TrackListOverlay, created
 * once with the saved color and width, and applies the seek bar's current width and the current
 * color before each draw.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.miberen.mapapp.StyleSettings;
import com.miberen.mapapp.overlay.TrackListOverlay;

public final class TrackStyleDialogPreference extends StyledDialogPreference {

    private final TrackListOverlay trackStyle;

    public TrackStyleDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, StyleSettings.Companion.getTrackWidthKey());

        trackStyle = new TrackListOverlay(context, 100, 101, getOriginalColor(), getOriginalValue());
    }

    @Override
    protected void drawLinePreview(Canvas c, int width, int height) {
        trackStyle.setStrokeWidth(getCurrentValue());
        trackStyle.setTrackColor(-1L, getCurrentColor());
        trackStyle.drawScreen(c);
    }
}
