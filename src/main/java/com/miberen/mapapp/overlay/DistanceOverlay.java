package com.miberen.mapapp.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;

import com.miberen.mapapp.WaypointIcons;
import com.miberen.mapapp.model.Vector2D;
import com.miberen.mapapp.util.ColorUtil;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;
import com.miberen.mapapp.views.CompassShapes;
import de.miberen.tilemapview.R;

/**
 * Overlay that shows the distance between the current location and a given {@link android.location.Location}.
 */
public final class DistanceOverlay extends Overlay {

    /**
     * Distance in pixels from the location to the bubble centre; the bubble only shows when the
     * target is more than twice this far away.
     */
    private final int minLineLength;
    private final int bubblePadding;
    private final Paint linePaint;
    private final boolean showDistance;
    private final Paint textPaint;
    private final Paint bubblePaint;
    private final WaypointIcons marker;
    private final PointF screenLocation = new PointF();
    private final PointF screenTarget = new PointF();
    private final PointF lineStart = new PointF();
    private final PointF lineEnd = new PointF();
    private final Rect textBounds = new Rect();
    private final RectF bubbleRect = new RectF();
    private final int markerSize;
    private Location location;
    private Location target;
    private final android.content.Context context;
    private final FormattedValue unitSettings = new FormattedValue();
    private final Vector2D locationOffset = new Vector2D();
    private final Vector2D textOffset = new Vector2D();
    private final Path linePath = new Path();
    private String distanceText;

    /**
     * Main constructor.
     * @param ctx The application's context.
     * @param markerSize The size of the marker for the target location.
     * @param borderColor The color for the parts that are drawn.
     * @param textSize The size of the text if any is shown.
     */
    public DistanceOverlay(android.content.Context ctx, int markerSize, int borderColor, float textSize, boolean showDistance) {
        super();
        this.markerSize = markerSize;
        this.showDistance = showDistance;
        linePaint = new Paint();
        textPaint = new Paint();
        bubblePaint = new Paint();
        marker = new WaypointIcons(ctx);

        context = ctx.getApplicationContext();
        android.content.res.Resources res = ctx.getResources();

        textPaint.setColor(android.graphics.Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        bubblePaint.setColor(ColorUtil.complementaryColor(borderColor));
        bubblePaint.setAntiAlias(true);
        // 153 of 255 gives a bubble about 60% opaque.
        bubblePaint.setAlpha(153);

        bubblePadding = res.getDimensionPixelSize(R.dimen.dp4);
        minLineLength = res.getDimensionPixelSize(R.dimen.dp64);

        linePaint.setStrokeWidth(res.getDimension(R.dimen.dp2));
        linePaint.setColor(borderColor);
        linePaint.setAntiAlias(true);
        float dp = res.getDimension(R.dimen.dp1);
        linePaint.setPathEffect(CompassShapes.instance.createDashEffect(dp));
    }

    /**
     * To be able to draw a line, set the current location.
     * @param loc Current locatition.
     */
    public final void setLocation(Location loc) {
        location = loc;
        // The distance text is only rebuilt here; setTarget calls this method to refresh it
        // when a location is already known.
        if (showDistance && target != null){
            float d = location.distanceTo(target);
            distanceText = UnitFormatter.INSTANCE.formatDistance(d, unitSettings).getDisplayText(context);

            textPaint.getTextBounds(distanceText, 0, distanceText.length(), textBounds);
            // Negative inset grows the bounds by the padding on every side, e.g. 40x12 px text
            // with 4 px padding gives a 48x20 px bubble.
            textBounds.inset(-bubblePadding, -bubblePadding);
        }
    }

    /**
     * Set the target location to show in the overlay.
     * @param target The target location.
     * @param label The label to show with the marker for the target.
     */
    public final void setTarget(Location target, String label) {
        this.target = target;
        if (location != null) {
            setLocation(location);
        }
    }

    /**
     * @see Overlay#drawOnMap(Canvas, com.miberen.mapapp.MapView, android.graphics.Matrix)
     */
    @Override
    public void drawOnMap(Canvas c, com.miberen.mapapp.MapView mapView, android.graphics.Matrix m) {
        if (location == null || target == null) {
            return;
        }

        // Fills lineStart and lineEnd with screen coordinates; when this returns false nothing is
        // drawn, not even the marker.
        if (mapView.isAreaVisible(location.getLatitude(), location.getLongitude(), target.getLatitude(), target.getLongitude(), lineStart, lineEnd, true)) {

            linePath.reset();
            linePath.moveTo(lineStart.x, lineStart.y);
            linePath.lineTo(lineEnd.x, lineEnd.y);
            c.drawPath(linePath, linePaint);

            mapView.locationToPixel(location, screenLocation);

            mapView.locationToPixel(target, screenTarget);
            marker.drawIcon(c, markerSize, screenTarget.x, screenTarget.y);

            if (showDistance && (distanceText != null)) {
                locationOffset.set(screenLocation.x, screenLocation.y);
                textOffset.set(screenTarget.x, screenTarget.y);
                textOffset.subtract(locationOffset);
                // Example: with minLineLength 64 px the points must be over 128 px apart, and the
                // bubble sits 64 px from the location toward the target, clear of the marker.
                if (textOffset.length() > minLineLength * 2){
                    // Unit vector scaled to minLineLength; y takes the north component because the
                    // vector holds screen x/y differences.
                    textOffset.normalize().scale(minLineLength);
                    int x = (int) (screenLocation.x + textOffset.east);
                    int y = (int) (screenLocation.y + textOffset.north);
                    int tw2 = textBounds.width() / 2;
                    int th2 = textBounds.height() / 2;
                    bubbleRect.set(x - tw2, y - th2, x + tw2, y + th2);
                    c.drawRoundRect(bubbleRect, bubblePadding, bubblePadding, bubblePaint);
                    // Align.CENTER centres the text horizontally; half the text size moves the
                    // baseline down to centre it vertically, less half the padding.
                    c.drawText(distanceText, (float) x, (float) y - ((float) bubblePadding / 2f) + (textPaint.getTextSize() / 2f), textPaint);
                }
            }
        }
    }
}
