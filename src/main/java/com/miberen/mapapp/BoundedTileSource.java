/*
 * Restricts a tile provider to a geographic bounding box that subclasses supply through getBounds.
 * Each URL, path, file-name and request method first asks isTileInBounds, which converts the
 * tile's corners to latitude and longitude and tests them against the bounds; tiles that pass get
 * the inherited TileProvider behaviour. Tiles outside the bounds get a null URL and one shared
 * path. Their requests decode a bundled asset image through AssetTileLoader. The application
 * context needed to open that asset is set through configure or setContext.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;

import java.io.IOException;
import java.io.InputStream;

public abstract class BoundedTileSource extends TileProvider {

    /**
     * loads an image from the assets to pass on to the success callback
     */
    public static class AssetTileLoader extends CacheFileReadTask {

        private final String assetName;
        private TileFileStore tileCache;
        private MapViewport callback;
        private AssetManager assets;

        public AssetTileLoader(Context ctx, Tile tile, String assetName) {
            super(tile);
            this.assetName = assetName;
            this.assets = ctx.getAssets();
        }

        /**
         * Stores the cache and callback that run reports to; this must happen before run, which
         * dereferences both.
         */
        @Override
        void dispatch(TileFileStore tileCache, MapViewport callback) {
            this.tileCache = tileCache;
            this.callback = callback;
        }

        @Override
        public void run() {
            AppLog.logAppMessage("OON Runnable run() ...");

            // Declared outside the try so the finally block can close it on every path.
            InputStream is = null;
            try {
                is = assets.open(assetName);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                // A null decode result sends no notification, but the tile is still removed from
                // the pending set in finally.
                if (bmp != null) {
                    tileCache.cacheBitmap(tile, bmp);
                    tileCache.notifyListener(callback, 1, tile);
                }

            } catch (IOException ex) {
                AppLog.logException(ex);
                // IO failures report code 2 through notifyListener, while running out of memory
                // during decoding goes through notifyFailure instead.
                tileCache.notifyListener(callback, 2, tile);
            } catch (OutOfMemoryError oom) {
                AppLog.logException(oom);
                tileCache.notifyFailure(callback, tile);
            } finally {
                if (is != null ) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        AppLog.logException(ex);
                    }
                }
                // Runs on every exit from the try block, so removePending is called for the tile
                // however run ends.
                tileCache.removePending(tile);
            }
        }
    }


    protected Context appContext;
    /**
     * Scratch objects reused by every tileIntersects call instead of allocating per tile; they
     * carry no meaning between calls.
     */
    private TileMath tileMath = new TileMath();
    private double[] scratchLatLon = new double[2];
    private BBox scratchBox = new BBox();

    /**
     * Asset decoded for out-of-bounds tiles; subclasses or the one-argument constructor can
     * replace it.
     */
    protected String oobImageName = "tile_oob_256.png";

    protected BoundedTileSource(String baseUrl, int minZoomLevel, String capabilities, String description, int maxZoomLevel) {
        // Passes a fixed 256 as the last TileProvider argument; oobImageName keeps its default.
        super(baseUrl, minZoomLevel, capabilities, description, maxZoomLevel, 256);
    }

    protected BoundedTileSource() {
        // Uses the implicit TileProvider constructor and only sets the out-of-bounds asset name.
        this("tile_oob_256.png");
    }

    protected BoundedTileSource(String oobImageName) {
        this.oobImageName = oobImageName;
    }

    @Override
    public String buildTileUrl(int tileX, int tileY, int zoom) {
        // Out-of-bounds tiles get null instead of the inherited URL.
        return !isTileInBounds(tileX, tileY, zoom) ? null : super.buildTileUrl(tileX, tileY, zoom);
    }

    /**
     * Writes latitude to index 0 and longitude to index 1 for the corner at (tileX, tileY);
     * callers pass tileX+1, tileY+1 to get the opposite corner.
     */
    protected void tileToLatLon(int tileX, int tileY, int zoom, double[] latlonDst) {
        latlonDst[0] = tileMath.tileYToLat(tileY, zoom, tileSize);
        latlonDst[1] = tileMath.tileXToLon(tileX, zoom, tileSize);
    }

    @Override
    public String buildTilePath(int tileX, int tileY, int zoom) {
        // Every out-of-bounds tile maps to the same path, pathPrefix plus "oob", or just "oob"
        // when there is no prefix.
        return !isTileInBounds(tileX, tileY, zoom) ? (pathPrefix != null ? pathPrefix + "oob" : "oob") : super.buildTilePath(tileX, tileY, zoom);
    }

    @Override
    public String getTileFileName(int tileX, int tileY, int zoom) {
        // Out-of-bounds tiles use the provider description as file name, again identical for every
        // such tile.
        return !isTileInBounds(tileX, tileY, zoom) ? description : super.getTileFileName(tileX, tileY, zoom);
    }

    @Override
    public void configure(Context ctx, TileProvider.ProviderConfig config, MessageLog messageLog) {
        super.configure(ctx, config, messageLog);
        // Keeps the application context rather than ctx itself; createRequest passes it to
        // AssetTileLoader to open the asset.
        appContext = ctx.getApplicationContext();
    }

    public void setContext(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    /**
     * @return the bounding box of this source.
     */
    public abstract BBox getBounds();

    public BBox getBBox() {
        return getBounds();
    }

    /**
     * Checks to see if a given geo coordinate is inside the bounds of this source for the given zoom.
     * @param lat the latitude.
     * @param lon the longitude.
     * @param zoom the zoom.
     * @return true, if the coordinate is 'in bounds'.
     */
    public boolean containsLatLon(double lat, double lon, int zoom) {
        // The casts truncate fractional tile coordinates, so the test works per tile: a point
        // counts as in bounds whenever the tile containing it touches the bounds.
        int tx = (int)tileMath.lonToTileX(lon, zoom, tileSize);
        int ty = (int)tileMath.latToTileYClamped(lat, zoom, tileSize);
        return isTileInBounds(tx, ty, zoom);
    }

    protected boolean tileIntersects(BBox bounds, int tx, int ty, int zoom) {
        // 1. Check, if the 'top left' or 'bottom right corner' lies in the bounds
        tileToLatLon(tx, ty, zoom, scratchLatLon);
        final double latNW = scratchLatLon[0];
        final double lonNW = scratchLatLon[1];
        if (bounds.contains(latNW, lonNW)) return true;

        // Tile (tx+1, ty+1) begins where this tile ends, so its corner is this tile's opposite
        // corner.
        tileToLatLon(tx+1, ty+1, zoom, scratchLatLon);
        final double latSE = scratchLatLon[0];
        final double lonSE = scratchLatLon[1];

        if (bounds.contains(latSE, lonSE)) return true;
        // The two mixed corners complete the four-corner check.
        if (bounds.contains(latSE, lonNW)) return true;
        if (bounds.contains(latNW, lonSE)) return true;

        // Final test when no corner lies inside: the tile's own box, built from both corners, is
        // checked with intersects.
        scratchBox.set(latNW, lonSE, latSE, lonNW);
        if (bounds.intersects(scratchBox)) return true;

        return false;
    }

    /**
     * Checks to see, if a tile lies completely or partially in the active bounds.
     *
     * If <tt>false</tt>, the 'OOB' tile is used instead.
     *
     * @return <tt>true</tt>, tile lies in the active bounds.
     */
    public boolean isTileInBounds(int tx, int ty, int zoom) {
        // Calls getBounds on every check rather than caching the box.
        return tileIntersects(getBounds(), tx, ty, zoom);
    }

    @Override
    public ResultHandler createRequest(Tile tile) {
        // Until the provider is initialized every tile takes the inherited request path, even one
        // outside the bounds.
        return isInitialized() && !isTileInBounds(tile.tileX, tile.tileY, tile.zoom) ? new AssetTileLoader(appContext, tile, oobImageName) : super.createRequest(tile);
    }

}
