package com.miberen.mapapp;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public interface MapView {

    enum OverlayLayer {
        GROUND,
        TOPMOST
    }

    /**
     * Returns the zoom level chosen so that the box dst fits the view.
     */
    int getZoomForBox(BBox dst);

    /**
     * The result is written into inout, which is also returned, so callers can reuse one PointF
     * across many calls.
     */
    PointF toPixel(double lat, double lng, PointF inout, boolean withRotation);

    PointF locationToPixel(Location location, PointF inout);

    PointF geoToPixel(AGeoPoint geoPoint, PointF inout);

    /**
     * Convert pixels x, y to geoPoint.
     *
     * @param x      x
     * @param y      y
     * @param inout  in/out point
     * @return inout point with values written to it
     */
    AGeoPoint pixelToGeo(float x, float y, AGeoPoint inout);

    /**
     * Adjusts inout so that it lies within the map bounds, and returns it.
     */
    AGeoPoint clampToBounds(AGeoPoint inout);

    void centerOn(double lat, double lng);

    void setBackgroundBitmap(Bitmap image);

    /**
     * @param excludedOverlays if set, defines overlays that should not be rendered on the snapshot
     */
    void captureSnapshot(Bitmap canvas, int widthPx, int heightPx, float alphaMode, ArrayList<Class<? extends Overlay>> excludedOverlays);

    void invalidateRect(Rect area);

    void addOverlay(Overlay overlay);

    void addOverlayToLayer(Overlay overlay, OverlayLayer layer);

    boolean isReady();

    /**
     * Corners are given as tl (top-left) and br (bottom-right); the two inout points receive their
     * pixel positions.
     */
    boolean isAreaVisible(double tlx, double tly, double brx, double bry, PointF tlinout, PointF brinout, boolean checkMapBounds);

    boolean applyZoomLevel(int zoomlevel);

    void clearOverlays();

    void zoomToBox(BBox dst);

    /**
     * @return true if the overlay was on the map.
     */
    boolean removeOverlay(Overlay overlay);

    /**
     * Adds an overlay drawn in screen coordinates above the map overlays (crosshair, scale bar).
     */
    default void addViewOverlay(Overlay overlay) {
        addOverlayToLayer(overlay, OverlayLayer.TOPMOST);
    }

    /**
     * Cancel all pending tile requests and draw the map again.
     */
    void cancelTileRequests();

    boolean hasOverlay(Overlay o);

    float getBaseScale();

    int getBottom();

    float getHeading();

    int getHeight();

    double getLatitude();

    double getLongitude();

    List<Overlay> getMapOverlays();

    /**
     *
     * @return the current meters per pixel ratio
     */
    double getMetersPerPixel();

    /**
     * Read together with getBaseScale when pixel sizes must follow the current overzoom.
     */
    float getOverZoomFactor();

    /**
     *
     * @return get the current number of pending tile requests
     */
    int getPendingRequests();

    float getRotation();

    TileProvider getTileCache();

    TileProvider getTiledOverlayTileCache();

    int getTop();

    int getUniqueTileZoomLevel();

    List<Overlay> getViewOverlays();

    int getWidth();

    /**
     * @return the current zoomlevel
     */
    int getZoomLevel();

    void invalidate();

    void setDoDraw(boolean doDraw);

    void setMapCenter(AGeoPoint location);

    void setTileCache(TileProvider tileCache);
}
