package com.miberen.mapapp;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.miberen.mapapp.overlay.Painter;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ObjectPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the tiles that are currently on screen and draws them sorted by their distance to the view center.
 * On a zoom level change of one, tiles of the previous level that are already drawn are scaled to fill the
 * new tiles.
 */
class ScreenTileManager {

    /**
     * Pooled record of a tile's position, zoom level and screen matrix. equals and hashCode are
     * not overridden, so the mapping tables below match keys by object identity.
     */
    private static class ScreenTileInfo {
        int tileX;
        int tileY;
        int zoom;

        Matrix matrix = new Matrix();

        ScreenTileInfo() {
        }

        void assign(final int _tx, final int _ty, final int _zoom, Matrix m) {
            tileX = _tx;
            tileY = _ty;
            zoom = _zoom;
            // The matrix values are copied, so later changes to the caller's matrix do not move
            // this tile.
            matrix.set(m);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("tx: ").append(Integer.toString(tileX));
            sb.append("ty: ").append(Integer.toString(tileY));
            sb.append("z: ").append(Integer.toString(zoom));
            return sb.toString();
        }
    }

    private final boolean zoomTransitionEnabled;

    private int tileSize = 256;
    private boolean paused = false;
    private TileProvider baseTileCache;
    private TileProvider overlayTileCache;
    private ArrayList<Painter> tileOverlays;
    private ArrayList<TileDrawable> screenTilePool = new ArrayList<TileDrawable>();
    private ArrayList<TileDrawable> drawnTiles = new ArrayList<>();
    private ArrayList<ScreenTileInfo> pendingInfos = new ArrayList<>();
    /**
     * Infos come from next() and the whole pool is reset on every updateViewport, so no info may
     * be kept past the next viewport update. The counter only feeds the log message.
     */
    private ObjectPool<ScreenTileInfo> tileInfoPool = new ObjectPool<>(new ObjectPool.Factory<ScreenTileInfo>() {
        int count;

        @Override
        public ScreenTileInfo create() {
            return createTileInfo();
        }

        public ScreenTileInfo createTileInfo() {
            AppLog.logAppMessage("ScreenTileInfos created: " + (++count));
            return new ScreenTileInfo();
        }
    });
    private Paint paint = new Paint();

    private int lastZoomLevel;
    private boolean zoomChanged;
    private boolean zoomingIn;
    private boolean zoomingOut;

    /**
     * zoomInMapping links a new child tile to its drawn parent, and tileToInfos is the reverse. It
     * lets applyZoomIn tell when a parent no longer feeds any child. zoomOutMapping links a new
     * parent tile to its drawn children, each tagged with its quadrant in mapIndex.
     */
    private HashMap<ScreenTileInfo, ArrayList<TileDrawable>> zoomInMapping = new HashMap<>();
    private HashMap<TileDrawable, ArrayList<ScreenTileInfo>> tileToInfos = new HashMap<>();

    private HashMap<ScreenTileInfo, ArrayList<TileDrawable>> zoomOutMapping = new HashMap<>();

    /**
     * Orders tiles by their squared distance to the origin.
     */
    private static class TileDistanceComparator implements Comparator<TileDrawable> {
        int originX;
        int originY;

        /**
         * Only the sign of the result matters to the sort. It returns the larger squared distance,
         * signed. Example: origin (10,10), tile (12,11) gives 5 and tile (10,13) gives 9, so the
         * result is -9 and the first tile sorts earlier.
         */
        public int compareDistance(TileDrawable td1, TileDrawable td2) {
            // same tile position and zoom level
            if ((td1.tileX == td2.tileX) && (td1.tileY == td2.tileY)
                    && (td1.currentTile.zoom == td2.currentTile.zoom)) {
                return 0;
            }

            int dx1 = Math.abs(td1.tileX - originX);
            int dy1 = Math.abs(td1.tileY - originY);
            int d1 = dx1 * dx1 + dy1 * dy1;

            int dx2 = Math.abs(td2.tileX - originX);
            int dy2 = Math.abs(td2.tileY - originY);
            int d2 = dx2 * dx2 + dy2 * dy2;

            // Tiles at equal distance compare equal. Collections.sort is stable, so they keep
            // their insertion order.
            if (d1 == d2) {
                return 0;
            }

            int max = Math.max(d1, d2);

            if (d1 > d2) {
                return max;
            }
            return -max;
        }

