package com.miberen.mapapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miberen.mapapp.model.Locatable;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory that creates JSON objects for the synchronization back-end.
 */
public final class SyncJsonFactory {

    /**
     * Create a JSON with all info about one or more tracks.
     *
     * @param ctx the context.
     * @param dBase the track database to use.
     * @param databaseVersion the current database version.
     * @param itemIDs the tracks to export.
     * @return a JSON object with info about the tracks.
     * @throws JSONException
     */
    public final JSONObject toTrackJson(Context ctx, SQLiteDatabase dBase, int databaseVersion, long[] itemIDs)
            throws JSONException {
        return new TrackJsonExporter().exportItem(ctx, dBase, databaseVersion, itemIDs);
    }

    /**
     * Create a JSON with all info about one or more waypoints.
     *
     * @param ctx the context.
     * @param dBase the waypoint database to use.
     * @param databaseVersion the current database version.
     * @param itemIDs the waypoints to export.
     * @return a JSON object with info about the waypoints.
     * @throws JSONException
     */
    public final JSONObject toWaypointJson(Context ctx, SQLiteDatabase dBase, int databaseVersion, long[] itemIDs)
            throws JSONException {
        return new WayPointJsonExporter().exportJson(ctx, dBase, databaseVersion, itemIDs);
    }

    /**
     * Create a JSON with all info about one or more routes.
     *
     * @param ctx the context.
     * @param dBase the route database to use.
     * @param databaseVersion the current database version.
     * @param itemIDs the routes to export.
     * @return a JSON object with info about the routes.
     * @throws JSONException
     */
    public final JSONObject toRouteJson(Context ctx, SQLiteDatabase dBase, int databaseVersion, long[] itemIDs)
            throws JSONException {
        return new RouteJsonExporter().buildRouteJson(ctx, dBase, databaseVersion, itemIDs);
    }

    /**
     * Helper class for creating JSON objects to send to the sync back-end.
     */
    public static abstract class DbJsonHelper {

        /**
         * These two lists are parallel. Index i of appColumnNames maps to index i of
         * GSYNC_COL_NAMES, so entries must be added in pairs and in the same order.
         */
        private static final ArrayList<String> appColumnNames = new ArrayList<String>();
        private static final ArrayList<String> GSYNC_COL_NAMES = new ArrayList<String>();

        static {
            appColumnNames.add("timestamp");
            GSYNC_COL_NAMES.add("time");
            appColumnNames.add("parentId");
            GSYNC_COL_NAMES.add("parent_id");
            appColumnNames.add("itemType");
            GSYNC_COL_NAMES.add("item_type");
        }

        /**
         * Names without a mapping pass through unchanged. For example, "timestamp" becomes "time",
         * while "alt" stays "alt".
         */
        private String toSyncColumn(String c) {
            int index = appColumnNames.indexOf(c);
            return index != -1 ? GSYNC_COL_NAMES.get(index) : c;
        }

        /**
         * Return the column type for the given table/column combination.
         *
         * @param table the table name
         * @param columnName the column name
         * @return the column type
         */
        public ColumnTypes.ColumnType getColumnType(String table, String columnName) {
            // The type depends only on the database column name, before renaming; the table is not
            // consulted. Null or unlisted names, "timestamp" among them, fall back to String.
            if (columnName != null) {
                switch (columnName) {

                    case "time":
                        return ColumnTypes.ColumnType.Long;
                    case "icon":
                        return ColumnTypes.ColumnType.Long;
                    case "alt":
                        return ColumnTypes.ColumnType.Double;
                    case "global_id":
                        return ColumnTypes.ColumnType.Long;
                    case "parentId":
                        return ColumnTypes.ColumnType.Long;
                    case "itemType":
                        return ColumnTypes.ColumnType.Long;
                }
            }

            return ColumnTypes.ColumnType.String;
        }

