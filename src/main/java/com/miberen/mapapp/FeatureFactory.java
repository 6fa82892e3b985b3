/*
 * Builds a FeatureCollection from a list of points in one of two shapes: a single polyline or a
 * single polygon through the points. Each input point is also added as its own PointFeature
 * marker. Ids come from one static counter shared by both methods, so ids stay distinct across
 * calls on this singleton.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.AGeoPoint;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class FeatureFactory {

    public static final FeatureFactory INSTANCE = new FeatureFactory();

    private FeatureFactory() {
    }

    private static long nextId = 0;

    @NotNull
    public final FeatureCollection buildPathCollection(@NotNull Context ctx, @NotNull ArrayList<AGeoPoint> points) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(points, "points");

        final FeatureCollection fc = new FeatureCollection();
        // The shape takes the next id first and each point takes one after it. Example: starting
        // at 0 with three points, the line gets 0, the points get 1, 2 and 3, and the next call
        // starts at 4. The shape is added before it is filled, which works because the collection
        // stores the same object.
        PolylineOverlay line = new PolylineOverlay(ctx, nextId++);
        fc.addGeoObject(line);
        for (AGeoPoint p : points) {
            Intrinsics.checkExpressionValueIsNotNull(p, "point");
            line.addPoint(p);
            fc.addGeoObject(new PointFeature(ctx, nextId++, p));
        }

        return fc;
    }

    @NotNull
    public final FeatureCollection buildPolygonCollection(@NotNull Context ctx, @NotNull ArrayList<AGeoPoint> points) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(points, "points");

        FeatureCollection fc = new FeatureCollection();
        PolygonOverlay polygon = new PolygonOverlay(ctx, nextId++);
        fc.addGeoObject(polygon);
        for (AGeoPoint p : points) {
            Intrinsics.checkExpressionValueIsNotNull(p, "point");
            polygon.addPoint(p);
            fc.addGeoObject(new PointFeature(ctx, nextId++, p));
        }

        return fc;
    }

}
