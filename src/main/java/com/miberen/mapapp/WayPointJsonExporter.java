/*
 * Turns one row of the waypoints table into a JSON object: a header from buildHeaderJson, an
 * "info" object read with the ID, name and description columns, and a "data" object read with the
 * columns from LayerManager2, passing the info columns as the last argument.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exports a single way point row as json object with an info and a data part.
 *
 */
public final class WayPointJsonExporter extends SyncJsonFactory.DbJsonHelper {

    public JSONObject exportJson(Context ctx, SQLiteDatabase dBase, int appVersion, long[] itemIDs) throws JSONException {
        // Only the first ID is exported; an empty array throws ArrayIndexOutOfBoundsException.
        long itemId = itemIDs[0];

        JSONObject root = buildHeaderJson(ctx, "waypoint", appVersion, itemId);

        String[] infoColumns = new String[]{BaseColumns._ID, "name", "desc"};

        JSONObject infoJson = rowToJson(dBase, "waypoints", infoColumns,
                itemId, new String[]{BaseColumns._ID});

        JSONObject dataJson = rowToJson(dBase, "waypoints", LayerManager2.Companion.getColumns(),
                itemId, infoColumns);

        root.put("info", infoJson);
        root.put("data", dataJson);

        return root;
    }
}
