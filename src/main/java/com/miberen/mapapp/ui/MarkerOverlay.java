/*
 * Keeps a position, a visibility flag and a text label for a marker. update moves the marker, sets
 * its text and shows it. Drawing code reads the label, position and vertical offset through the
 * getters.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.TextDrawer;
import com.miberen.mapapp.util.TextLabel;

/**
 * Text label marker shown at a given position.
 */
public final class MarkerOverlay {

    private float x;
    private float y;
    private boolean visible;
    private TextLabel marker;
    private float offset;

    public MarkerOverlay(Context ctx, float x, float y) {
        if (ctx == null)
            throw new NullPointerException();

        this.x = x;
        this.y = y;

        Resources r = ctx.getResources();
        float frameHeight = r.getDimension(R.dimen.sp12);
        float padding = r.getDimension(R.dimen.dp3);
        // The label starts with no text, which update supplies. Text is centred horizontally and
        // top-aligned, with dp3 padding.
        marker = new TextLabel(null,
                frameHeight,
                ContextCompat.getColor(ctx, R.color.marker_fg),
                ContextCompat.getColor(ctx, R.color.marker_bg),
                TextDrawer.HorizontalAlign.CENTER,
                TextDrawer.VerticalAlign.TOP,
                padding);
        // The dip6 dimension serves as both the text size and the base of the offset.
        offset = r.getDimension(R.dimen.dip6);
        marker.setTextSize(offset);
        // The offset is text size plus frame height plus padding, e.g. 6 + 12 + 3 = 21.
        offset += frameHeight + padding;
    }

    public final void update(float x, float y, String val) {
        if (val == null)
            throw new NullPointerException();

        this.x = x;
        this.y = y;
        // Every update makes the marker visible again, even after setVisible(false).
        visible = true;
        marker.setText(val);
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final TextLabel getMarker() {
        return marker;
    }

    public final float getOffset() {
        return offset;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }
}