        /**
         * Simple query method returning a JSONArray.
         *
         * @param dBase the database to use.
         * @param table the table to work on.
         * @param proj the columns to put to the JSON array.
         * @param where the selection, may be {@code null}.
         * @param whereArgs the selection arguments, may be {@code null}.
         * @return a JSONArray with objects for every row or "null" if the query has no results.
         */
        public final JSONArray queryToJsonArray(SQLiteDatabase dBase, String table, String[] proj, String where, String[] whereArgs) {
            // Every value is read with getString, so numbers come out as JSON strings. Keys are
            // taken from proj, so each entry must name a column of the result. Any exception is
            // logged and gives null, the same as an empty result.
            Cursor cursor = null;
            try {
                cursor = dBase.query(table, proj, where, whereArgs, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    JSONArray jsonArray = new JSONArray();
                    do {
                        JSONObject rJSON = new JSONObject();
                        for (final String s : proj) {
                            rJSON.put(s, cursor.getString(cursor.getColumnIndex(s)));
                        }
                        jsonArray.put(rJSON);
                    } while (cursor.moveToNext());
                    return jsonArray;
                }
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * Build part of the header of the JSON.
         *
         * @param ctx the context.
         * @param type the type of item to append
         * @param databaseVersion the current database version
         * @param itemId the local item id
         * @return a partly filled JSONObject to be used in other methods
         */
        public final JSONObject buildHeaderJson(Context ctx, String type, int databaseVersion, long itemId) throws JSONException {
            // These header keys are shared by every item type. Callers add the item data to the
            // returned object.
            JSONObject obj = new JSONObject();

            obj.put("type", type);
            obj.put("app_pkg", ctx.getPackageName());
            obj.put("version_code", AppUtils.INSTANCE.getAppVersionCode(ctx));
            obj.put("version_db", databaseVersion);
            obj.put("inst_local_id", itemId);

            return obj;
        }

        /**
         * Simple query on a table returning a JSONObject with the columns from the table as keys and the evaluated
         * values from the cursor as the values.
         *
         * @param dBase the database to read from.
         * @param table the table to read from.
         * @param proj the columns to use for the query.
         * @param rowId the id to use for the query.
         * @param excludeColumns the columns to exclude from the JSON result
         * @return a JSONObject with all the resolved columns with their values or "null" if the query has no results.
         * @throws JSONException
         */
        public final JSONObject rowToJson(SQLiteDatabase dBase, String table, String[] proj,
                                          long rowId, String... excludeColumns) throws JSONException {
            // Arrays.asList returns a fixed-size view; here it is only used for contains().
            List<String> excludeColCln = new ArrayList<>();
            if (excludeColumns != null) {
                excludeColCln = Arrays.asList(excludeColumns);
            }

            // Rows are selected by _id, so at most one row is expected. If several rows came back,
            // later rows would overwrite the same keys.
            Cursor cursor = dBase.query(table, proj, "_id=?", new String[]{Long.toString(rowId)}, null, null, null,
                    null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        JSONObject rowJson = new JSONObject();

                        do {
                            int numCols = cursor.getColumnCount();
                            for (int i = 0; i < numCols; i++) {
                                String colName = cursor.getColumnName(i);
                                ColumnTypes.ColumnType colType = getColumnType(table, colName);
                                // Exclusion is matched against the database column name, not the
                                // renamed sync key.
                                if (colName != null && !excludeColCln.contains(colName)) {
                                    String key = toSyncColumn(colName);
                                    switch (colType) {
                                        case Long:
                                            rowJson.put(key, cursor.getLong(i));
                                            break;
                                        case Double:
                                            rowJson.put(key, cursor.getDouble(i));
                                            break;
                                        default:
                                            String s = cursor.getString(i);
                                            // A null string is written as "" so that the key is
                                            // always present. JSONObject.put with a null value
                                            // removes the key instead.
                                            rowJson.put(key, s != null ? s : "");
                                    }
                                }
                            }
                        } while (cursor.moveToNext());

                        return rowJson;
                    }
                } finally {
                    cursor.close();
                }
            }

            return null;
        }

        /**
         * Build a JSONObject holding the coordinates of the given track points.
         *
         * @param trackPoints the points to add.
         * @param addTimes "true" to add timestamps to each point.
         * @param addAltitudes "true" to add altitudes to each point.
         * @return a JSONObject with the coordinates and optionally the times and altitudes.
         * @throws JSONException
         */
        public final JSONObject trackToJson(ArrayList<? extends Locatable> trackPoints, boolean addTimes,
                                            boolean addAltitudes) throws JSONException {
            JSONObject trkJSONObject = new JSONObject();
            JSONArray latlonArray = new JSONArray();
            // The arrays are attached empty and filled later. The object holds references to them,
            // so those later puts appear in the result.
            trkJSONObject.put("latlons", latlonArray);

            JSONArray timeArray = null;
            if (addTimes) {
                timeArray = new JSONArray();
                trkJSONObject.put("times", timeArray);
            }

            JSONArray altArray = null;
            if (addAltitudes) {
                altArray = new JSONArray();
                trkJSONObject.put("altitudes", altArray);
            }

            // "latlons", "times" and "altitudes" are parallel by index i. An empty point list
            // gives empty arrays.
            for (int i = 0, m = trackPoints.size(); i < m; i++) {
                Locatable p = trackPoints.get(i);
                JSONArray latlonJSON = new JSONArray();
                // Each coordinate pair is written latitude first: [lat, lon].
                latlonJSON.put(0, p.getLatitude());
                latlonJSON.put(1, p.getLongitude());
                latlonArray.put(latlonJSON);

                if (addTimes) {
                    timeArray.put(i, p.getTime());
                }

                if (addAltitudes) {
                    altArray.put(i, p.getAltitude());
                }
            }

            return trkJSONObject;
        }
    }

}
