/*
 * Groups points, paths and polygons into three lists, sorting each added object by its runtime
 * type. It computes one bounding box over all members and caches it until the next add or clear.
 * toGeoJson writes every member as a Feature, in the order polygons, then paths, then points. The
 * getters return the live lists, so callers share state with the collection.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.BBox;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of {@link GeoObject}s.
 *
 */
public final class FeatureCollection {

    /**
     * Only read through getProperties; nothing in this class assigns it, so it stays null here.
     */
    @Nullable
    private HashMap<String, Integer> properties;

    private BBox bounds = new BBox();
    /**
     * Starts true so the first getBounds call computes the box; every add method and clear set it
     * back to true.
     */
    private boolean boundsDirty = true;

    /**
     * Holds both PointFeature and CircleOverlay objects routed in by addGeoObject.
     */
    private final ArrayList<GeoObject<Unit>> points = new ArrayList<>();
    private final ArrayList<PolylineOverlay> paths = new ArrayList<>();
    private final ArrayList<PolygonOverlay> polygons = new ArrayList<>();

    @SuppressWarnings("unused")
    @Nullable
    public final HashMap<String, Integer> getProperties() {
        return properties;
    }

    /**
     * Adds the {@link GeoObject}, uses instanceof to determine the geometry type.
     */
    public final void addGeoObject(@NotNull GeoObject<?> gdObject) {
        Intrinsics.checkParameterIsNotNull(gdObject, "gdObject");

        // Polygons are tested before polylines, so an object that is an instance of both types
        // lands only in polygons. Objects matching none of the three checks are dropped without
        // error.
        if (gdObject instanceof PolygonOverlay) {
            addPolygon((PolygonOverlay) gdObject);
        } else if (gdObject instanceof PolylineOverlay) {
            addPath((PolylineOverlay) gdObject);
        } else if (gdObject instanceof PointFeature || gdObject instanceof CircleOverlay) {
            addPoint((GeoObject<Unit>) gdObject);
        }
    }

    public final void addPath(@NotNull PolylineOverlay path) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        paths.add(path);
        boundsDirty = true;
    }

    public final void addPolygon(@NotNull PolygonOverlay polygon) {
        Intrinsics.checkParameterIsNotNull(polygon, "polygon");
        polygons.add(polygon);
        boundsDirty = true;
    }

    public final void clear() {
        points.clear();
        paths.clear();
        polygons.clear();
        boundsDirty = true;
    }

    public final void addPoint(@NotNull GeoObject<Unit> node) {
        Intrinsics.checkParameterIsNotNull(node, "node");
        points.add(node);
        boundsDirty = true;
    }

    /**
     * This is the live list, and adding through it does not set boundsDirty, so getBounds may
     * return a stale box.
     */
    @NotNull
    public final ArrayList<GeoObject<Unit>> getPoints() {
        return points;
    }

    @NotNull
    public final ArrayList<PolygonOverlay> getPolygons() {
        return polygons;
    }

    @NotNull
    public final ArrayList<PolylineOverlay> getPaths() {
        return paths;
    }

    /**
     * @return {@code true} if the feature collection is empty
     */
    public final boolean isEmpty() {
        return points.isEmpty() && polygons.isEmpty() && paths.isEmpty();
    }

    @NotNull
    public final BBox getBounds() {
        // Bounds are cached and recomputed only after an add or a clear since the last call.
        if (boundsDirty) {

            // Sentinels, so the first point replaces all four values. top takes the smallest
            // latitude and bottom the largest.
            double left = Double.MAX_VALUE;
            double right = -Double.MAX_VALUE;

            double top = Double.MAX_VALUE;
            double bottom = -Double.MAX_VALUE;

            if (!points.isEmpty()) {

                for (GeoObject<Unit> p : points) {
                    final double lon = p.getLocation().getLongitude();
                    final double lat = p.getLocation().getLatitude();
                    left = Math.min(left, lon);
                    right = Math.max(right, lon);

                    top = Math.min(top, lat);
                    bottom = Math.max(bottom, lat);
                }
                // Example: points at (lat 10, lon 20) and (lat 30, lon 5) give left 5, right 20,
                // top 10, bottom 30, so the call is set(30, 20, 10, 5).
                bounds.set(bottom, right, top, left);
            } else {
                // A fresh box replaces the old one, so values from an earlier computation do not
                // leak into the result.
                bounds = new BBox();
            }

            // Polygon and path boxes are merged into the current box. With no points, that is
            // an empty box.
            for (PolygonOverlay p : polygons) {
                bounds.union(p.getBbox());
            }

            for (PolylineOverlay p : paths) {
                bounds.union(p.getBbox());
            }
            boundsDirty = false;
        }
        return bounds;
    }

    /**
     * Converts the {@link FeatureCollection} to GeoJSON.
     *
     * @return the created geom json object
     */
    @NotNull
    public final JSONObject toGeoJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("type", "FeatureCollection");
        JSONArray features = new JSONArray();

        // This merge order fixes the order of the output features: all polygons, then all paths,
        // then all points.
        final ArrayList<GeoObject<?>> gdObjects = new ArrayList<>();
        gdObjects.addAll(polygons);
        gdObjects.addAll(paths);
        gdObjects.addAll(points);

        for (GeoObject<?> gdObject : gdObjects) {
            JSONObject feature = new JSONObject();
            feature.put("type", "Feature");
            // Each feature carries only type and geometry. No properties object is written.
            feature.put("geometry", gdObject.toGeoJson());
            features.put(feature);
        }

        root.put("features", features);

        return root;
    }

}
