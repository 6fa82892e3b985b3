/*
 * Composes one map tile into a private RGB_565 bitmap and paints that bitmap onto a parent canvas
 * through its matrix. setTile must run first to pick the tile and clear the buffer. draw is then
 * called repeatedly, and each call adds what the tile loader can supply so far: the base tile,
 * then the overlay tile at the overlay layer's alpha, then each marker painter once. Flags record
 * what is already in the buffer, so the base and overlay are fetched again only after setTile or a
 * change of the overlay's alpha.
 */
package com.miberen.mapapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.miberen.mapapp.overlay.Painter;

import java.util.ArrayList;

import org.apache.commons.lang3.builder.HashCodeBuilder;

class TileDrawable {
    /**
     * Shared by every instance and read in the constructor to create fadePaint, so it has to be
     * set before tiles are built for fading to work.
     */
    static boolean fadeEnabled;
    private final Paint overlayPaint;
    private final TileProvider baseLayer;
    private TileProvider overlayLayer;
    /**
     * Alpha the overlay was last painted with, on a 0 to 100 scale; draw repaints the base and the
     * overlay whenever the layer's current alpha differs.
     */
    private float overlayAlpha = 100.0F;
    int tileX;
    int tileY;
    Matrix matrix = new Matrix();
    /**
     * -1 marks the hash as not yet computed; setTile resets it because the hash depends on the
     * current tile.
     */
    private int cachedHash = -1;
    Tile currentTile;
    private Tile overlayTile;
    Bitmap buffer;
    Canvas canvas;
    private ArrayList<PendingTile> pendingTiles;
    private boolean baseDrawn;
    private boolean overlayDrawn;
    boolean drawn;
    int mapIndex;
    boolean pendingRedraw;
    private final int tileSize;
    private boolean fading;
    private Bitmap fadingBitmap;
    private long fadeStartMillis;
    private Paint fadePaint;
    private final TileLoader tileLoader;
    private int debugMode;
    private int debugCounter;
    private Rect debugRect;
    private Paint debugPaint;
    private TextPaint debugTextPaint;

    TileDrawable(Paint overlayPaint, TileLoader tileLoader, TileProvider baseLayer, TileProvider overlayLayer, ArrayList<Painter> markers) {
        this.overlayPaint = overlayPaint;
        this.tileLoader = tileLoader;
        this.baseLayer = baseLayer;
        this.overlayLayer = overlayLayer;
        if (markers != null) {
            this.pendingTiles = new ArrayList<>();

            for (Painter m : markers) {
                this.pendingTiles.add(new TileDrawable.PendingTile(m));
            }
        }

        this.tileSize = baseLayer.getTileSize();
        // The buffer is square at the base layer's tile size and has no alpha channel; a 256-pixel
        // tile takes 256 × 256 × 2 = 131072 bytes.
        this.buffer = Bitmap.createBitmap(this.tileSize, this.tileSize, Bitmap.Config.RGB_565);
        this.canvas = new Canvas(this.buffer);
        if (fadeEnabled) {
            this.fadePaint = new Paint();
        }

    }

    // wraps a tile index into the range [0, size)
    private int wrapIndex(int value, int size) {
        if (size == 0) {
            return value;
        } else if (value >= size) {
            return value % size;
        } else {
            if (value < 0) {
                // n is the number of whole sizes needed to lift the value into range: -1 with size
                // 4 gives n = 1 and result 3, and -5 gives n = 2 and result 3.
                int n = (-value - 1) / size + 1;
                return value + n * size;
            } else {
                return value;
            }
        }
    }

    /**
     * The buffer field still refers to the recycled bitmap, so the instance must not be drawn
     * afterwards.
     */
    void recycle() {
        if (this.buffer != null) {
            this.buffer.recycle();
        }

    }

    synchronized void setTile(int tileX, int tileY, int zoom) {
        this.fading = false;
        this.drawn = false;
        this.overlayDrawn = false;
        this.baseDrawn = false;
        this.tileX = tileX;
        this.tileY = tileY;
        // Indices wrap at 2^zoom tiles per axis: at zoom 3 there are 8, so tileX 9 maps to 1 and
        // -1 maps to 7.
        int maxTile = (int)Math.pow(2.0D, zoom);
        int xTile = this.wrapIndex(tileX, maxTile);
        int yTile = this.wrapIndex(tileY, maxTile);
        this.currentTile = new Tile(this.baseLayer, xTile, yTile, zoom);
        this.cachedHash = -1;
        this.overlayTile = null;
        // An overlay tile exists only while zoom lies within the overlay layer's min and max zoom;
        // otherwise draw skips the overlay, and markers do not wait for it.
        if (this.overlayLayer != null && this.overlayLayer.getMinZoom() <= zoom && this.overlayLayer.getMaxZoom() >= zoom) {
            this.overlayTile = new Tile(this.overlayLayer, xTile, yTile, zoom);
        }

        if (this.pendingTiles != null) {
            for (TileDrawable.PendingTile mt : this.pendingTiles) {
                mt.drawn = false;
            }
        }

        // Clearing to opaque white keeps the previous tile's pixels from showing while the new
        // tiles load.
        this.canvas.drawARGB(255, 255, 255, 255);
    }

