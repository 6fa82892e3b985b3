/*
 * Turns a GeoJSON text into a FeatureCollection of map objects. parse reads the root object and
 * either walks its "features" array through parseFeatureCollection or treats the whole root as one
 * geometry. Both routes hand each geometry object to parseGeometry, which builds a point, polyline
 * or polygon overlay. Each built object takes its id from nextId, which parse resets, so ids run
 * 1, 2, 3 in creation order within one parse.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple GeoJSON parser.
 */
public final class GeoJsonParser {

    /**
     * Only advanced when an object is actually constructed, so skipped or unknown geometries use
     * up no id.
     */
    private long nextId = 1;

    private FeatureCollection parseFeatureCollection(Context ctx, JSONObject obj) throws JSONException {
        FeatureCollection fc = new FeatureCollection();

        JSONArray features = obj.getJSONArray("features");
        for (int i = 0, cnt = features.length(); i < cnt; i++) {
            JSONObject featureObj = features.getJSONObject(i);

            JSONObject properties = null;
            HashMap<String, String> attr = null;

            // A missing or JSON-null "properties" leaves attr null, and that null is what
            // setAttributes receives.
            if (!featureObj.isNull("properties")) {
                properties = featureObj.getJSONObject("properties");
            }

            if (properties != null) {
                attr = new HashMap<>();
                for (Iterator<String> iter = properties.keys(); iter.hasNext(); ) {
                    String k = iter.next();
                    String v = properties.getString(k);
                    attr.put(k, v);
                }
            }

            // getJSONObject throws when "geometry" is absent or null, which aborts the whole
            // parse.
            JSONObject geomObj = featureObj.getJSONObject("geometry");
            GeoObject go = parseGeometry(ctx, geomObj);
            // A geometry of an unhandled type comes back null, so its feature is dropped together
            // with its properties.
            if (go != null) {
                fc.addGeoObject(go);
                go.setAttributes(attr);
            }
        }
        return fc;
    }

    private GeoObject parseGeometry(Context ctx, JSONObject obj) throws JSONException {
        String type = obj.getString("type");
        if (type == null) return null;
        GeoObject o = null;
        // GeoJSON positions are [longitude, latitude], so each case reads index 0 as lon and index
        // 1 as lat and passes them in lat, lon order; extra elements are ignored. Any other type
        // leaves o null.
        switch (type) {
            case "Point":
                JSONArray coords = obj.getJSONArray("coordinates");
                double lon = coords.getDouble(0);
                double lat = coords.getDouble(1);
                o = new PointFeature(ctx, nextId++, lat, lon);
                break;
            case "LineString":
                JSONArray ptsArr = obj.getJSONArray("coordinates");
                // An empty coordinate array yields no polyline and consumes no id.
                if (ptsArr == null || ptsArr.length() <= 0) break;
                PolylineOverlay pl = new PolylineOverlay(ctx, nextId++);

                for (int i = 0, cnt = ptsArr.length(); i < cnt; i++) {
                    JSONArray pArr = ptsArr.getJSONArray(i);
                    lon = pArr.getDouble(0);
                    lat = pArr.getDouble(1);
                    pl.addPoint(lat, lon);
                }

                o = pl;
                break;
            case "Polygon":
                JSONArray geomCoordinates = obj.getJSONArray("coordinates");
                if (geomCoordinates == null || geomCoordinates.length() <= 0) break;

                // Only the first ring is read; any further rings of the polygon are ignored.
                JSONArray polyCoords = geomCoordinates.getJSONArray(0);
                if (polyCoords == null || polyCoords.length() <= 0) break;

                PolygonOverlay po = new PolygonOverlay(nextId++, new PaintSet(ctx, "#cc33cc33"));

                for (int i = 0, cnt = polyCoords.length(); i < cnt; i++) {
                    JSONArray pArr = polyCoords.getJSONArray(i);
                    lon = pArr.getDouble(0);
                    lat = pArr.getDouble(1);
                    po.addPoint(lat, lon);
                }
                o = po;
                break;
        }
        return o;
    }


    /**
     * Parse the GeoJSON string and convert the features into the respective overlay objects.
     *
     * @param ctx             The {@code Context} is needed for resources.
     * @param geoJsonString   The valid GeoJSON string.
     * @return The FeatureCollection containing all resulting GeoObjects created. If the geometry type is unknown the
     * collection is empty.
     * @throws JSONException Thrown if there is an error while accessing the data in the string.
     */
    public FeatureCollection parse(Context ctx, String geoJsonString) throws JSONException {
        nextId = 1;

        JSONObject obj = new JSONObject(geoJsonString);
        String srcType = obj.getString("type");
        if (srcType == null) {
            return new FeatureCollection();
        }
        // A root of type "Feature" goes to parseGeometry, matches no case and yields an empty
        // collection.
        switch (srcType) {
            case "FeatureCollection":
                return parseFeatureCollection(ctx, obj);
            default:
                FeatureCollection fc = new FeatureCollection();
                GeoObject o = parseGeometry(ctx, obj);
                if (o != null) fc.addGeoObject(o);
                return fc;

        }
    }
}
