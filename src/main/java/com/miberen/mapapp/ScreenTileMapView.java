/*
 * Shows a tiled Mercator map around a center latitude and longitude at an integer zoom level, with
 * scale and rotation applied through tileMatrix around the view center. Once the surface exists, a
 * render thread draws frames onto it. onDraw and snapshots call drawMap of a second, never started
 * RenderThread on a given canvas, and both paths hold the view's monitor. Geo-to-screen
 * conversions go through the projection for world pixels and through tileMatrix or its inverse for
 * rotation and scale, sharing pointBuffer and tempPoint under the pointBuffer lock. init and a
 * nonzero size are both needed before rebuildLayers creates the tile loader and screen tile
 * manager that drawing uses.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.GestureDetector;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Locatable;
import com.miberen.mapapp.overlay.MarkerLayer;
import com.miberen.mapapp.overlay.Overlay;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.DistanceCalculator;
import com.miberen.mapapp.util.LineGeometry;
import com.miberen.mapapp.util.MathUtils;

import kotlin.NotImplementedError;

import de.miberen.tilemapview.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScreenTileMapView extends SurfaceView implements SurfaceHolder.Callback, MapViewport, MapView, GestureHandler.GestureListener {
    public static final Companion Companion = new Companion();

    private final Context ctx;

    public static final class Companion {
        private Companion(){
            super();
        }
    }

    private ScreenTileMapView.RenderThread renderThread;

    private final MercatorProjection projection;

    private final DistanceCalculator distanceCalc;

    private final RectF viewRect;

    private final ArrayList<Overlay> overlays;

    private boolean inOfflineMode;

    private ScreenTileManager stMan;

    /**
     * A value above 0 marks an active overzoom; applyZoomLevel and setTileCache put it back to 0
     * with the factor back to 1.
     */
    private int overzoomStep;

    /**
     * Multiplies baseScale in the tile matrix, in getMetersPerPixel and in zoomLevelForSize; 1
     * means tiles are drawn at their native pixel size.
     */
    private float overzoomFactor;

    private float baseScale;

    private int zoomLevel;

    /**
     * Rotation of tileMatrix in degrees, kept in 0 until 360 by rotateTo; getHeading reports the
     * opposite direction.
     */
    private float heading;

    private double lon;

    private double lat;

    private TileLoader mapTileProvider;

    private int tileSize;

    private boolean mapViewCallbackInitedCalled;

    private TileMapViewCallback callback;

    /**
     * World pixel position of the map center at zoomLevel, recomputed by each drawMap before tiles
     * are placed and read by tileLeft and tileTop.
     */
    private double centerTilePixelX;

    private double centerTilePixelY;

    private boolean zoomSmooth;

    /**
     * Tile column and row that contain the map center; isTileVisible always treats this tile as
     * visible.
     */
    private int centerTileX;

    private int centerTileY;

    private TileProvider tcInfo;

    private TileProvider tcOverlay;

    /**
     * First zoom level at which the whole world is wider and taller than the larger view side,
     * computed in rebuildLayers.
     */
    private int uniqueTileLevel;

    /**
     * Passed to the screen tile manager on every frame's updateViewport call.
     */
    private boolean doNotRequestNewTiles;

    private int width;

    private float halfWidth;

    private int height;

    private float halfHeight;

    /**
     * Remembers at most one overlay per layer, because put replaces the previous entry; created on
     * first use and set to null by clearOverlays.
     */
    private HashMap<MapView.OverlayLayer, Overlay> overlayPositions;

    /**
     * While set, the render loop and onDraw skip drawing; setTileCache sets it for the duration of
     * a cache swap.
     */
    private boolean doNotDraw;

    /**
     * Scale, then rotation, both around the view center; maps unrotated screen coordinates to
     * drawn ones and is rebuilt under its own lock.
     */
    private final Matrix tileMatrix;

    /**
     * Reused for every tile in drawMap: the tile's translation followed by tileMatrix.
     */
    private final Matrix tileDrawMatrix;

    private AnimationManager mapAnimation;

    private long animationStart;

    private File appCacheDir;

    private File fRoot;

    private boolean initCalled;

    /**
     * Reused by drawMap to hold the geographic area the rotated view covers.
     */
    private final BBox bbox;

    private final AGeoPoint topLeftPoint;

    private final AGeoPoint topRightPoint;

    private final AGeoPoint bottomLeftPoint;

    private final AGeoPoint bottomRightPoint;

    private final Paint paint;

    private final Matrix tileMatrixInv;

    /**
     * Two-float buffer for Matrix.mapPoints; also the lock object guarding it, tempPoint and
     * tileMatrixInv.
     */
    private final float[] pointBuffer;

    private final AGeoPoint tempPoint;

    private final LineGeometry areaGeometry = new LineGeometry();

    /** Draws the map on the view's canvas while no render thread draws on the surface. */
    private RenderThread viewRenderer;

    /** Overlay types left out of the next drawing (snapshots only). */
    private List<Class<? extends Overlay>> snapshotExcludes;

    private GestureHandler gestureHandler;

    private GestureDetector tapDetector;

    private boolean tapZoomEnabled = true;

    /** Copy of the last down event, handed to the callback on a long press. */
    private MotionEvent downEvent;

    /** False while the callback refused the current touch in onTouchDown. */
    private boolean touchAccepted = true;

    /** Pinch scale collected since the last zoom level step. */
    private float pinchFactor = 1f;

    /** Whether two fingers may rotate the map. */
    private boolean rotationEnabled;

    public ScreenTileMapView(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        this.ctx = ctx;
        bbox = new BBox();
        tileMatrix = new Matrix();
        tileDrawMatrix = new Matrix();
        topLeftPoint = new AGeoPoint();
        topRightPoint = new AGeoPoint();
        bottomLeftPoint = new AGeoPoint();
        bottomRightPoint = new AGeoPoint();
        paint = new Paint();
        projection = new MercatorProjection();
        distanceCalc = new DistanceCalculator();
        viewRect = new RectF();
        overlays = new ArrayList<>();
        tileSize = 256;
        overzoomFactor = 1.0F;
        baseScale = 1.0F;
        getHolder().addCallback(this);
        tileMatrixInv = new Matrix();
        pointBuffer = new float[2];
        tempPoint = new AGeoPoint();
    }

    public final Context getCtx() {
        return ctx;
    }

    public final ArrayList<Overlay> getMapOverlays$tilemapview_release() {
        return overlays;
    }

    public final TileLoader getMapTileProvider$tilemapview_release() {
        return mapTileProvider;
    }

    public final void setMapTileProvider$tilemapview_release(TileLoader value) {
        mapTileProvider = value;
    }

    public final ScreenTileManager getStMan$tilemapview_release() {
        return stMan;
    }

    public final void setStMan$tilemapview_release(ScreenTileManager screenTileManager) {
        this.stMan = screenTileManager;
    }

    public final TileProvider getTcInfo$tilemapview_release() {
        return tcInfo;
    }

    public final void setTcInfo$tilemapview_release(TileProvider value) {
        tcInfo = value;
    }

    public final TileProvider getTcOverlay$tilemapview_release() {
        return tcOverlay;
    }

    public final void setTcOverlay$tilemapview_release(TileProvider value) {
        tcOverlay = value;
    }

    public final boolean getMapViewCallbackInitedCalled$tilemapview_release() {
        return mapViewCallbackInitedCalled;
    }

    public final void setMapViewCallbackInitedCalled$tilemapview_release(boolean value) {
        mapViewCallbackInitedCalled = value;
    }

    public final TileMapViewCallback getCallback$tilemapview_release() {
        return callback;
    }

    public final void setCallback$tilemapview_release(TileMapViewCallback tileMapViewCallback) {
        this.callback = tileMapViewCallback;
    }

    public final int getWidth$tilemapview_release() {
        return width;
    }

    public final void setWidth$tilemapview_release(int value) {
        width = value;
    }

    public final int getHeight$tilemapview_release() {
        return height;
    }

    public final void setHeight$tilemapview_release(int value) {
        height = value;
    }

    public final float getOverzoomFactor$tilemapview_release() {
        return overzoomFactor;
    }

    public final void setOverzoomFactor$tilemapview_release(float value) {
        overzoomFactor = value;
    }

    public final int getOverzoomStep$tilemapview_release() {
        return overzoomStep;
    }

    public final void setOverzoomStep$tilemapview_release(int value) {
        overzoomStep = value;
    }

    public final double getCenterTilePixelX$tilemapview_release() {
        return centerTilePixelX;
    }

    public final void setCenterTilePixelX$tilemapview_release(double value) {
        centerTilePixelX = value;
    }

    public final double getCenterTilePixelY$tilemapview_release() {
        return centerTilePixelY;
    }

    public final void setCenterTilePixelY$tilemapview_release(double value) {
        centerTilePixelY = value;
    }

    public final int getCenterTileX$tilemapview_release() {
        return centerTileX;
    }

    public final void setCenterTileX$tilemapview_release(int value) {
        centerTileX = value;
    }

    public final int getCenterTileY$tilemapview_release() {
        return centerTileY;
    }

    public final void setCenterTileY$tilemapview_release(int value) {
        centerTileY = value;
    }

    public final double getLat$tilemapview_release() {
        return lat;
    }

    public final void setLat$tilemapview_release(double value) {
        lat = value;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    public final double getLon$tilemapview_release() {
        return lon;
    }

    public final void setLon$tilemapview_release(double value) {
        lon = value;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    public final boolean getZoomSmooth$tilemapview_release() {
        return zoomSmooth;
    }

    public final int getZoomLevel$tilemapview_release() {
        return zoomLevel;
    }

    public final void setZoomLevel$tilemapview_release(int value) {
        zoomLevel = value;
    }

    @Override
    public int getZoomLevel() {
        return zoomLevel;
    }

    public final int getUniqeTileLevel$tilemapview_release() {
        return uniqueTileLevel;
    }

    public final void setUniqeTileLevel$tilemapview_release(int value) {
        uniqueTileLevel = value;
    }

    @Override
    public int getUniqueTileZoomLevel() {
        return uniqueTileLevel;
    }

    @Override
    public float getBaseScale() {
        return baseScale;
    }

    /**
     * The matrix uses the current halfWidth and halfHeight, so onSizeChanged and rotateTo call
     * this again to re-center it after a size or heading change.
     */
    public void setBaseScale(float value) {
        baseScale = value;
        synchronized (tileMatrix){
            float s = getBaseScale() * overzoomFactor;
            tileMatrix.setScale(s, s, halfWidth, halfHeight);
            tileMatrix.postRotate(heading, halfWidth, halfHeight);
        }
        postInvalidate();
    }

    /**
     * Get the view heading.
     */
    @Override
    public float getHeading() {
        // The heading is the inverted rotation of the map matrix.
        return invertRotation(heading);
    }

    /**
     * Example: a rotation of 90 gives 270; 0 gives 360 % 360, which is 0, so the result stays in 0
     * until 360.
     */
    private final float invertRotation(float rot) {
        return (360 - rot) % 360;
    }

    public final File getAppCacheDir$tilemapview_release() {
        return appCacheDir;
    }

    public final void setAppCacheDir$tilemapview_release(File value) {
        appCacheDir = value;
    }

    public File getFileRoot() {
        return fRoot;
    }

    @Override
    public double getMetersPerPixel() {
        // The ground resolution at the center latitude, divided through the effective scale
        // baseScale times overzoomFactor that the projection receives.
        return projection.scaledGroundResolution(getLatitude(), zoomLevel, tileSize, getBaseScale() * overzoomFactor);
    }

    @Override
    public float getOverZoomFactor() {
        return overzoomFactor;
    }

    public final boolean getInitCalled$tilemapview_release() {
        return initCalled;
    }

    public final void setInitCalled$tilemapview_release(boolean value) {
        initCalled = value;
    }

    public final int getTileSize$tilemapview_release() {
        return tileSize;
    }

    public final void setTileSize$tilemapview_release(int value) {
        tileSize = value;
    }

    public final boolean getDoNotRequestNewTiles$tilemapview_release() {
        return doNotRequestNewTiles;
    }

    public final void setDoNotRequestNewTiles$tilemapview_release(boolean value) {
        doNotRequestNewTiles = value;
    }

    private final Matrix getTileMatrixInverse() {
        // tileMatrixInv is a shared buffer that the next call overwrites, so callers hold the
        // pointBuffer lock. If the matrix cannot be inverted, Matrix.invert leaves it unchanged.
        tileMatrix.invert(tileMatrixInv);
        return tileMatrixInv;
    }

    public final boolean getDoNotDraw$tilemapview_release() {
        return doNotDraw;
    }

    public final void setDoNotDraw$tilemapview_release(boolean value) {
        doNotDraw = value;
    }

    public final File getFRoot$tilemapview_release() {
        return fRoot;
    }

    public final void setFRoot$tilemapview_release(File value) {
        fRoot = value;
    }

    public final MercatorProjection getProj$tilemapview_release() {
        return projection;
    }

    public final Paint getPaint$tilemapview_release() {
        return paint;
    }

    public final void setInOfflineMode$tilemapview_release(boolean value) {
        inOfflineMode = value;
    }


    /**
     * The loader's queue is cancelled before the loader is reset; the screen tile manager is reset
     * as well, and both may still be null before rebuildLayers has run.
     */
    public void releaseResources() {
      if(mapTileProvider != null){
          mapTileProvider.cancelAll();
          mapTileProvider.reset();
      }
      if(stMan != null){
          stMan.reset();
      }
    }

    @Override
    public void captureSnapshot(Bitmap b, int width, int height, float overzoom, ArrayList<Class<? extends Overlay>> filterByTypes) {
        // The width x height area around the view center is drawn scaled into the bitmap, without
        // the overlays of the given types.
        Canvas c = new Canvas(b);
        // Example: a 1000x800 view, a 500x400 area and a 250x200 bitmap give scale 0.5 and a
        // translation of (-250, -200), so the centered area fills the bitmap.
        c.scale(b.getWidth() / (float) width, b.getHeight() / (float) height);
        c.translate(-(this.width - width) / 2f, -(this.height - height) / 2f);
        drawInto(c, filterByTypes);
    }

    @Override
    public void invalidateRect(Rect invalidate) {
        postInvalidate(invalidate.left, invalidate.top, invalidate.right, invalidate.bottom);
    }

    public void setTapZoomEnabled(boolean value) {
        tapZoomEnabled = value;
    }

    @Override
    public void setBackgroundBitmap(Bitmap bmp) {
        // Renders the current map with all overlays into the given bitmap.
        drawInto(new Canvas(bmp), null);
    }

    @Override
    public void setDoDraw(boolean b) {
        // Stored inverted because drawing code checks doNotDraw.
        doNotDraw = !b;
        postInvalidate();
    }

    public void setRotated(boolean b) {
        rotationEnabled = b;
    }

    public int getDebugOptions() {
        throw new NotImplementedError("An operation is not implemented: not implemented");
    }

    public void setShowZoomAnimation(boolean b) {
        // Used by the screen tile manager built on the next rebuildLayers.
        zoomSmooth = b;
    }

    public long getDrawingSpeed() {
        throw new NotImplementedError("An operation is not implemented: not implemented");
    }

    @Override
    public List<Overlay> getViewOverlays() {
        // This view keeps its overlays in the map overlay list only.
        return Collections.emptyList();
    }

    @Override
    public void addOverlay(Overlay overlay) {
        addOverlayToLayer(overlay, null);
        postInvalidate();
    }

    @Override
    public List<Overlay> getMapOverlays() {
        return overlays;
    }

    @Override
    public boolean hasOverlay(Overlay o) {
        synchronized (overlays) {
            return overlays.contains(o);
        }
    }

    @Override
    public void addOverlayToLayer(Overlay overlay, MapView.OverlayLayer layer) {
        // TOPMOST overlays are appended and GROUND overlays inserted at index 0, and the layer's
        // entry in overlayPositions is replaced.
        synchronized (overlays) {
            if(layer != null){
                if(this.overlayPositions == null){
                    this.overlayPositions = new HashMap<>();
                }

                this.overlayPositions.put(layer, overlay);
                switch (layer) {
                    case TOPMOST:
                        overlays.add(overlay);
                        break;
                    case GROUND:
                        overlays.add(0, overlay);
                        break;
                }
                return;
            }

            // New overlays without a layer go below the first topmost overlay
            int positionTopMost = Integer.MAX_VALUE;
            if (this.overlayPositions != null) {
                for (Map.Entry<MapView.OverlayLayer, Overlay> entry : this.overlayPositions.entrySet()) {
                    if (entry.getKey() == MapView.OverlayLayer.TOPMOST) {
                        int index = overlays.indexOf(entry.getValue());
                        if (index < positionTopMost) {
                            positionTopMost = index;
                        }
                    }
                }
            }
            // indexOf gives -1 when the remembered topmost overlay has already left the list; in
            // that case, and when none is remembered, the overlay is appended.
            if (positionTopMost < 0 || positionTopMost == Integer.MAX_VALUE) {
                overlays.add(overlay);
            } else {
                overlays.add(positionTopMost, overlay);
            }
    }
    }

    @Override
    public boolean removeOverlay(Overlay overlay) {
        boolean removed;
        synchronized (overlays) {
            removed = overlays.remove(overlay);
            if (overlayPositions != null) {
                // Removes the first layer entry whose value is this overlay, so a later unlayered
                // add no longer positions itself relative to it.
                overlayPositions.values().remove(overlay);
            }
        }
        postInvalidate();
        return removed;
    }

    @Override
    public void clearOverlays() {
        synchronized (overlays) {
            overlays.clear();
            // Dropping the map means later unlayered overlays are appended until a layered one is
            // added again.
            overlayPositions = null;
        }
        postInvalidate();
    }

    @Override
    public void zoomToBox(BBox reuse) {
        // The four view corners are mapped back through the inverse matrix, so under rotation or
        // scaling the box encloses the whole visible area, not just the unrotated rectangle.
        // tempPoint and the point buffer are shared with the render thread, so they are used under
        // the pointBuffer lock.
        synchronized (pointBuffer) {
        pixelToGeo(0f, 0f, tempPoint);
        double west = tempPoint.getLongitude();
        double east = tempPoint.getLongitude();
        double south = tempPoint.getLatitude();
        double north = tempPoint.getLatitude();
        pixelToGeo(width, 0f, tempPoint);
        west = Math.min(west, tempPoint.getLongitude());
        south = Math.min(south, tempPoint.getLatitude());
        east = Math.max(east, tempPoint.getLongitude());
        north = Math.max(north, tempPoint.getLatitude());
        pixelToGeo(0f, height, tempPoint);
        west = Math.min(west, tempPoint.getLongitude());
        south = Math.min(south, tempPoint.getLatitude());
        east = Math.max(east, tempPoint.getLongitude());
        north = Math.max(north, tempPoint.getLatitude());
        pixelToGeo(width, height, tempPoint);
        west = Math.min(west, tempPoint.getLongitude());
        south = Math.min(south, tempPoint.getLatitude());
        east = Math.max(east, tempPoint.getLongitude());
        // The fourth corner's latitude is folded into the call; set takes north, east, south, west
        // in that order.
        reuse.set(Math.max(north, tempPoint.getLatitude()), east, south, west);
        }
    }

/**
 * Measures the box in meters along both horizontal and both vertical edges and keeps the longer of
 * each pair, since Mercator edges at different latitudes differ in length.
 */
@Override
public int getZoomForBox(BBox bbox) {
        AGeoPoint topLeft = bbox.toNorthWest(topLeftPoint);
        AGeoPoint topRight = bbox.toNorthEast(topRightPoint);
        AGeoPoint btmLeft = bbox.toSouthWest(bottomLeftPoint);
        AGeoPoint btmRight = bbox.toSouthEast(bottomRightPoint);

        double widthTop = distanceCalc.distance(topLeft, topRight);
        double widthBtm = distanceCalc.distance(btmLeft, btmRight);

        double heightLeft = distanceCalc.distance(topLeft, btmLeft);
        double heightRight = distanceCalc.distance(topRight, btmRight);

        float width = (float)Math.max(widthTop, widthBtm);
        float height = (float)Math.max(heightLeft, heightRight);

        return zoomLevelForSize(width, height);
        }

/**
 * Searches from the cache's max zoom down to 1 for the first level at which the view's pixel width
 * and height, times meters per pixel, strictly exceed the box. Example: a 1000 px wide view at 2
 * m/px covers 2000 m, enough for a 1500 m wide box. It returns -1 when even zoom 1 is too small.
 */
public int zoomLevelForSize(float widthMeters, float heightMeters) {
        TileProvider tileCache = this.tcInfo;
        int maxZoom = tileCache.getMaxZoom();

        for (int zl = maxZoom; zl >= 1; zl--) {
        MercatorProjection tm = this.projection;
        float scale = overzoomFactor * getBaseScale();
        double scaledWidth = tm.scaledGroundResolution(getLatitude(), zl, tileSize, scale);

        if (width * scaledWidth > widthMeters && scaledWidth * height > heightMeters) {
        return zl;
        }
        }
        return -1;
        }

private final int zoomScale(int zoom) {
        // Number of tiles per world side at this zoom, e.g. zoom 3 gives 8.
        return (int)Math.pow(2.0, zoom);
        }

@Override
public PointF toPixel(double lat, double lon, PointF reuse, boolean useMatrix) {
        // With useMatrix false, the point is in unrotated, unscaled screen coordinates; with it
        // true, tileMatrix adds the current scale and rotation.
        if (useMatrix) {
        PointF pt = latLonToScreenWrapped(lat, lon, reuse);
        // pt may be null if width or height are 0
        if (pt != null) {
        transformPoint(pt);
        }
        return pt;
        } else {
        return latLonToScreenWrapped(lat, lon, reuse);
        }
        }

        @Override
        public PointF locationToPixel(Location loc, PointF reuse) {
        return toPixel(loc.getLatitude(), loc.getLongitude(), reuse, true);
        }

        @Override
        public PointF geoToPixel(AGeoPoint gPoint, PointF reuse) {
        return toPixel(gPoint.getLatitude(), gPoint.getLongitude(), reuse, true);

        }

@Override
public AGeoPoint pixelToGeo(float x, float y, AGeoPoint reuse) {
        // The inverse matrix first undoes rotation and scale; screenToGeo then converts the
        // unrotated position. The result is null while the view has no size.
        AGeoPoint out = reuse == null ? new AGeoPoint() : reuse;
        synchronized (pointBuffer) {
        pointBuffer[0] = x;
        pointBuffer[1] = y;
        transformInverse(pointBuffer);
        return screenToGeo(pointBuffer[0], pointBuffer[1], out);
        }
        }

@Override
public AGeoPoint clampToBounds(AGeoPoint reuse) {
        AGeoPoint out = reuse == null ? new AGeoPoint() : reuse;
        // Writes the current center into reuse, or into a new point when reuse is null.
        out.setLatLon(lat, lon);
        return out;
        }

        @Override
        public boolean isAreaVisible(double lat1, double lon1, double lat2, double lon2, PointF reuse1, PointF reuse2, boolean useMatrix) {
        // Both corners are projected into the reuse points; the area is visible when the line
        // between them touches the view, and the reuse points then receive its visible part (as
        // the grids' labels and FeatureRenderer's map expect).
        if (toPixel(lat1, lon1, reuse1, true) == null || toPixel(lat2, lon2, reuse2, true) == null
                || !areaGeometry.clipSegment(reuse1, reuse2, viewRect)) {
            return false;
        }
        // Parametric clipping: each p/q pair is one view edge, t0 rises to the entry point and t1
        // falls to the exit. Example: (-100,50) to (100,50) in a 200 px wide view gives t0 = 0.5
        // and t1 = 1, so reuse1 becomes (0,50) and reuse2 stays. Edges parallel to the segment (p
        // = 0) leave t unchanged.
        float x0 = reuse1.x, y0 = reuse1.y, dx = reuse2.x - x0, dy = reuse2.y - y0, t0 = 0f, t1 = 1f;
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {x0 - viewRect.left, viewRect.right - x0, y0 - viewRect.top, viewRect.bottom - y0};
        for (int i = 0; i < 4; i++) {
            if (p[i] < 0) t0 = Math.max(t0, q[i] / p[i]);
            else if (p[i] > 0) t1 = Math.min(t1, q[i] / p[i]);
        }
        reuse1.set(x0 + t0 * dx, y0 + t0 * dy);
        reuse2.set(x0 + t1 * dx, y0 + t1 * dy);
        return true;
        }

@Override
public boolean applyZoomLevel(int zoomLevel) {
        if (this.tcInfo == null) {
        return false;
        }
        if (zoomLevel < this.tcInfo.getMinZoom()) {
        return false;
        }
        if (zoomLevel > this.tcInfo.getMaxZoom()) {
        return false;
        }
        if (zoomLevel == this.zoomLevel) {
        return false;
        }
        // This call applies a valid new zoom: it stores the zoom, drops any
        // overzoom back to factor 1 (rebuilding the matrix with it) and notifies the callback. It
        // returns false for a null cache, a zoom outside the inclusive min..max range, or the
        // current zoom.
        this.zoomLevel = zoomLevel;
        if (this.overzoomStep > 0) {
        this.overzoomStep = 0;
        this.overzoomFactor = 1.0f;
        setBaseScale(getBaseScale());
        }
        if (this.callback != null) {
        TileMapViewCallback tileMapViewCallback = this.callback;
        if (tileMapViewCallback != null) {
        tileMapViewCallback.onZoomChanged(zoomLevel);
        }
        }
        postInvalidate();
        return true;
        }

/**
 * Only the center is stored here; drawMap recomputes the center tile and visible tiles from lat
 * and lon on the next frame.
 */
@Override
public void centerOn(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        postInvalidate();
        }

        @Override
        public void setMapCenter(AGeoPoint center) {
        centerOn(center.getLatitude(), center.getLongitude());
        }

public void setMapCenter(Location l) {
        centerOn(l.getLatitude(), l.getLongitude());

        }

@Override
public void setTileCache(TileProvider tileCache) {
        // When another cache replaces the current one, loading stops and the memory cache is
        // cleared, so tiles from the old source are not drawn for the new one.
        if ((this.tcInfo != null) && (this.tcInfo != tileCache)) {
        this.mapTileProvider.stopLoaders(true);
        this.mapTileProvider.clearMemory();
        }
        try {
        doNotDraw = true;
        this.tcInfo = tileCache;
        // newTileSize holds the new cache's tile size here, or 256 when tileCache is null.
        int newTileSize = tileCache != null ? tileCache.getTileSize() : 256;
        if (newTileSize != this.tileSize && tileSize > 0) {
        // Keep the displayed scale when the tile size changes
        double delta = MathUtils.log2((double) newTileSize / tileSize);
        AppLog.debug("delta: " + delta);
        if (delta < 0) {
        int maxZoom = tileCache.getMaxZoom();
        this.zoomLevel = (int)Math.min(maxZoom, zoomLevel - delta);
        }

        if (delta > 0) {
        int minZoom = tileCache.getMinZoom();
        this.zoomLevel = (int)Math.max(minZoom, zoomLevel - delta);
        }

        }

        this.tileSize = newTileSize;
        if (this.stMan != null) {
        this.stMan.setBaseTileCacheInfo(tileCache);
        }

        if (this.overzoomStep > 0) {
        resetOverzoom();
        }
        } finally {
        this.doNotDraw = false;
        }
        postInvalidate();
        }

        public void setTiledOverlayTileCache(TileProvider tileCache) {
        this.tcOverlay = tileCache;
        if (this.stMan != null) {
            this.stMan.setOverlayTileCacheInfo(tileCache);
        }
        postInvalidate();
        }

@Override
public TileProvider getTiledOverlayTileCache() {
        return tcOverlay;
        }

        @Override
        public TileProvider getTileCache() {
        return tcInfo;
        }

        @Override
        public boolean isReady() {
        // All three conditions must hold: init has run, a cache is set, and that cache reports
        // itself initialized.
        return initCalled && tcInfo != null && tcInfo.isInitialized();
        }

@Override
public int getPendingRequests() {
        if (this.mapTileProvider != null) {
        return this.mapTileProvider.getQueueSize();
        }
        return 0;
        }

        @Override
        public void cancelTileRequests() {
        if (this.mapTileProvider != null) {
            this.mapTileProvider.cancelAll();
        }
        // The callers change what the map shows (overlays, zoom, rotation), so it is drawn again.
        postInvalidate();
        }

public void setOffline(boolean offline) {
        // Offline, the loader requests no tiles from the network.
        this.inOfflineMode = offline;
        if (this.mapTileProvider != null) {
            this.mapTileProvider.setPaused(offline);
        }
        }

@Override
public void onTileUpdate(int event, Tile tile) {
        // Only events 1 and 3 are acted on; event 3 for a tile of another zoom level than the
        // current one is ignored.
        if (event != 1) {
        if (event != 3) {
        return;
        }
        if (tile.zoom == zoomLevel) {
        TileLoader tileLoader = this.mapTileProvider;
        if (tileLoader != null) {
        // The tile file is there now: this reads it into the memory cache (event 1 follows).
        tileLoader.getTile(tile);
        }
        }

        return;
        } else {
        // The bitmap is in the memory cache: draw again.
        postInvalidate();
    }
        }

@Override
public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The size must be stored before rebuildLayers, which does nothing while width or height
        // is 0.
        this.width = w;
        this.height = h;
        this.halfWidth = w / 2.0F;
        this.halfHeight = h / 2.0F;
        rebuildLayers();
        if (renderThread != null) {
        renderThread.setSurfaceSize(w, h);
        }
        // surfaceChanged comes again on each size or format change; the thread is started once.
        if (renderThread != null && renderThread.getState() == Thread.State.NEW) {
        renderThread.start();
        }
        }

@Override
public void surfaceCreated(SurfaceHolder holder) {
        // The thread is only created here; surfaceChanged starts it after setSurfaceSize has set
        // running, otherwise run would leave its loop at once.
        renderThread = new RenderThread(ctx, this, holder);
        }

@Override
public void surfaceDestroyed(SurfaceHolder holder) {
        // Retry until the render thread has stopped
        while (true) {
        try {
        renderThread.stopRendering();
        renderThread.join();
        } catch (InterruptedException e) {
        AppLog.error(e);
        continue;
        }
        renderThread = null;
        return;
        }
        }

public final void init(Context ctx, File sdCardCacheRoot, TileProvider tcInfo, TileMapViewCallback callback, Locatable startPoint, int startZoom) {
        init(ctx, sdCardCacheRoot, tcInfo, callback, startPoint.getLatitude(), startPoint.getLongitude(), startZoom);
        }

public final void init(Context ctx, File sdCardCacheRoot, TileProvider tcInfo, TileMapViewCallback callback, double startLat, double startLon, int startZoom) {
        this.fRoot = sdCardCacheRoot;
        setTileCache(tcInfo);
        this.callback = callback;
        try {
        // An empty .nomedia file in the cache root tells Android's media scanner not to index the
        // cached tile images; a failure to create it is only logged.
        File file = new File(fRoot, ".nomedia");
        if (!file.exists()) {
        file.createNewFile();
        }
        } catch (IOException e) {
        AppLog.error(e);
        }
        this.appCacheDir = ctx.getCacheDir();
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0F);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        this.lat = startLat;
        this.lon = startLon;
        // The start zoom is clamped to the cache's range, e.g. min 3, max 18 and start 20 give 18.
        this.zoomLevel = Math.max(tcInfo.getMinZoom(), Math.min(tcInfo.getMaxZoom(), startZoom));
        this.initCalled = true;
        rebuildLayers();
        }

