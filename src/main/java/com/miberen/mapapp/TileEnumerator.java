/*
 * Walks every tile index that covers a bounding box, across a range of zoom levels, and hands each
 * one to a TileCallback. countTiles uses the same walk with a TileCounter to get the total. At
 * each zoom, the rows come from the clamped north and south latitudes and the columns from the
 * west and east longitudes. Both ranges are inclusive. Columns form the outer loop and rows the
 * inner one. Cancellation is checked before each zoom, column and tile, and onFinished runs once
 * whether the walk ends normally or is cancelled.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;

public class TileEnumerator {

    private TileMath indexer = new TileMath();

    public long countTiles(BBox bbox, int minZoom, int maxZoom, int tileSize) {
        TileCounter tc = new TileCounter();
        forEachTile(bbox, minZoom, maxZoom, tileSize, tc);
        return tc.count;
    }


    /**
     * The bbox and the callback are checked before any callback method runs. When minZoom is
     * greater than maxZoom, no tiles are reported but onFinished is still called. Example: at one
     * zoom, corners falling in columns 3 to 4 and row 5 give the tiles (3,5) and (4,5).
     */
    public void forEachTile(BBox bbox, int minZoom, int maxZoom, int tileSize, TileCallback cb) {
        if (bbox == null) {
            throw new IllegalArgumentException("bbox must not be null!");
        }
        if (cb == null) {
            throw new IllegalArgumentException("callback must not be null!");
        }
        AGeoPoint nw = new AGeoPoint();
        bbox.toNorthWest(nw);
        AGeoPoint se = new AGeoPoint();
        bbox.toSouthEast(se);

        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {

            // break rather than return, so the onFinished call after the loop still runs.
            if (cb.isCancelled()) {
                break;
            }

            // get the top most tile index
            long yMin = indexer.latToTileYClamped(nw.getLatitude(), zoom, tileSize);
            // get the bottom most tile index
            long yMax = indexer.latToTileYClamped(se.getLatitude(), zoom, tileSize);
            // get the left most tile index
            long xMin = indexer.lonToTileX(nw.getLongitude(), zoom, tileSize);
            // get the right most tile index
            long xMax = indexer.lonToTileX(se.getLongitude(), zoom, tileSize);


            // walk the columns
            for (long x = xMin; x <= xMax; x++) {

                if (cb.isCancelled()) {
                    cb.onFinished();
                    return;
                }

                // walk the rows
                for (long y = yMin; y <= yMax; y++) {
                    if (cb.isCancelled()) {
                        cb.onFinished();
                        return;
                    }

                    cb.onTile(x, y, zoom);
                }
            }

        }
        cb.onFinished();
    }


    public static interface TileCallback {
        void onTile(long x, long y, int zoom);

        void onFinished();

        boolean isCancelled();
    }

    /**
     * Helper class for counting tiles.
     */
    public static class TileCounter implements TileCallback {

        /**
         * long, because totals summed over several zoom levels can pass the int range.
         */
        long count = 0;

        @Override
        public void onTile(long x, long y, int zoom) {
            count++;
        }

        @Override
        public void onFinished() {
            // nop
        }

        @Override
        public boolean isCancelled() {
            // Never cancels, so countTiles visits every tile in the range.
            return false;
        }
    }
}
