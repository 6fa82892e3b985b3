package com.miberen.mapapp.overlay;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;

/**
 * Overlay Base Class.
 */
public abstract class Overlay {

    /**
     * Scratch array reused by every transformPoint call, so projecting points allocates nothing
     * per point.
     */
    private final float[] pointBuffer = new float[2];
    /**
     * Overlays start visible until setVisible or restoreState changes it.
     */
    private boolean visible = true;

    /**
     * Make a visibility key out of the base key.
     * @param key The base key.
     * @return The generated visibility key.
     */
    private final String visibilityKey(String key) {
        // Visibility is stored as "<key>_visible".
        return makeKey(key, "visible");
    }

    /**
     * Get a label for this overlay.
     * @param ctx The application's context.
     * @return A string or null.
     */
    public String getLabel(android.content.Context ctx) {
        return null;
    }

    /**
     * Helper function to generate a key for this overlay.
     * @param bKey The base key.
     * @param vKey The additional identifier for the value to save for this overlay.
     * @return The generated key.
     */
    protected final String makeKey(String bKey, String vKey) {
        // Example: base key "pos" with "loc" gives "pos_loc"; base keys must differ between
        // overlays sharing a bundle.
        return bKey + "_" + vKey;
    }

    /**
     * Overlay can restore the stored visibility.
     * Overlay implementations that need to restore other values should call super and call their specific restore code.
     * @param ctx The application's context.
     * @param state The state bundle from which the visibility is restored.
     * @param key The base identifier for the current overlay.
     */
    public void restoreState(android.content.Context ctx, android.os.Bundle state, String key) {
        // Bundle.getBoolean returns false when the key is missing, so restoring from a bundle
        // without this key hides the overlay.
        setVisible(state.getBoolean(visibilityKey(key)));
    }

    /**
     * Draw the overlay onto the given canvas.
     * Default implementation does nothing.
     * @param c The used canvas.
     */
    public void drawScreen(Canvas c) {
    }

    /**
     * Draw an Overlay on the map.
     * @param c The Canvas.
     * @param mapView The used MapView.
     * @param m the map rotation matrix if there is one.
     */
    public abstract void drawOnMap(Canvas c, MapView mapView, android.graphics.Matrix m);

    /**
     * Used for touch gesture handling.
     * Default implementation does nothing.
     * @param e The MotionEvent
     * @return 'true' if handled otherwise 'false'.
     */
    public boolean onTouch(MotionEvent e) {
        return false;
    }

    /**
     * Interface for Overlays that has a custom onTouchOnMap handler.
     * @param e The current MotionEvent.
     * @param mapView the MapView displaying the overlay.
     * @return 'true' if handled, otherwise 'false'
     */
    public boolean onTouchOnMap(MotionEvent e, MapView mapView) {
        return false;
    }

    /**
     * Called on a tap at the given screen location.
     * Default implementation does nothing.
     *
     * @param x    the x screen location
     * @param y    the y screen location
     * @param view the {@code MapView} where the gesture occurred
     * @return true if tap was handled
     * @see #onLongPress(MotionEvent, com.miberen.mapapp.MapView)
     */
    public boolean onTap(float x, float y, MapView view) {
        return false;
    }

    /**
     * Called on a long-press gesture.
     * Default implementation does nothing.
     *
     * @param event the motion event that triggered this callback
     * @param view  the {@code MapView} where the gesture occurred
     * @return true if the long-press was handled
     */
    public boolean onLongPress(MotionEvent event, MapView view) {
        return false;
    }

    /**
     * Store the current visibility.
     * @param outState The bundle providing a store where to save the visibility state.
     * @param key The identifier for the current overlay.
     */
    public void saveState(android.os.Bundle outState, String key) {
        // Written under the same key restoreState reads; subclass overrides keep visibility only
        // if they call super.
        outState.putBoolean(visibilityKey(key), isVisible());
    }

    /**
     * Get the transformed point(if necessary).
     * @param gp The point to transform.
     * @param m The map rotation matrix if map rotation is supported.
     */
    private final PointF transformPoint(PointF gp, android.graphics.Matrix m) {
        // A null matrix leaves the point unchanged; otherwise the point is rotated in place and
        // the same object returned.
        if (m != null) {
            pointBuffer[0] = gp.x;
            pointBuffer[1] = gp.y;

            m.mapPoints(pointBuffer);
            gp.x = pointBuffer[0];
            gp.y = pointBuffer[1];
        }
        return gp;
    }

    /**
     * Projects the given geo point to the current mapview.
     * @param mapView The mapview to use.
     * @param gp The geo point to project.
     * @param m The camara matrix providing the map rotation.
     * @param reuse The PointF to reuse.
     */
    protected final void projectPoint(MapView mapView, AGeoPoint gp, android.graphics.Matrix m, PointF reuse) {
        // Writes pixel coordinates into reuse, then applies the rotation matrix to them.
        mapView.toPixel(gp.getLatitude(), gp.getLongitude(), reuse, false);

        transformPoint(reuse, m);
    }

    /**
     * Set the visibility for the overlay.
     * @param visible 'true' if visible otherwise 'false'.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Is the Overlay marked as visible?
     * @return 'true' is visible otherwise 'false'.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Draws the Overlay only on the map if it is marked as 'visible'.
     * @param c The Canvas.
     * @param mapView The used MapView.
     * @param matrix the map rotation matrix if there is one.
     */
    public final void drawIfVisible(Canvas c, MapView mapView, android.graphics.Matrix matrix){
        // Only drawOnMap is gated by visibility; drawScreen is not checked here.
        if (!isVisible()){
            return;
        }
        drawOnMap(c, mapView, matrix);
    }
}