public final void setMapAnimation(AnimationManager mapAnimation) {
        // advanceAll later receives the milliseconds elapsed since this call.
        mapAnimation.attachAll(this);
        animationStart = System.currentTimeMillis();
        this.mapAnimation = mapAnimation;
        }

/**
 * The matrix is rebuilt with factor 1 at the current heading. invalidate is used rather than
 * postInvalidate, so Android requires this call on the UI thread.
 */
public final void resetOverzoom() {
        overzoomFactor = 1.0f;
        overzoomStep = 0;
        synchronized (tileMatrix){
                float s = getBaseScale() * overzoomFactor;
                float pivotX = width / 2.0F;
                float pivotY = height / 2.0F;
                tileMatrix.setScale(s, s, pivotX, pivotY);
                tileMatrix.postRotate(heading, pivotX, pivotY);
        }
        invalidate();
        if(callback != null) {
                TileMapViewCallback tileMapViewCallback = callback;
                if (tileMapViewCallback != null) {
                        tileMapViewCallback.onScaleChanged(overzoomFactor);
                }
        }
        }

        private final void transformInverse(float[] points) {
        getTileMatrixInverse().mapPoints(points);
        }

private final AGeoPoint screenToGeo(float x, float y, AGeoPoint out) {
        if ((width > 0) && (height > 0)) {
        double centerPixelX;
        double centerPixelY;
        // The world pixel of the view's top-left corner is the center's world pixel minus half the
        // view; x and y are offsets from it.
        centerPixelX = this.projection.lonToWorldX(getLongitude(), zoomLevel, tileSize) - halfWidth;
        centerPixelY = this.projection.latToWorldY(getLatitude(), zoomLevel, tileSize) - halfHeight;
        out.setLatLon(this.projection.worldYToLat(centerPixelY + y, zoomLevel, tileSize), this.projection.worldXToLon(centerPixelX + x, zoomLevel, tileSize));
        return out;
        } else {
        return null;
        }
        }

