/*
 * Draws a live grid of download tiles for one zoom level and colours each cell by the latest state
 * reported through TileDownloader.DownloadListener. onLevelStart replaces the grid, sizes the
 * cells from the view dimensions recorded in onSizeChanged, and measures the level label. The tile
 * callbacks then set states 1, 2 or 3, but only for tiles of that level, and onDraw paints every
 * cell with the level number over them. The grid, level and tile updates share the view's monitor,
 * so a grid swap or state change never interleaves with a draw. onSizeChanged must run before
 * onLevelStart, because cell sizes and label bounds are computed from the size known at that
 * moment.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public final class BulkDownloadProgressView extends View implements TileDownloader.DownloadListener {

    public static final Companion companion = new Companion();

    /**
     * Tile coordinates of the grid's top-left cell, subtracted from incoming x and y to get array
     * indices.
     */
    private int originX;
    private int originY;
    /**
     * Middle of the view, where the level label is drawn.
     */
    private float centerX;
    private float centerY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Border width from the dip1 dimension; cells whose smaller side is not larger than this are
     * drawn without borders.
     */
    private float strokeWidth;
    /**
     * Size of one cell in pixels: the view size divided by the tile count on that axis.
     */
    private float cellWidth;
    private float cellHeight;

    /**
     * Per-tile state indexed [x - originX][y - originY]; 0 means nothing has been reported yet,
     * and 1 to 3 come from the tile callbacks.
     */
    private int[][] tileStates;

    /**
     * Zoom level of the current grid, -1 until the first onLevelStart; it filters tile callbacks
     * and suppresses the label.
     */
    private int level;
    private final Paint fillPaint;
    private final Paint borderPaint;
    private final Paint labelPaint;

    /**
     * Bounds of the label text at the current text size, used to centre the label vertically.
     */
    private final Rect labelBounds;

    private final int colorOrange;
    private final int colorGreen;
    private final int colorRed;
    private final int colorEmpty;

    public BulkDownloadProgressView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        this.tileStates = new int[0][0];
        this.level = -1;
        this.labelBounds = new Rect();

        Resources res = getResources();

        this.colorEmpty = Color.parseColor("#ffeeeeee");
        this.colorOrange = ContextCompat.getColor(ctx, R.color.jk_bg_orange);
        this.colorGreen = ContextCompat.getColor(ctx, R.color.jk_bg_green);
        this.colorRed = ContextCompat.getColor(ctx, R.color.red_warning);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        this.fillPaint = p;

        strokeWidth = res.getDimension(R.dimen.dip1);

        p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setColor(Color.WHITE);
        this.borderPaint = p;

        p = new Paint();
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(Color.parseColor("#99ffffff"));
        p.setTypeface(Typeface.DEFAULT_BOLD);
        this.labelPaint = p;
    }

    /**
     * Maps a tile state to a fill colour; 0 and any value outside 1 to 3 fall back to the empty
     * colour.
     */
    private final int colorForState(int state) {
        switch (state) {
            case 1:
                return colorOrange;
            case 2:
                return colorGreen;
            case 3:
                return colorRed;
            default:
                return colorEmpty;
        }
    }

    /**
     * Drops callbacks for any level other than the current one. The tile must lie inside the grid
     * set by applyGrid, because the offsets are used directly as array indices.
     */
    private final synchronized void setTileState(int x, int y, int level, int state) {
        if (level != this.level) return;
        int i = x - this.originX;
        int j = y - this.originY;
        this.tileStates[i][j] = state;
    }

    /**
     * Starts a fresh all-zero grid for a new level. The counts are gridWidth minus originX and
     * gridHeight minus originY, floored at 1: with originX 10 and gridWidth 14 the grid has 4
     * columns, and with gridWidth 10 it still has 1.
     */
    private final synchronized void applyGrid(int level, int originX, int originY, int gridWidth, int gridHeight) {
        int tileCountX = Math.max(1, gridWidth - originX);
        int tileCountY = Math.max(1, gridHeight - originY);
        tileStates = new int[tileCountX][tileCountY];
        this.level = level;
        this.originX = originX;
        this.originY = originY;

        // the view has to be laid out before a grid is applied
        if (kotlin._Assertions.ENABLED && viewWidth == 0) {
            throw new AssertionError("Assertion failed");
        }

        // Cells split the laid-out size evenly: a 400-pixel-wide view with 4 columns gives
        // 100-pixel cells.
        this.cellWidth = (float)((double)viewWidth / (double)tileCountX);
        this.cellHeight = (float)((double)viewHeight / (double)tileCountY);
        // Bounds are measured at the text size onSizeChanged set, so they match what onDraw draws.
        String s = Integer.toString(this.level);
        this.labelPaint.getTextBounds(s, 0, s.length(), this.labelBounds);
    }

    @Override
    public void onTileSubmitted(int x, int y, int level) {
        this.setTileState(x, y, level, 1);
    }

    @Override
    public void onLevelStart(int level, int originX, int originY, int gridWidth, int gridHeight) {
        this.applyGrid(level, originX, originY, gridWidth, gridHeight);
    }

    @Override
    public void onTileStored(int x, int y, int level) {
        this.setTileState(x, y, level, 2);
    }

    @Override
    public void onTileDone(int x, int y, int level) {
        this.setTileState(x, y, level, 3);
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        // Clears to white first, so an empty grid leaves a blank view.
        c.drawRGB(255, 255, 255);
        if (this.tileStates != null && this.tileStates.length != 0 && this.tileStates[0].length != 0) {
            // Borders are skipped when a cell's smaller side is not larger than the stroke, since
            // the white border would otherwise cover the fill.
            boolean drawBorder = Math.min(this.cellWidth, this.cellHeight) > (double)this.strokeWidth;
            int tileCountX = this.tileStates.length;
            int tileCountY = this.tileStates[0].length;

            for(int x = 0; x < tileCountX; ++x) {
                for(int y = 0; y < tileCountY; ++y) {
                    int tileState = this.tileStates[x][y];
                    float cellLeft = (float)x * this.cellWidth;
                    float cellTop = (float)y * this.cellHeight;
                    this.fillPaint.setColor(this.colorForState(tileState));
                    c.drawRect(cellLeft, cellTop, cellLeft + this.cellWidth, cellTop + this.cellHeight, this.fillPaint);
                    if (drawBorder) {
                        c.drawRect(cellLeft, cellTop, cellLeft + this.cellWidth, cellTop + this.cellHeight, this.borderPaint);
                    }
                }
            }

            // No label is drawn while the level is still -1.
            if (this.level == -1) {
                return;
            }

            String s = Integer.toString(this.level);
            // The bounds' centre y is measured relative to the baseline, so subtracting it shifts
            // the baseline until the glyphs' middle sits on centerY.
            c.drawText(s, this.centerX, this.centerY - (float)this.labelBounds.centerY(), this.labelPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        this.centerX = (float)w / 2.0f;
        this.centerY = (float)h / 2.0f;
        // The label is 95% of the smaller side, e.g. 380 pixels in a 400 by 600 view, so the level
        // number spans the view over the cells.
        this.labelPaint.setTextSize((float)Math.min(w, h) * 0.95f);
    }

    public static final class Companion {

        private Companion() {
        }
    }
}
