package com.miberen.mapapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.miberen.mapapp.model.GeoFix;
import com.miberen.mapapp.model.NamedPlace;

/**
 * Exports a track as JSON.
 */
public final class TrackJsonExporter extends SyncJsonFactory.DbJsonHelper {

    /**
     * Create a JSON object for the track with the first of the given IDs.
     *
     * @param ctx      The context to use.
     * @param dBase    The Datbase to use.
     * @param jType    The type of that JSON.
     * @param itemIDs  The internal IDs for that item and its related items
     * @return The Object representing the item.
     * @throws JSONException Any problems will be reported via this Exception.
     */
    public JSONObject exportItem(Context ctx, SQLiteDatabase dBase, int jType, long[] itemIDs) throws JSONException {
        // Only the first ID is used. An empty array throws ArrayIndexOutOfBoundsException.
        long trackId = itemIDs[0];

        JSONObject result = buildHeaderJson(ctx, "track", jType, trackId);

        String[] columns = {
                BaseColumns._ID, "name", "desc", "activity",
                "icon", "distance", "points", "segments",
                "time", "duration", "avg_speed", "max_speed",
                "imported", "itemType", "parentId", "meta"
        };
        result.put("info", rowToJson(dBase, "tracks", columns, trackId, new String[]{BaseColumns._ID}));

        JSONObject dataObject = new JSONObject();
        result.put("data", dataObject);

        TrackManager trRepo = TrackManager.Companion.getInstance(ctx);
        NamedPlace track = trRepo.getTrack(trackId);
        result.put("data", dataObject);

        ArrayList<GeoFix> trackPoints = trRepo.getTrackPoints(trackId);
        JSONObject jsonPoints = trackToJson(trackPoints, track.isVisible(), track.isEditable());

        dataObject.put("geopoints", jsonPoints);

        // "accuracies" and "speeds" are added only when the track reports them, so readers must
        // allow for either key to be absent. TrackManager keeps these as flags of the track row:
        // visible = times, editable = altitudes, hidden = accuracies, tracked/expanded = speeds.
        boolean addAccuracies = track.isHidden();
        JSONArray jaAccuracies = null;
        if (addAccuracies) {
            jaAccuracies = new JSONArray();
            jsonPoints.put("accuracies", jaAccuracies);
        }

        boolean addSpeeds = track.isTracked() || track.isExpanded();
        JSONArray jaSpeeds = null;
        if (addSpeeds) {
            jaSpeeds = new JSONArray();
            jsonPoints.put("speeds", jaSpeeds);
        }

        // Both arrays get one entry per track point, so index i lines up with the same point in
        // "geopoints". accuracies are put at index i, speeds are appended, and both give the same
        // positions because i starts at 0 and increases by 1.
        for (int i = 0, cnt = trackPoints.size(); i < cnt; i++) {
            GeoFix tp = trackPoints.get(i);
            if (addAccuracies) {
                jaAccuracies.put(i, tp.accuracy);
            }
            if (addSpeeds) {
                jaSpeeds.put(tp.speed);
            }
        }

        // Segments are selected by the track ID, passed as a bound argument.
        JSONArray jaSegments = queryToJsonArray(dBase, "tracksegments", TrackManager.Companion.getTrackSegmentColumns(), "track_id =?", new String[]{String.valueOf(trackId)});
        dataObject.put("tracksegments", jaSegments);

        return result;
    }
}