// Moves x by one world width when that copy lies closer to the view
private final PointF latLonToScreenWrapped(double lat, double lon, PointF out) {
        if ((width > 0) && (height > 0)) {
        double centerPixelX;
        double centerPixelY;
        centerPixelX = this.projection.lonToWorldX(getLongitude(), zoomLevel, tileSize) - halfWidth;
        centerPixelY = this.projection.latToWorldY(getLatitude(), zoomLevel, tileSize) - halfHeight;
        out.x = (float)(this.projection.lonToWorldX(lon, zoomLevel, tileSize) - centerPixelX);
        out.y = (float)(this.projection.latToWorldY(lat, zoomLevel, tileSize) - centerPixelY);
        if (out.x < viewRect.left) {
        double mapSize;
        double dist;
        double distOther;
        // Example: at zoom 2 with 256 px tiles the world is 1024 px wide; a point at x = -900 is
        // 900 px left of the view, but its copy at 124 is closer, so it is used.
        mapSize = zoomScale(zoomLevel) * tileSize;
        dist = Math.abs(out.x - viewRect.left);
        distOther = Math.abs(out.x + mapSize - viewRect.left);
        if (distOther < dist) {
        out.x = (float)(out.x + mapSize);
        }
        } else if (out.x > viewRect.right) {
        double mapSize;
        double dist;
        double distOther;
        mapSize = zoomScale(zoomLevel) * tileSize;
        dist = Math.abs(out.x - viewRect.right);
        distOther = Math.abs(out.x - mapSize - viewRect.right);
        if (distOther < dist) {
        out.x = (float)(out.x - mapSize);
        }
        }

        return out;
        } else {
        return null;
        }
        }

