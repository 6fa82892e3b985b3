/*
 * Builds a JSON document for one stored route: a header, the route's database row under "info",
 * and a "data" object holding its points plus an optional contour and optional instructions. The
 * route summary read from RouteStore decides which optional sections are added.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.RouteSummary;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class RouteJsonExporter extends SyncJsonFactory.DbJsonHelper {
    public RouteJsonExporter() {
    }

    public JSONObject buildRouteJson(Context ctx, SQLiteDatabase dBase, int appVersion, long[] itemIDs) throws JSONException {
        // Only the first ID is used; an empty array throws before anything is built.
        long itemID = itemIDs[0];
        JSONObject jRoot = this.buildHeaderJson(ctx, "route", appVersion, itemID);
        jRoot.put("info", this.rowToJson(dBase, "routes", RouteStore.Companion.getRouteColumns(), itemID, (String) null));

        JSONObject jData = new JSONObject();
        // The data object is attached before it is filled; org.json keeps the reference, so later
        // puts still appear under the root.
        jRoot.put("data", jData);

        RouteStore store = RouteStore.Companion.getInstance(ctx);
        RouteSummary route = store.getRoute(itemID);

        ArrayList<AGeoPoint> points = store.getPoints(itemID);

        jData.put("geopoints", this.trackToJson(points, false, false));

        if (route.avoidHighways) {
            JSONObject jContour = new JSONObject();
            jData.put("routecontour", jContour);
            ArrayList<AGeoPoint> contour = store.getContour(itemID);

            jContour.put("geopoints", this.trackToJson(contour, false, true));
        }

        if (route.avoidFerries) {
            SQLiteDatabase db = store.getDatabase();

            // Instructions are selected by route_id from the store's own database, not from the
            // dBase argument.
            jData.put("instructions", this.queryToJsonArray(db, "instructions", RouteStore.Companion.getInstructionColumns(), "route_id=?", new String[]{Long.toString(itemID)}));
        }

        return jRoot;
    }
}
