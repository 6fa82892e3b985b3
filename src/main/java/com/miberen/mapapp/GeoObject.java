package com.miberen.mapapp;

import android.graphics.Canvas;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common base class for the geometry and geographic data objects.
 *
 *
 */
public abstract class GeoObject<T> {

    /**
     * Set by draw. For a PointFeature it records whether the last draw fell inside the map box.
     */
    private boolean visible;
    private boolean highlighted;

    /**
     * Null until setAttributes is called. The map is stored as passed, not copied.
     */
    @Nullable
    private HashMap<String, String> attributes;

    /**
     * Fixed at construction. FeatureFactory hands out rising values.
     */
    private final long id;

    public GeoObject(long id) {
        this.id = id;
    }

    /**
     * The geographic location object.
     * @return the geographic location object
     */
    public abstract AGeoPoint getLocation();

    /**
     * Draw the object.
     *
     * @param c the canvas
     * @param mapView the map object
     * @param mapBbox the bbox
     * @param reuse a reuse object
     */
    public abstract void draw(Canvas c, MapView mapView, BBox mapBbox, T reuse);

    public final boolean isHighlighted() {
        return highlighted;
    }

    public final void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return a GeoJSON representation.
     */
    public abstract JSONObject toGeoJson() throws JSONException;
}
