/*
 * Draws a small map tile marking a given latitude and longitude. renderTile asks pickTile for a
 * drawable, one of four zoom-1 quadrants or the zoom-0 world tile, copies it into a new ARGB_8888
 * bitmap and draws a dashed crosshair and a circle centred on the point. computeX and computeY map
 * the coordinates to pixels inside the chosen tile through MercatorProjection, subtracting the
 * tile's column and row offsets.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class to render a tile with overlay infos.
 */
public final class TileOverlayRenderer {

    private final Context context;
    private final Paint circlePaint = new Paint();
    private final Paint crossPaint = new Paint();
    private final boolean showCross = true;
    private final boolean showCircle = true;

    /**
     * Gap left around the point in each crossline and also the circle radius, so the lines stop at
     * the circle's edge.
     */
    private final float crossGap;

    private final MercatorProjection projection = new MercatorProjection();

    /**
     * A bundled tile: drawable id, edge size used for projection, zoom level (held as scale), and
     * its column and row at that zoom.
     */
    private static final class TileDescriptor {

        private int resId;
        private int size;
        private int scale;
        private int column;
        private int row;

        public TileDescriptor(int resId, int size, int scale, int column, int row) {
            this.resId = resId;
            this.size = size;
            this.scale = scale;
            this.column = column;
            this.row = row;
        }

        public int getResId() {
            return resId;
        }

        public int getSize() {
            return size;
        }

        public int getScale() {
            return scale;
        }

        public int getColumn() {
            return column;
        }

        public int getRow() {
            return row;
        }
    }

    public TileOverlayRenderer(@NotNull Context ctx) {
        this.context = ctx;

        // Both paints stroke at half of R.dimen.dip1; the dash pattern below uses R.dimen.dp1 for
        // both dash and gap.
        float f = context.getResources().getDimension(R.dimen.dip1) / 2;

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.parseColor("#ff44bb44"));
        circlePaint.setStrokeWidth(f);
        circlePaint.setAntiAlias(true);

        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setColor(Color.parseColor("#9933cc33"));
        crossPaint.setAntiAlias(true);
        crossPaint.setStrokeWidth(f);

        f = context.getResources().getDimension(R.dimen.dp1);
        crossPaint.setPathEffect(new DashPathEffect(new float[]{f, f}, 0));
        crossGap = context.getResources().getDimension(R.dimen.dp2);
    }

    private final int computeX(@NotNull TileDescriptor tile, final double lon) {
        // Converts to world pixels at zoom getScale(), then subtracts column tile widths to get
        // tile-local x. With scale 1 and size 64, longitude 90 gives 96 - 64 = 32.
        return (int) Math.round(projection.lonToWorldX(lon, tile.getScale(), tile.getSize())) - (tile.getColumn() * tile.getSize());
    }

    /**
     * Same steps as computeX for y: latitude -45 at scale 1, size 64, row 1 gives round(81.95) -
     * 64 = 18.
     */
    private final int computeY(@NotNull TileDescriptor tile, final double lat) {
        return (int) Math.round(projection.latToWorldY(lat, tile.getScale(), tile.getSize())) - (tile.getRow() * tile.getSize());
    }

    /**
     * Returns a zoom-1 quadrant tile only when the point is strictly more than 25° from both the
     * equator and the prime meridian; column and row give its position. Anything else,
     * including bounds like exactly 25 or 90, falls back to the world tile.
     */
    private final TileDescriptor pickTile(final double lat, final double lon) {
        if ((lat > 25 && lat < 90)) {
            if (lon < 180 && lon > 25) {
                return new TileDescriptor(R.drawable.tile_110, 64, 1, 1, 0);
            } else if (lon < -25 && lon > -180) {
                return new TileDescriptor(R.drawable.tile_100, 64, 1, 0, 0);
            }
        } else if ((lat < -25 && lat > -90)) {
            if (lon < 180 && lon > 25) {
                return new TileDescriptor(R.drawable.tile_111, 64, 1, 1, 1);
            } else if (lon < -25 && lon > -180) {
                return new TileDescriptor(R.drawable.tile_101, 64, 1, 0, 1);
            }

        }

        // whole world tile at zoom level 0
        return new TileDescriptor(R.drawable.tile_000, 64, 0, 0, 0);
    }

    public final Bitmap renderTile(final double lat, final double lon) {
        TileDescriptor desc = pickTile(lat, lon);
        // The output bitmap takes the decoded resource's dimensions, while x, y and the line ends
        // use the descriptor size.
        Bitmap base = BitmapFactory.decodeResource(context.getResources(), desc.getResId(), null);
        Bitmap bmp = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);

        float x = computeX(desc, lon);
        float y = computeY(desc, lat);

        final Canvas c = new Canvas(bmp);
        c.drawBitmap(base, 0, 0, null);
        // Recycled only after being drawn into the copy, since drawing a recycled bitmap throws.
        base.recycle();

        // Each of four segments runs from a tile edge toward the point and stops crossGap short of
        // it; with x and y 32 and a gap of 4 the horizontal ones cover 0 to 28 and 36 to 64.
        if (showCross) {
            final float size = desc.getSize();
            c.drawLine(0, y, x - crossGap, y, crossPaint);
            c.drawLine(x + crossGap, y, size, y, crossPaint);
            c.drawLine(x, 0, x, y - crossGap, crossPaint);
            c.drawLine(x, y + crossGap, x, size, crossPaint);
        }
        if (showCircle) {
            c.drawCircle(x, y, crossGap, circlePaint);
        }

        return bmp;
    }


}