private final PointF transformPoint(PointF point) {
        synchronized (pointBuffer) {
        pointBuffer[0] = point.x;
        pointBuffer[1] = point.y;
        // tileMatrix is read here under the pointBuffer lock, not under its own lock.
        tileMatrix.mapPoints(pointBuffer);
        point.x = pointBuffer[0];
        point.y = pointBuffer[1];
        }
        return point;
        }

private final synchronized void rebuildLayers() {
        if (this.initCalled && this.width > 0 && this.height > 0) {
        // Integer division makes the quotient drop below 1 at the first level whose world is
        // larger than maxDim. Example: maxDim 1080 and 256 px tiles give 4, 2, 1, then 0 at level
        // 3.
        int maxDim = Math.max(width, height);
        for (int level = 0; level <= 19; level++) {
        if (maxDim / (zoomScale(level) * tcInfo.getTileSize()) < 1) {
        this.uniqueTileLevel = level;
        AppLog.debug("uniqueTileLevel: " + this.uniqueTileLevel);
        break;
        }
        }

        // Tiles needed to cover the view plus one extra row and column on each axis. Example:
        // 1080x1920 with 256 px tiles gives (4+2)*(9+... no, (4+2)*(7+2) = 54.
        int numTiles = (int) ((Math.floor(width / this.tileSize) + 2) * (Math.floor(height / this.tileSize) + 2));
        if (this.mapTileProvider != null) {
        this.mapTileProvider.reset();
        }

        // The old loader has already been reset; the new one is sized for numTiles and uses this
        // view as its tile update listener.
        this.mapTileProvider = new TileLoader(
                getContext(),
                numTiles,
                this.fRoot,
                this.appCacheDir,
        this
        );
        mapTileProvider.setPaused(inOfflineMode);
        this.stMan = new ScreenTileManager(this.mapTileProvider, this.zoomSmooth);
        stMan.setBaseTileCacheInfo(tcInfo);
        stMan.setOverlayTileCacheInfo(tcOverlay);

        // The flag makes onMapChanged fire only for the first successful rebuild, not on later
        // size changes.
        if (!mapViewCallbackInitedCalled && this.callback != null) {
            this.callback.onMapChanged();
            mapViewCallbackInitedCalled = true;
        }
    }
}

    /**
     * Sets the layers and the start position, see init. overlay is the tiled overlay layer, may be null.
     */
    public final void initialize(Context ctx, File sdCardCacheRoot, TileProvider tcInfo, TileMapViewCallback callback,
                                 TileProvider overlay, double startLat, double startLon, int startZoom) {
        this.tcOverlay = overlay;
        init(ctx, sdCardCacheRoot, tcInfo, callback, startLat, startLon, startZoom);
    }

    public final boolean zoomInAt(PointF p) {
        return zoomAt(zoomLevel + 1, p);
    }

    public final boolean zoomOutAt(PointF p) {
        return zoomAt(zoomLevel - 1, p);
    }

    /**
     * Applies the zoom level; a given screen point keeps its place, else the center stays.
     */
    private boolean zoomAt(int zoom, PointF p) {
        // The geo point under p is taken before the zoom changes. Afterwards it is projected again
        // and the map is panned by the difference, so it stays under the finger or tap.
        AGeoPoint focus = p != null ? pixelToGeo(p.x, p.y, new AGeoPoint()) : null;
        if (!applyZoomLevel(zoom)) {
            return false;
        }
        if (focus != null) {
            PointF now = toPixel(focus.getLatitude(), focus.getLongitude(), new PointF(), true);
            panBy(p.x - now.x, p.y - now.y);
        }
        return true;
    }

    /**
     * Moves the map content by the given screen pixels.
     */
    public final void panBy(float dx, float dy) {
        synchronized (pointBuffer) {
        // The geo point at center minus (dx, dy) becomes the new center, which moves the content
        // by (dx, dy). Example: dx = 100 shifts the map 100 px to the right.
        if (pixelToGeo(halfWidth - dx, halfHeight - dy, tempPoint) != null) {
            centerOn(tempPoint.getLatitude(), tempPoint.getLongitude());
        }
        }
    }

    /**
     * @return true when the map can be scaled, that is when it is ready.
     */
    public final boolean isAvailable() {
        return isReady();
    }

    /**
     * @return a new point at the current map center.
     */
    public final AGeoPoint getMapCenter() {
        return clampToBounds(null);
    }

    /**
     * Applies the zoom level, see applyZoomLevel.
     */
    public final void setZoom(int zoom) {
        applyZoomLevel(zoom);
    }

    /**
     * Rotates the map by the given degrees (clockwise) around the view center.
     */
    public final void rotateTo(float degrees, boolean animate) {
        // Normalizes any angle into 0 until 360, e.g. -30 gives 330 and 370 gives 10.
        heading = ((degrees % 360) + 360) % 360;
        // Rebuilds tileMatrix with the new heading.
        setBaseScale(baseScale);
        if (callback != null) {
            callback.onRotationChanged(heading);
        }
    }

    public final void redraw() {
        postInvalidate();
    }

    private MarkerLayer startMarker;
    private MarkerLayer endMarker;

    /**
     * Marks the start of a route (track start icon); null removes the mark.
     */
    public final void setStartPoint(AGeoPoint p) {
        startMarker = placeMarker(startMarker, p, 100);
    }

    /**
     * Marks the end of a route (track end icon); null removes the mark.
     */
    public final void setEndPoint(AGeoPoint p) {
        endMarker = placeMarker(endMarker, p, 101);
    }

    /**
     * A null point removes the existing marker; otherwise the marker is created and added once,
     * then reused and moved.
     */
    private MarkerLayer placeMarker(MarkerLayer marker, AGeoPoint p, int iconType) {
        if (p == null) {
            if (marker != null) removeOverlay(marker);
            return null;
        }
        if (marker == null) {
            marker = new MarkerLayer(ctx, iconType);
            addOverlay(marker);
        }
        marker.setPosition(p.getLatitude(), p.getLongitude());
        postInvalidate();
        return marker;
    }

    public final void destroy() {
        releaseResources();
    }

    public final void pauseLoading() {
        if (mapTileProvider != null) {
            mapTileProvider.setPaused(true);
        }
    }

    /**
     * Draws the map into the canvas, leaving out overlays of the excluded types.
     */
    private synchronized void drawInto(Canvas canvas, List<Class<? extends Overlay>> excludes) {
        // The renderer is a RenderThread that is never started and is used only for its drawMap.
        // This method is synchronized on the view, the same lock the running render thread takes
        // around its own drawMap.
        if (viewRenderer == null) {
            viewRenderer = new RenderThread(ctx, this, getHolder());
        }
        canvas.drawARGB(255, 255, 255, 255);
        snapshotExcludes = excludes;
        try {
            viewRenderer.drawMap(canvas);
        } finally {
            // Cleared in finally so later frames draw every overlay again, even when drawing
            // throws.
            snapshotExcludes = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The render thread draws on the surface once it runs; before that (or without a surface)
        // the map is drawn on the view's canvas.
        if (initCalled && !doNotDraw && (renderThread == null || !renderThread.isAlive())) {
            // Animations advance here too, because without a running render thread nothing else
            // advances them.
            if (mapAnimation != null) {
                mapAnimation.advanceAll(System.currentTimeMillis() - animationStart);
            }
            drawInto(canvas, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            this.width = w;
            this.height = h;
            this.halfWidth = w / 2.0F;
            this.halfHeight = h / 2.0F;
            // viewRect is set only here and in setSurfaceSize; drawing and clipping test against
            // it.
            viewRect.set(0, 0, w, h);
            gestureHandler = new GestureHandler(ctx, this, w, h);
            setBaseScale(baseScale);
            rebuildLayers();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (gestureHandler == null) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The previous copy goes back to the MotionEvent pool before the new copy replaces it.
            if (downEvent != null) {
                downEvent.recycle();
            }
            downEvent = MotionEvent.obtain(ev);
            // Decided only on ACTION_DOWN and kept for the rest of the gesture, while ACTION_UP
            // still reaches the callback.
            touchAccepted = callback == null || callback.onTouchDown(ev);
        }
        if (action == MotionEvent.ACTION_UP && callback != null) {
            callback.onTouchUp(ev);
        }
        if (!touchAccepted) {
            return true;
        }
        // The detector is created on first use and only sees events while tap zoom is on; a double
        // tap zooms in at the tapped point.
        if (tapZoomEnabled) {
            if (tapDetector == null) {
                tapDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return zoomInAt(new PointF(e.getX(), e.getY()));
                    }
                });
            }
            tapDetector.onTouchEvent(ev);
        }
        return gestureHandler.onTouchEvent(ev);
    }

    @Override
    public boolean onDown() {
        return true;
    }

    @Override
    public boolean onPan(float dx, float dy) {
        // The callback can consume the scroll, in which case the map does not move.
        if (callback != null && callback.onScroll(dx, dy)) {
            return true;
        }
        panBy(dx, dy);
        return true;
    }

    /**
     * The gesture handler reports the rotation of two fingers here.
     */
    @Override
    public boolean onRotate(float x, float y, float angle) {
        if (!rotationEnabled) {
            return false;
        }
        rotateTo(heading + angle, false);
        return true;
    }

    @Override
    public boolean onScale(float x, float y, float scale, float dX, float dY) {
        panBy(dX, dY);
        // Every doubling (halving) of the finger distance is one zoom level in (out).
        pinchFactor *= scale;
        // Example: scales of 1.3 and 1.6 multiply to 2.08, so one level is zoomed in and 1.04 is
        // kept for the next step.
        if (pinchFactor >= 2f) {
            pinchFactor /= 2f;
            zoomAt(zoomLevel + 1, new PointF(x, y));
        } else if (pinchFactor <= 0.5f) {
            pinchFactor *= 2f;
            zoomAt(zoomLevel - 1, new PointF(x, y));
        }
        return true;
    }

    @Override
    public void onUp() {
    }

    @Override
    public void onGestureEnd(float x, float y) {
    }

    @Override
    public boolean onPinchStart() {
        pinchFactor = 1f;
        return true;
    }

    @Override
    public void onPinchEnd(float x, float y) {
        pinchFactor = 1f;
    }

    @Override
    public void onLongPress(float x, float y) {
        // The callback receives the stored down event, not the x and y passed here.
        if (callback != null && downEvent != null) {
            callback.onLongPress(downEvent);
        }
    }

    private final class RenderThread extends Thread {
        private volatile boolean running;
        private long lastFrameTime;
        private final Context ctx;
        private final ScreenTileMapView mapView;
        private final SurfaceHolder holder;
        private final Paint textPaint;
        private final LineGeometry geometry;
        private final PointF center;
        private final PointF[] corners;

        public RenderThread(Context ctx, ScreenTileMapView mapView, SurfaceHolder holder) {
            super();
            this.ctx = ctx;
            this.mapView = mapView;
            this.holder = holder;
            textPaint = new Paint();
            geometry = new LineGeometry();
            center = new PointF();
            PointF[] points = new PointF[4];
            for (int i = 0; i < points.length; i++) {
                points[i] = new PointF();
            }
            corners = points;
            Resources resources = this.ctx.getResources();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(resources.getDimension(R.dimen.dp16));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.MONOSPACE);
            textPaint.setColor(Color.parseColor("#ff000000"));
        }

        /**
         * Example: with 256 px tiles, tileX 10, offset 0, a center world x of 2700 and a width of
         * 1000, the left edge is 2560 - (2700 - 500) = 360.
         */
        private final float tileLeft(int tileX) {
            int offsetX = tcInfo.getZoomOffset(zoomLevel);
            return (float) (tileX * tileSize + offsetX - (centerTilePixelX - width / 2.0F));
        }

        private final float tileTop(int tileY) {
            int offsetY = tcInfo.getZoomOffset(zoomLevel);
            return (float) (tileY * tileSize + offsetY - (centerTilePixelY - height / 2.0F));
        }

        private final void drawMap(Canvas canvas) {
            if (tcInfo != null && tcInfo.isInitialized()) {
                centerTilePixelX = projection.lonToWorldX(lon, zoomLevel, tileSize);
                centerTilePixelY = projection.latToWorldY(lat, zoomLevel, tileSize);
                centerTileX = (int) projection.worldXToTileX(centerTilePixelX, zoomLevel, tileSize);
                centerTileY = (int) projection.worldYToTileY(centerTilePixelY, zoomLevel, tileSize);
                // The visible area comes from the rotated view corners, so a rotated view requests
                // every tile under any corner.
                zoomToBox(bbox);
                int minTileX = (int) Math.floor(projection.lonToTileXChecked(bbox.getWest(), zoomLevel, tileSize, false));
                int maxTileX = (int) Math.ceil(projection.lonToTileXChecked(bbox.getEast(), zoomLevel, tileSize, false));
                int minTileY = (int) Math.floor(projection.latToTileY(bbox.getNorth(), zoomLevel, tileSize, false));
                int maxTileY = (int) Math.ceil(projection.latToTileY(bbox.getSouth(), zoomLevel, tileSize, false));
                int offsetX = tcInfo.getZoomOffset(zoomLevel);
                int offsetY = tcInfo.getZoomOffset(zoomLevel);
                // A positive zoom offset shifts tiles right and down, so one more column and row
                // is taken on the left and top.
                if (offsetX > 0 && minTileX > 0) {
                    minTileX--;
                }
                if (offsetY > 0 && minTileY > 0) {
                    minTileY--;
                }
                int zoom = zoomLevel;
                stMan.updateViewport(centerTileX, centerTileY, zoom, doNotRequestNewTiles);
                for (int tileY = minTileY; tileY <= maxTileY; tileY++) {
                    for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
                        if (isTileVisible(tileX, tileY)) {
                            float left = tileLeft(tileX);
                            float top = tileTop(tileY);
                            // The tile is placed in unrotated screen coordinates first, then
                            // tileMatrix scales and rotates it with the view.
                            tileDrawMatrix.setTranslate(left, top);
                            tileDrawMatrix.postConcat(tileMatrix);
                            stMan.drawTile(canvas, tileDrawMatrix, tileX, tileY, zoom, paint);
                        }
                    }
                }
                stMan.drawScreenTiles(canvas, paint, zoom);
                synchronized (overlays) {
                    int size = overlays.size();
                    for (int i = 0; i < size; i++) {
                        Overlay o = overlays.get(i);
                        // Exclusion compares exact classes, so subclasses of an excluded type are
                        // still drawn.
                        if (snapshotExcludes == null || !snapshotExcludes.contains(o.getClass())) {
                            o.drawIfVisible(canvas, mapView, tileMatrix);
                        }
                    }
                }
                return;
            }
            // Without an initialized cache, a white 80 percent veil (alpha 204 of 255) and a
            // waiting message are drawn instead.
            canvas.drawARGB(204, 255, 255, 255);
            canvas.drawText(ctx.getString(R.string.waiting_for_layer_ready), halfWidth, halfHeight, textPaint);
        }

        // Checks whether the tile, after rotation and scaling, touches the view
        private final boolean isTileVisible(int tileX, int tileY) {
            // The center tile is accepted without testing; for other tiles the four corners are
            // moved through tileMatrix.
            if (tileX == centerTileX && tileY == centerTileY) {
                return true;
            }
            float left = tileLeft(tileX);
            float top = tileTop(tileY);
            float right = tileSize + left;
            float bottom = tileSize + top;
            corners[0].set(left, top);
            corners[1].set(right, top);
            corners[2].set(right, bottom);
            corners[3].set(left, bottom);
            center.set(halfWidth, halfHeight);
            for (int i = 0; i <= 3; i++) {
                transformPoint(corners[i]);
            }
            // After sortByDistance orders the corners relative to the view center, the first two
            // are tested for lying inside the view, then the edge between them for crossing it.
            geometry.sortByDistance(corners, center);
            if (viewRect.contains(corners[0].x, corners[0].y)) {
                return true;
            }
            if (viewRect.contains(corners[1].x, corners[1].y)) {
                return true;
            }
            return geometry.lineIntersectsRect(corners[0], corners[1], viewRect);
        }

        public final void stopRendering() {
            running = false;
        }

        /**
         * Must run before start, because run only loops while running is true.
         */
        public final void setSurfaceSize(int w, int h) {
            viewRect.right = w;
            viewRect.bottom = h;
            running = true;
        }

        @Override
        public void run() {
            while (running) {
                if (initCalled && !doNotDraw) {
                    Surface surface = holder.getSurface();
                    if (surface.isValid()) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Frame rate from the time since the previous frame; the 1e-05 floor
                        // avoids a division by zero when two frames share a millisecond.
                        double fps = 1000 / Math.max(currentTimeMillis - lastFrameTime, 1e-05);
                        Canvas canvas;
                        // Hardware canvases are only available from API 26 on; older versions fall
                        // back to lockCanvas, and a null canvas skips the frame.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            canvas = holder.lockHardwareCanvas();
                        } else {
                            canvas = holder.lockCanvas();
                        }
                        if (canvas != null) {
                            canvas.drawARGB(255, 255, 255, 255);
                            if (mapAnimation != null) {
                                long elapsed = System.currentTimeMillis() - animationStart;
                                mapAnimation.advanceAll(elapsed);
                            }
                            // The view lock is the one drawInto holds, so a snapshot and a frame
                            // don't overwrite each other's center fields.
                            synchronized (mapView) {
                                drawMap(canvas);
                            }
                            canvas.drawText("FPS: " + String.valueOf((int) fps), halfWidth,
                                    height - 2 * textPaint.getTextSize(), textPaint);
                            holder.unlockCanvasAndPost(canvas);
                        }
                        // Updated only when the surface was valid, so a frame after a wait on an
                        // invalid surface shows a low rate.
                        lastFrameTime = currentTimeMillis;
                    }
                }
            }
        }
    }

}
