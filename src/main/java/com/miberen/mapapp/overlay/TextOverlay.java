/*
 * Draws one line of text right-aligned in a rounded, translucent box at the top-right corner of
 * the map, sized from the measured width of the text. setText replaces the text, and setting it to
 * null stops the overlay from drawing.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.miberen.mapapp.MapView;

import de.miberen.tilemapview.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class TextOverlay extends Overlay {


    public static final Companion COMPANION = new Companion(null);
    private String text;

    private final Paint textPaint;
    private final Paint backgroundPaint;
    /**
     * The application context is stored rather than the one passed in; subclasses reach it through
     * getContext.
     */
    private final Context appContext;

    protected final Context getContext() {
        return appContext;
    }

    /**
     * Constructor.
     *
     * @param ctx The context needing this overlay.
     */
    public TextOverlay(Context ctx) {
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#ff333333"));
        textPaint.setTextSize(ctx.getResources().getDimension(R.dimen.overlay_text_size_small));
        textPaint.setAntiAlias(true);
        // With right alignment the x passed to drawText is where the text ends, so it lines up
        // with the right edge of the box.
        textPaint.setTextAlign(Paint.Align.RIGHT);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#88888888"));
        backgroundPaint.setStrokeWidth(2);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        //use the application context
        appContext = ctx.getApplicationContext();
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix matrix) {
        // A null text hides the overlay; setText sets or clears it.
        if (this.text == null) return;

        // The view's top offset within its parent is used as the vertical base, and the full view
        // width as the right edge.
        int baseY = mapView.getTop();
        int baseX = mapView.getWidth();

        int pad = 4;
        // The box width follows the measured text plus 2 * pad. For 100px of text in a 1080px-wide
        // view, the box runs from x 972 to 1080 and from baseY + 4 down by one text size.
        int w = (int) textPaint.measureText(this.text);
        RectF rect = new RectF(baseX - w - 2 * pad, baseY + pad, baseX, baseY + pad + textPaint.getTextSize());
        // A negative inset grows the box by one pixel at the top and at the bottom.
        rect.inset(0, -1);
        c.drawRoundRect(rect, 4, 4, backgroundPaint);

        // The baseline is placed at the box's original bottom edge, pad pixels in from the right
        // edge.
        c.drawText(this.text, baseX - pad, baseY + pad + textPaint.getTextSize(), textPaint);
    }

    public final void setText(String text) {
        this.text = text;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