    void draw(Canvas parentCanvas, Paint parentPaint) {
        // When the overlay's alpha has changed, the base is repainted first so the overlay is not
        // blended over its own old pixels.
        boolean overlayChanged = this.overlayLayer != null && this.overlayLayer.getAlpha() != this.overlayAlpha;
        Bitmap tileBitmap;
        if (!this.baseDrawn || overlayChanged) {
            tileBitmap = this.tileLoader.getTile(this.currentTile);
            // A null bitmap means the tile is not available yet; the flags stay false and the next
            // draw tries again.
            if (tileBitmap != null) {
                if (!fadeEnabled) {
                    this.canvas.drawBitmap(tileBitmap, 0.0F, 0.0F, null);
                    this.baseDrawn = true;
                    this.drawn = true;
                } else {
                    // With fading, drawn is set at once, so the partly faded buffer is shown while
                    // the fade runs.
                    long now = System.currentTimeMillis();
                    this.fadingBitmap = tileBitmap;
                    this.fadeStartMillis = now;
                    this.fading = true;
                    this.drawn = true;
                    this.baseDrawn = true;
                }
            }
        }

        if (fadeEnabled && this.baseDrawn && this.fading) {
            long elapsed = System.currentTimeMillis() - this.fadeStartMillis;
            // The fade lasts 650 ms: after 325 ms pct is 0.5 and the tile is painted at alpha 127.
            // Each call paints over the buffer again, so the fade reaches full opacity only if
            // draw keeps being called.
            float pct = Math.min(1.0F, (float)elapsed / 650.0F);
            if (pct < 1.0F) {
                this.fadePaint.setAlpha((int)(255.0F * pct));
                this.canvas.drawBitmap(this.fadingBitmap, 0.0F, 0.0F, this.fadePaint);
            } else {
                this.canvas.drawBitmap(this.fadingBitmap, 0.0F, 0.0F, null);
                this.fadingBitmap = null;
                this.fading = false;
                this.drawn = true;
            }
        }

        if (this.baseDrawn && this.overlayLayer != null && this.overlayTile != null && (!this.overlayDrawn || overlayChanged) && this.overlayLayer.isZoomSupported(this.currentTile.tileX, this.currentTile.tileY, this.currentTile.zoom)) {
            tileBitmap = this.tileLoader.getTile(this.overlayTile);
            if (tileBitmap != null) {
                float alpha = this.overlayLayer.getAlpha();
                // The 0 to 100 alpha maps to 0 to 255, so 40 becomes 102.
                this.overlayPaint.setAlpha((int)(2.55F * alpha));
                this.canvas.drawBitmap(tileBitmap, 0.0F, 0.0F, this.overlayPaint);
                this.overlayAlpha = alpha;
                this.overlayDrawn = true;
            }
        }

        // Markers wait until the base, and the overlay when present, are in the buffer, so they
        // end up on top; each painter runs once per setTile.
        if (this.baseDrawn && (this.overlayLayer == null || this.overlayTile == null || this.overlayDrawn) && this.pendingTiles != null) {
            for (TileDrawable.PendingTile mt : this.pendingTiles) {
                if (!mt.drawn) {
                    mt.painter.drawItem(this.canvas, this.currentTile.tileX, this.currentTile.tileY, this.currentTile.zoom);
                    mt.drawn = true;
                }
            }
        }

        if (this.drawn) {
            parentCanvas.drawBitmap(this.buffer, this.matrix, parentPaint);
        }

        // Debug labels use the same matrix as the buffer. They show the wrapped coordinates, zoom
        // and counter, then the raw indices, then the map name.
        if (this.debugMode > 0 && this.debugRect != null) {
            parentCanvas.save();
            parentCanvas.concat(this.matrix);
            parentCanvas.drawRect(this.debugRect, this.debugPaint);
            parentCanvas.drawText(Long.toString((long) this.currentTile.tileX) + " / " + Long.toString((long) this.currentTile.tileY) + " / " + Integer.toString(this.currentTile.zoom) + " - " + Integer.toString(this.debugCounter), this.debugRect.centerX(), this.debugRect.centerY(), this.debugTextPaint);
            parentCanvas.drawText(Long.toString((long) this.tileX) + " / " + Long.toString((long) this.tileY) + " / " + Integer.toString(this.currentTile.zoom), this.debugRect.centerX(), (float)this.debugRect.centerY() + this.debugTextPaint.getTextSize() * 1.2F, this.debugTextPaint);
            // The label is pathPrefix after the first slash, or the whole prefix when there is no
            // slash.
            String mapName = this.currentTile.pathPrefix.substring(this.currentTile.pathPrefix.indexOf('/') + 1);
            parentCanvas.drawText(mapName, this.debugRect.centerX(), (float)this.debugRect.centerY() + this.debugTextPaint.getTextSize() * 2.4F, this.debugTextPaint);
            parentCanvas.restore();
        }

    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TileDrawable)) {
            return false;
        } else {
            TileDrawable other = (TileDrawable)obj;
            // Both objects need setTile to have run, since currentTile is dereferenced; the layers
            // are not compared.
            return this.tileX == other.tileX && this.tileY == other.tileY && this.currentTile.tileX == other.currentTile.tileX && this.currentTile.tileY == other.currentTile.tileY && this.currentTile.zoom == other.currentTile.zoom;
        }
    }

    @Override
    public int hashCode() {
        // The hash uses only the wrapped coordinates and zoom, and it changes after setTile, so an
        // instance should not be re-targeted while stored in a hash-based collection.
        if (this.cachedHash == -1) {
            HashCodeBuilder builder = new HashCodeBuilder();
            builder.append(this.currentTile.tileX);
            builder.append(this.currentTile.tileY);
            builder.append(this.currentTile.zoom);
            this.cachedHash = builder.toHashCode();
        }

        return this.cachedHash;
    }

    private static class PendingTile {
        final Painter painter;
        boolean drawn;

        private PendingTile(Painter m) {
            this.painter = m;
        }
    }
}