        @Override
        public int compare(TileDrawable td1, TileDrawable td2) {
            return compareDistance(td1, td2);
        }
    }

    private TileDistanceComparator distanceComparator = new TileDistanceComparator();

    private final TileMath.Tile zoomOutCell = new TileMath.Tile();
    private final TileMath.Tile[] zoomOutCells = new TileMath.Tile[]{
            new TileMath.Tile(), new TileMath.Tile(), new TileMath.Tile(), new TileMath.Tile()
    };

    private int[] cellIndex = new int[2];

    private final TileMath tileGrid;

    private Matrix matrix = new Matrix();

    private int centerX;
    private int centerY;

    private final TileLoader tileLoader;

    private int freeTileCount;

    /**
     * useZoomTransition is fixed for the lifetime of the manager. Without it, a zoom change never
     * reuses drawn tiles.
     */
    ScreenTileManager(TileLoader l, boolean useZoomTransition) {
        AppLog.logAppMessage("STM: constructor");
        this.tileLoader = l;
        this.zoomTransitionEnabled = useZoomTransition;
        this.tileGrid = new TileMath();

        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(1);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xffcc3333);
    }

    /**
     * Find a ScreenTile in the cache. Drawn or not, it doesn't matter.
     *
     * @param tx The tile x index.
     * @param ty The tile y index.
     * @param zoom The tile zoomlevel
     * @return The found Tile from the cache or <code>null</code> if not found.
     */
    private TileDrawable findScreenTile(final int tx, final int ty, final int zoom) {
        return findTileInList(screenTilePool, tx, ty, zoom);
    }

    /**
     * Get a free or a new Tile drawable.
     *
     * @param info The tile coordinates and matrix.
     * @return TileDrawable in the correct size, zoom-level and position.
     */
    private TileDrawable obtainScreenTile(final ScreenTileInfo info) {
        // freeTileCount is only a hint. A tile is reused only if its pendingRedraw is false, and
        // if none is found a new tile is created even when the count is positive.
        if (freeTileCount > 0) {
            TileDrawable reuseTile = findFreeScreenTile();
            if (reuseTile != null) {
                reuseTile.setTile(info.tileX, info.tileY, info.zoom);
                reuseTile.matrix.set(info.matrix);
                freeTileCount--;
                return reuseTile;
            }
        }

        // create
        TileDrawable newTile = new TileDrawable(paint, tileLoader, baseTileCache, overlayTileCache, tileOverlays);
        newTile.setTile(info.tileX, info.tileY, info.zoom);
        newTile.matrix.set(info.matrix);
        screenTilePool.add(newTile);
        return newTile;
    }

    /**
     * Find a tile in the given list for a certain position and zoom level.
     *
     * @param list The list of TileDrawables to check (usually a cache with all reusable
     *             TileDrawables).
     * @param tx The tile x index.
     * @param ty The tile y index.
     * @param zoom The tile zoomlevel
     * @return A TileDrawable object or <code>null</code> if none with the given coordinates was found.
     */
    private TileDrawable findTileInList(ArrayList<TileDrawable> list, final int tx, final int ty, final int zoom) {
        for (TileDrawable td : list) {
            if ((td.tileX == tx) && (td.tileY == ty) && (td.currentTile.zoom == zoom)) {
                return td;
            }
        }
        return null;
    }

    /**
     * Sort the tiles to draw by the distance of the screen center.
     *
     * @param canvas Canvas to draw on.
     * @param paint Paint to use.
     */
    private void drawSortedTiles(Canvas canvas, Paint paint) {
        synchronized (drawnTiles) {
            distanceComparator.originX = centerX;
            distanceComparator.originY = centerY;
            // Tiles nearest the view center come first in the list and so are drawn first.
            Collections.sort(drawnTiles, distanceComparator);

            for (TileDrawable td : drawnTiles) {
                td.draw(canvas, paint);
            }
        }
    }

    /**
     * Remove a mapping between a {@link TileDrawable} instance and a {@link ScreenTileInfo} instance.
     *
     * @param td {@link TileDrawable} instance to remove from mapping.
     * @param info {@link ScreenTileInfo} to remove from mapping.
     */
    private void removeInfoMapping(TileDrawable td, ScreenTileInfo info) {
        if (!tileToInfos.containsKey(td)) {
            return;
        }

        // Removing the last info leaves an empty list in the map. hasMappedInfos treats an empty
        // list as no mapping.
        ArrayList<ScreenTileInfo> infoList = tileToInfos.get(td);
        if (infoList != null && infoList.size() > 0) {
            infoList.remove(info);
        }
    }

    /**
     * Add a mapping between a {@link TileDrawable} instance to a {@link ScreenTileInfo} instance to
     * the internal mappings.
     *
     * @param info {@link ScreenTileInfo} to add to mapping.
     * @param td {@link TileDrawable} instance to add to mapping.
     */
    private void addInfoMapping(ScreenTileInfo info, TileDrawable td) {
        if (zoomInMapping.containsKey(info)) {
            zoomInMapping.get(info).add(td);
        } else {
            ArrayList<TileDrawable> tdList = new ArrayList<>();
            tdList.add(td);
            zoomInMapping.put(info, tdList);
        }

        if (tileToInfos.containsKey(td)) {
            tileToInfos.get(td).add(info);
        } else {
            ArrayList<ScreenTileInfo> infoList = new ArrayList<>();
            infoList.add(info);
            tileToInfos.put(td, infoList);
        }
    }

    /**
     * While zooming in try to find the drawn parent tile of a new tile.
     *
     * @param m Modified Matrix to put tile data at correct offset/size on screen.
     * @param tx The tile x index.
     * @param ty The tile y index.
     * @param zoom The tile zoomlevel
     * @return <code>true</code> if a drawn parent tile was found for the given coordinates.
     */
    private boolean tryZoomInTile(Matrix m, final int tx, final int ty, final int zoom) {
        // The parent is computed into the shared zoomOutCell, which every call overwrites.
        tileGrid.parentTile(tx, ty, zoom, zoomOutCell);
        TileDrawable parentTD = findScreenTile((int) zoomOutCell.tileX, (int) zoomOutCell.tileY, zoomOutCell.zoom);
        // Only a parent whose buffer is already drawn can be scaled up. Otherwise the tile falls
        // back to the pending queue.
        if (parentTD != null && parentTD.drawn) {
            ScreenTileInfo newInfo = tileInfoPool.next();
            newInfo.assign(tx, ty, zoom, m);
            addInfoMapping(newInfo, parentTD);
            // Keeps findFreeScreenTile from handing out the parent before applyZoomIn has copied
            // from its buffer.
            parentTD.pendingRedraw = true;
            return true;
        }
        return false;
    }

    /**
     * Check if a {@link TileDrawable} instance has any mappings.
     *
     * @param td {@link TileDrawable} to check mappings for.
     * @return <code>true</code> if the {@link TileDrawable} has any mappings, <code>false</code> otherwise.
     */
    private boolean hasMappedInfos(TileDrawable td) {
        if (!tileToInfos.containsKey(td)) {
            return false;
        }
        ArrayList<ScreenTileInfo> infos = tileToInfos.get(td);
        return (infos != null && infos.size() > 0);
    }

    /**
     * Add a mapping between a {@link TileDrawable} and a {@link ScreenTileInfo} while searching
     * for child tiles when zooming out.
     *
     * @param key The map key, the {@link ScreenTileInfo}.
     * @param td The current {@link TileDrawable} as result for the source {@link ScreenTileInfo}.
     */
    private void addZoomOutMapping(ScreenTileInfo key, TileDrawable td) {
        if (zoomOutMapping.containsKey(key)) {
            zoomOutMapping.get(key).add(td);
        } else {
            ArrayList<TileDrawable> tds = new ArrayList<>();
            tds.add(td);
            zoomOutMapping.put(key, tds);
        }
    }

    /**
     * While zooming out search for the drawn child tiles of a new tile.
     *
     * @param m Modified Matrix to put tile data at correct offset/size on screen.
     * @param tx The tile x index.
     * @param ty The tile y index.
     * @param zoom The tile zoomlevel
     * @return <code>true</code> if any drawn child tile was found for the given coordinates.
     */
    private boolean tryZoomOutTile(Matrix m, final int tx, final int ty, final int zoom) {
        // applyZoomOut reads the index i as column i % 2 and row i / 2 of the parent.
        tileGrid.childTiles(tx, ty, zoom, zoomOutCells);
        ScreenTileInfo key = null;
        boolean ret = false;

        for (int i = 0; i < 4; i++) {
            TileMath.Tile ct = zoomOutCells[i];
            TileDrawable childTD = findScreenTile((int) ct.tileX, (int) ct.tileY, ct.zoom);

            if (childTD != null && childTD.drawn) {
                // The key info is taken from the pool only once a drawn child exists, so a tile
                // with no drawn children uses no pooled info.
                if (key == null) {
                    key = tileInfoPool.next();
                    key.assign(tx, ty, zoom, m);
                }

                // Remembered on the child so applyZoomOut knows which quarter of the new parent
                // the child fills.
                childTD.mapIndex = i;
                addZoomOutMapping(key, childTD);
                // Protects the child's buffer from reuse until applyZoomOut has copied it.
                childTD.pendingRedraw = true;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Register a tile that is visible on screen, reusing a pooled tile where possible.
     */
    void drawTile(Canvas canvas, Matrix screenMatrix, final int x, final int y, final int zoom, Paint paint) {
        // Called once for each visible tile between updateViewport and drawScreenTiles. Canvas and
        // paint are not used here.
        TileDrawable screenTile = findScreenTile(x, y, zoom);
        boolean drawn = false;
        if (screenTile != null) {
            /*
             * Tile found in the pool: move it to the new position and mark it to be drawn.
             */
            screenTile.matrix.set(screenMatrix);
            screenTile.pendingRedraw = true;
            drawnTiles.add(screenTile);
            freeTileCount--;

            drawn = true;
        } else {
            /*
             * On a zoom level change of one, map the new tile to the drawn parent tile (zoom in)
             * or child tiles (zoom out). The mappings are turned into new tiles when drawing.
             */
            if (zoomTransitionEnabled && zoomChanged) {
                if (zoomingIn) {
                    drawn = tryZoomInTile(screenMatrix, x, y, zoom);
                } else {
                    drawn = tryZoomOutTile(screenMatrix, x, y, zoom);
                }
            }
        }

        // While paused, tiles with no pooled drawable are not queued, so only tiles already in the
        // pool are shown.
        if (!drawn && !paused) {
			/*
			 * Nothing to show yet, queue the tile to be obtained when drawing.
			 */
            ScreenTileInfo info = tileInfoPool.next();
            info.assign(x, y, zoom, screenMatrix);
            pendingInfos.add(info);
        }
    }

    /**
     * Draw all tiles that are currently on screen/viewport.
     *
     * @param canvas The canvas to draw on.
     * @param paint The paint to use.
     * @param zoom The target zoom level.
     */
    void drawScreenTiles(Canvas canvas, Paint paint, final int zoom) {
        /*
         * Build new tiles from the pending zoom transition mappings and reset the state.
		 */
        if (zoomChanged) {
            // The zoom mappings must be applied before the pending infos get drawables.
            // obtainScreenTile reuses any tile whose pendingRedraw is false, and the parents and
            // children are still flagged at this point.
            if (zoomingIn) {
                applyZoomIn();
                zoomInMapping.clear();
                tileToInfos.clear();
            } else if (zoomingOut) {
                applyZoomOut();
                zoomOutMapping.clear();
            }
            // Cleared so the transition applies only to the first draw after the zoom change.
            zoomChanged = false;
            zoomingOut = false;
            zoomingIn = false;
        }

		/*
		 * Go over tile-list and call draw() on single tiles
		 */
        if (!paused) {
            // Pending tiles are obtained after the transition tiles, so a reused drawable cannot
            // overwrite a buffer that is still being scaled.
            for (ScreenTileInfo mapInfo : pendingInfos) {
                TileDrawable tile = obtainScreenTile(mapInfo);
                drawnTiles.add(tile);

                tile.pendingRedraw = true;
            }

            drawSortedTiles(canvas, paint);
        } else {
            // While paused, the tiles are drawn unsorted and no new drawables are obtained.
            for (TileDrawable tile : drawnTiles) {
                tile.draw(canvas, paint);
            }
        }

		/*
		 * Tell the listener that drawing is finished.
		 */
        tileLoader.stop();

        // updateViewport compares against this value to detect a zoom change.
        lastZoomLevel = zoom;
    }

    /**
     * Set the base tile cache.
     *
     * @param baseTileCache The cache to set.
     */
    synchronized void setBaseTileCacheInfo(TileProvider baseTileCache) {
        AppLog.logAppMessage("ScreenTileManager: setBaseTileCacheInfo()");
        this.baseTileCache = baseTileCache;
        // tileSize is the pivot unit of the scale matrices in applyZoomIn and applyZoomOut.
        tileSize = this.baseTileCache.tileSize;
        // Each drawable receives the caches in its constructor, so existing drawables would keep
        // the old cache. The pool is dropped instead.
        resetScreenTilePool();
    }

    /**
     * Remove any screen tiles
     */
    void clearScreenTiles() {
        resetScreenTilePool();
    }

    void setOverlayTileCacheInfo(TileProvider tilecache) {
        this.overlayTileCache = tilecache;
        resetScreenTilePool();
    }

    void reset() {
        resetScreenTilePool();
    }

    /**
     * Update the state of the manager.
     *
     * @param x The center x index.
     * @param y The center y index.
     * @param zoom The new zoom source.
     * @param paused <code>true</code> if no new tiles should be requested
     */
    void updateViewport(final int x, final int y, final int zoom, boolean paused) {
        this.centerX = x;
        this.centerY = y;

        // The transition runs only for a zoom step of exactly one. From 12 to 13 the delta is 1
        // and tiles are mapped. From 12 to 14 zoomingIn is set but zoomChanged stays false, so
        // nothing is mapped.
        if (zoomTransitionEnabled && !paused && lastZoomLevel != zoom) {
            zoomDelta = zoom - lastZoomLevel;
            zoomingIn = zoomDelta > 0;
            zoomingOut = zoomDelta < 0;
            zoomChanged = Math.abs(zoomDelta) == 1;
            zoomInMapping.clear();
            tileToInfos.clear();
            zoomOutMapping.clear();
            AppLog.logAppMessage("STM: handle zoom level change...");
        }

        this.paused = paused;
        // drawnTiles is rebuilt by the drawTile calls that follow.
        drawnTiles.clear();

        if (paused) {
            return;
        }

        // Every pooled tile becomes reusable. drawTile and the zoom mappings flag again the tiles
        // that are still needed.
        for (TileDrawable td : screenTilePool) {
            td.pendingRedraw = false;
        }
        freeTileCount = screenTilePool.size();

        pendingInfos.clear();
        // All infos of the previous frame go back to the pool, so pendingInfos must be cleared
        // first.
        tileInfoPool.reset();

        // fire the message to start the drawing.
        tileLoader.onViewChanged(x, y, zoom);
    }

    /**
     * Set the change between zoom levels.
     */
    private int zoomDelta;

    /**
     * Zoom in: draw the matching quarter of the parent tile, scaled by two, into a new tile.
     */
    private void applyZoomIn() {
        for (Map.Entry<ScreenTileInfo, ArrayList<TileDrawable>> mapping : zoomInMapping.entrySet()) {
            ScreenTileInfo key = mapping.getKey();
            // tryZoomInTile adds exactly one parent per info, so only the first entry is used.
            TileDrawable parent = mapping.getValue().get(0);

            TileDrawable td = obtainScreenTile(key);
            tileGrid.tileOffset(key.tileX, key.tileY, cellIndex);
            // The child's quarter of the parent is scaled by two about the pivot. With tileSize
            // 256 and cell (1,0) the pivot is (256,0), so parent x 128..256 maps to 0..256 and y
            // 0..128 maps to 0..256.
            matrix.setScale(2, 2, cellIndex[0] * tileSize, cellIndex[1] * tileSize);
            td.canvas.drawBitmap(parent.buffer, matrix, null);
            td.drawn = true;
            td.matrix.set(key.matrix);
            td.pendingRedraw = true;
            drawnTiles.add(td);

            removeInfoMapping(parent, key);
            // The parent stays protected while other children still need its buffer. After the
            // last child it becomes free for the pending tiles.
            parent.pendingRedraw = hasMappedInfos(parent);
        }
    }

    /**
     * Zoom out: draw the child tiles, scaled by half, into their quarters of a new parent tile.
     */
    private void applyZoomOut() {
        for (Map.Entry<ScreenTileInfo, ArrayList<TileDrawable>> mapping : zoomOutMapping.entrySet()) {
            ScreenTileInfo key = mapping.getKey();
            ArrayList<TileDrawable> childTiles = mapping.getValue();

            tileGrid.childTiles(key.tileX, key.tileY, key.zoom, zoomOutCells);
            TileDrawable target = null;
            for (TileDrawable child : childTiles) {
                int idx = child.mapIndex;
                if (target == null) {
                    target = obtainScreenTile(key);
                }

                int xi = idx % 2;
                int yi = idx / 2;

                // Each child is halved about its quarter corner. With tileSize 256 and index 3 the
                // pivot is (256,256), so child pixels 0..256 land at 128..256 on both axes.
                matrix.setScale(0.5f, 0.5f, xi * tileSize, yi * tileSize);
                target.canvas.drawBitmap(child.buffer, matrix, null);
                target.drawn = true;
                target.matrix.set(key.matrix);
                target.pendingRedraw = true;
                drawnTiles.add(target);

                // Once copied, the child becomes free for reuse by the pending tiles.
                child.pendingRedraw = false;
            }
        }
    }

    /**
     * Get the first {@link TileDrawable} that is not marked to be drawn.
     *
     * @return Return the first free {@link TileDrawable}. Will return <code>null</code> if none is found.
     */
    private TileDrawable findFreeScreenTile() {
        // The first unflagged tile in pool order is returned.
        for (TileDrawable tile : screenTilePool) {
            if (!tile.pendingRedraw) {
                return tile;
            }
        }

        return null;
    }

    /**
     * Reset the screen tile pool.
     */
    private void resetScreenTilePool() {
        AppLog.logAppMessage("STM: resetScreenTilePool()");
        // Each drawable is recycled before the pool is emptied, so the old tiles never reach
        // drawing again.
        synchronized (screenTilePool) {
            for (TileDrawable tile : screenTilePool) {
                tile.recycle();
            }
            screenTilePool.clear();
        }
        AppLog.logAppMessage("STM: screenTilePool size: " + screenTilePool.size());
    }

    /**
     * Field initializers run before the constructor body, so strokePaint is already set when the
     * constructor configures it.
     */
    private Paint strokePaint = new Paint();
}
