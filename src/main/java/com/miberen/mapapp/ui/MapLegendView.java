/*
 * Draws a legend sample in one of two modes. LINE draws a horizontal stroke across the vertical
 * middle of the view in the configured color and width. ICON lets the image view draw a waypoint
 * icon's drawable. setMapIconType loads the drawable for an icon number, setType switches mode,
 * and onSizeChanged caches the sizes that onDraw uses.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.miberen.mapapp.R;
import com.miberen.mapapp.WaypointIcons;

/**
 * Simple legend view that shows either a line in the set color or a map icon.
 */
public final class MapLegendView extends AppCompatImageView {

    public static enum LegendType {LINE, ICON;}

    private final Paint linePaint;
    private LegendType type = LegendType.LINE;

    private final WaypointIcons iconSet;
    private int mapIconType;
    private Drawable iconDrawable;

    private float viewWidth;
    private float viewHeight;
    private float centerX;
    private float centerY;

    public MapLegendView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(ctx.getResources().getDimension(R.dimen.dip3));

        iconSet = new WaypointIcons(ctx);
        mapIconType = -1;
    }

    public LegendType getType() {
        return type;
    }

    @Override
    protected void onDraw(@NonNull Canvas c) {
        switch (type) {
            // The superclass onDraw is skipped in this mode, so no drawable is painted, only the
            // stroke from the left edge to the right.
            case LINE -> c.drawLine(0f, centerY, viewWidth, centerY, linePaint);
            case ICON -> super.onDraw(c);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        centerX = viewWidth / 2f;
        centerY = viewHeight / 2f;
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

    public void setLineWidth(float width) {
        linePaint.setStrokeWidth(width);
    }

    public void setMapIconType(int iconType) {
        mapIconType = iconType;
        WaypointIcons.Icon icon = iconSet.getIcon(iconType);
        // This does not change the type, so the icon shows only while the type is ICON.
        iconDrawable = ContextCompat.getDrawable(getContext(), icon.getDrawableRes());
        setImageDrawable(iconDrawable);
    }

    public void setType(LegendType type) {
        this.type = type;
        // Only LINE clears the image; after switching back to ICON, setMapIconType has to be
        // called again to show an icon.
        if (this.type == LegendType.LINE) {
            setImageDrawable(null);
        }
    }
}
