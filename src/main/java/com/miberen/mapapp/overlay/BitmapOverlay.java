/*
 * Draws a bitmap stretched onto the screen rectangle that a geographic bounding box projects to,
 * optionally with a title and a wrapped description near the top-right, and hides it all above a
 * maximum zoom. setImage stores the bitmap and bounds and caches the north-west and south-east
 * corners, which drawOnMap projects to pixels on every frame. saveState writes the bounds and a
 * copy of the bitmap into the Bundle and then recycles the live bitmap; restoreState reads both
 * back through setImage. The overlay owns its bitmap: replacing it through setImage recycles the
 * previous one.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;

import de.miberen.tilemapview.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Allow to overlay a bitmap over the map.
 *
 */
public final class BitmapOverlay extends Overlay {


    /**
     * Stateless shared instance with no members of its own.
     */
    public static final Companion COMPANION = new Companion(null);

    /**
     * Owned by this overlay; recycled when setImage replaces it or after saveState copies it.
     */
    private Bitmap bitmap;
    private BBox bounds;
    private float rotation;
    /**
     * Reused on every draw for the projected image rectangle, so drawOnMap allocates nothing for
     * it.
     */
    private final RectF destRect;
    
    /**
     * An alpha of 204 out of 255 draws the image partly see-through.
     */
    private final Paint bitmapPaint;

    /**
     * Mutable corner points that setImage passes to bounds.toNorthWest and bounds.toSouthEast; the
     * returned points are stored back here.
     */
    private AGeoPoint northWest;
    private AGeoPoint southEast;
    private final PointF tempPoint;
    
    /**
     * -1 means no limit; any other value hides the overlay when the map zoom is greater than it.
     */
    private int maxZoom;
    
    private String title;
    private String description;
    private final float titleOffset;
    private final float padding;
    private TextPaint titlePaint;
    private TextPaint descPaint;
    /**
     * Built on the first draw that has a description and then reused, with its wrap width fixed to
     * the map width at that moment.
     */
    private StaticLayout descLayout;


    /**
     * Constructor.
     *
     * @param ctx The context needing this overlay.
     */
    public BitmapOverlay(Context ctx, BBox bounds, Bitmap bmp) {
        bitmapPaint = new Paint();
        bitmapPaint.setAlpha(204);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        
        northWest = new AGeoPoint();
        southEast = new AGeoPoint();
        tempPoint = new PointF();
        destRect = new RectF();
        maxZoom = -1;
        
        // Skipped when either argument is null because setImage throws on null, which leaves an
        // overlay that draws nothing until setImage is called.
        if (bounds != null && bmp != null)
            setImage(bmp, bounds);
        
        this.padding = ctx.getResources().getDimension(R.dimen.dp8);
        this.titleOffset = ctx.getResources().getDimension(R.dimen.dp42);
    }

    // Default-arguments constructor: set bits in defaultsMask select the default for that parameter.
    public BitmapOverlay(Context ctx, BBox bounds, Bitmap bmp, int defaultsMask, DefaultConstructorMarker marker) {
        // Bit 2 replaces bounds with null and bit 4 replaces bmp with null; a mask of 6 gives an
        // overlay with no image.
        this(ctx, (defaultsMask & 2) != 0 ? (BBox) null : bounds, (defaultsMask & 4) != 0 ? (Bitmap) null : bmp);
    }

    /**
     * Can be called repeatedly: after the first call the field is null, so later calls and
     * drawOnMap skip it.
     */
    public final void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }      
    }

    @Override
    public void restoreState(Context ctx, Bundle savedInstanceState, String key) {
        super.restoreState(ctx, savedInstanceState, key);
        String bboxKey = makeKey(key, "bbox");
        // The bitmap is only read when the bounds key is present, mirroring saveState, which
        // writes both keys together.
        if (savedInstanceState.containsKey(bboxKey)) {
            BBox bbox = savedInstanceState.getParcelable(bboxKey);
            Bitmap bmp = savedInstanceState.getParcelable(makeKey(key, "bmp"));
            setImage(bmp, bbox);
        }
    }

    /**
     * Synchronized so the bitmap, bounds and corner points are swapped together.
     */
    public final synchronized void setImage(Bitmap bmp, BBox bounds) {
        if (bounds == null || bmp == null)
            throw new IllegalArgumentException("None of the given arguments must be null!");

        // Passing the current bitmap again keeps it; only a different one causes the old one to be
        // recycled before it is replaced.
        if (bmp != bitmap)
            recycleBitmap();
        
        this.bounds = bounds;
        bitmap = bmp;
        
        northWest = bounds.toNorthWest(northWest);
        southEast = bounds.toSouthEast(southEast);
    }


    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix matrix) {
        // The zoom check runs first, so nothing, not even the title, is drawn above maxZoom.
        if (maxZoom != -1) {
            int zoomLevel = mapView.getZoomLevel();
            if (zoomLevel > maxZoom)
                return;
        }
        
        if (bitmap == null || bitmap.isRecycled()) return;
        
        if (title != null) {
            // The x position is padding in from the view's right edge; the baseline sits
            // titleOffset plus one text height below the top.
            float rightAlign = mapView.getWidth() - padding;
            float y = titleOffset + titlePaint.getTextSize();
            c.drawText(title, rightAlign, y, titlePaint);
            if (description != null) {
                if (descLayout == null)
                    descLayout = new StaticLayout(description, descPaint, mapView.getWidth(), Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, true);
                // Shifts the layout so its right edge lies padding in from the view's right edge,
                // and the description starts one title text height below the title baseline.
                float descTopLeft = mapView.getWidth() - descLayout.getWidth() - padding;
                // Save and restore keep the translation from moving the bitmap drawn below.
                c.save();
                c.translate(descTopLeft, y + titlePaint.getTextSize());
                descLayout.draw(c);
                c.restore();
            }
        }

        // tempPoint is shared by both projections, so left and top must be copied out before the
        // second call overwrites it.
        mapView.geoToPixel(northWest, tempPoint);
        destRect.left = tempPoint.x;
        destRect.top = tempPoint.y;
        mapView.geoToPixel(southEast, tempPoint);
        destRect.right = tempPoint.x;
        destRect.bottom = tempPoint.y;
        
        // Rotates about the centre of the projected rectangle; the restore keeps the rotation from
        // affecting anything drawn afterwards on the canvas.
        if (rotation != 0) {
            c.save();
            c.rotate(rotation, destRect.centerX(), destRect.centerY());
            c.drawBitmap(bitmap, null, destRect, bitmapPaint);
            c.restore();
        } else
            c.drawBitmap(bitmap, null, destRect, bitmapPaint);
    }

    @Override
    public void saveState(Bundle outState, String key) {
        super.saveState(outState, key);
        if (bounds != null && bitmap != null && !bitmap.isRecycled()) {
            outState.putParcelable(makeKey(key, "bbox"), bounds);
            // A separate copy is stored so that recycling the live bitmap on the next line leaves
            // the saved one usable.
            outState.putParcelable(makeKey(key, "bmp"), bitmap.copy(bitmap.getConfig(), false));
            // After saving a copy, the bitmap is recycled, so nothing is drawn until restoreState or
            // setImage supplies a new one.
            recycleBitmap();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
