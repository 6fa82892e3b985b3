/*
 * Stores elevation profiles for items in a SQLite database with two tables: one row per profile
 * holding length, altitude range, gain and loss, and sample rows of altitude and distance linked
 * to it by ep_id. fetchProfile first looks up a stored profile by item type, item id and segment.
 * If none exists, ElevationFetchTask reads the track points, asks the web service for altitudes,
 * writes the profile and its samples in one transaction and reports the new id through
 * ElevationCallback. loadProfile rebuilds an ElevationProfile from both tables, and the delete
 * methods remove sample rows before the profile row. Instances are obtained through Companion,
 * which builds them with ElevationProfileDbFactory.
 */
package com.miberen.mapapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.io.Closeable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import com.miberen.mapapp.model.ElevationProfile;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.JsonUtils;

/**
 * A database to store elevation profiles.
 */
public final class ElevationProfileDb {

    /**
     * Columns read by loadProfile; the names, including mintAlt and maxtAlt, must match the schema
     * created in ElevationDbHelper.
     */
    private static final String[] columns = new String[]{
            "_id", "itemID", "itemType", "segment",
            "length", "mintAlt", "maxtAlt", "gain",
            "loss"
    };

    /**
     * Application context, read by ElevationFetchTask through getContext to reach the track
     * manager and the web service.
     */
    private final Context context;
    /**
     * Writable connection opened once in the constructor and shared by every query and delete
     * here, as well as by the fetch task's inserts.
     */
    private final SQLiteDatabase db;

    /**
     * Elevation query callback interface. Queries that need a remote request
     * run in a background thread and deliver their result on the main thread.
     */
    public interface ElevationCallback {

        /**
         * Called when the result from the elevation query is ready.
         */
        public void onResult(ElevationResult elevationResult);
    }

    /**
     * Result wrapper.
     */
    public static final class ElevationResult {

        /**
         * 0 for a successful result and 1 for an error; only the two constructors set it.
         */
        private final int status;

        /**
         * Row id in elevation_profiles on success, -1 on error.
         */
        private final long profileId;

        /**
         * Server-reported duration from the took field for a fetched profile, 0 for a profile that
         * was already stored, -1 on error.
         */
        private final long elapsedMillis;

        /**
         * Null on success.
         */
        private final String errorMessage;

        public final int getStatus() {
            return status;
        }

        public final long getProfileIdValue() {
            return profileId;
        }

        public final String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Constructor for a successful result.
         */
        public ElevationResult(long profileId, long elapsedMillis) {
            this.status = 0;
            this.profileId = profileId;
            this.elapsedMillis = elapsedMillis;
            this.errorMessage = null;
        }

        /**
         * Constructor in case of an error.
         */
        public ElevationResult(String errorMessage) {
            // A null message is rejected with an exception before any field is set.
            Intrinsics.checkParameterIsNotNull(errorMessage, "errMsg");
            this.status = 1;
            this.profileId = -1L;
            this.elapsedMillis = -1L;
            this.errorMessage = errorMessage;
        }

        public static final class ElevationResultCompanion {

            private ElevationResultCompanion() {
                super();
            }

            public ElevationResultCompanion(DefaultConstructorMarker marker) {
                this();
            }

        }

        public static final ElevationResult.ElevationResultCompanion Companion = new ElevationResult.ElevationResultCompanion((DefaultConstructorMarker) null);

    }
    
    /**
     * Creates and migrates the two tables; the getWritableDatabase call in the ElevationProfileDb
     * constructor is what makes the platform run onCreate or onUpgrade.
     */
    public static final class ElevationDbHelper extends SQLiteOpenHelper {

        public ElevationDbHelper(Context ctx) {
            // Database file elevations.db at schema version 9; opening a file with a lower version
            // runs onUpgrade with newVersion 9. The null check follows super because the
            // superclass call must come first.
            super(ctx, "elevations.db", null, 9);
            Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // A null database is turned into a NullPointerException before any SQL runs.
            if (database == null) {
                Intrinsics.throwNpe();
            }

            // Each profile is keyed by an autoincrement _id; segment falls back to 0 when an
            // insert omits it, and IF NOT EXISTS keeps the statement harmless on an existing
            // table.
            database.execSQL("CREATE TABLE IF NOT EXISTS elevation_profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,itemID INTEGER NOT NULL,itemType INTEGER NOT NULL,segment INTEGER DEFAULT 0,length DOUBLE NOT NULL,mintAlt DOUBLE NOT NULL,maxtAlt DOUBLE NOT NULL,gain DOUBLE NOT NULL,loss DOUBLE NOT NULL);");
            // One altitude and distance pair per row, tied to its profile only through ep_id; the
            // table has no key of its own.
            database.execSQL("CREATE TABLE IF NOT EXISTS elevation_alts_and_dists  (ep_id  INTEGER NOT NULL,alts  DOUBLE NOT NULL,dists  DOUBLE NOT NULL,FOREIGN KEY(ep_id) REFERENCES elevation_profiles(_id));");
        }

        public static final class ElevationDbHelperCompanion {

            private ElevationDbHelperCompanion() {
                super();
            }

            public ElevationDbHelperCompanion(DefaultConstructorMarker marker) {
                this();
            }

        }

        public static final ElevationDbHelper.ElevationDbHelperCompanion Companion = new ElevationDbHelper.ElevationDbHelperCompanion((DefaultConstructorMarker) null);

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Intrinsics.checkParameterIsNotNull(db, "db");
            // With the helper's version 9, every upgrade takes this branch. The profile table is
            // dropped and recreated together with the sample table, so stored profiles are lost
            // and fetchProfile requests them again.
            if (newVersion >= 6) {
                // Sample rows are dropped before the profile table they refer to.
                db.execSQL("DROP TABLE IF EXISTS 'elevation_alts_and_dists'");
                db.execSQL("DROP TABLE IF EXISTS 'elevation_profiles'");
                db.execSQL("CREATE TABLE IF NOT EXISTS elevation_profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,itemID INTEGER NOT NULL,itemType INTEGER NOT NULL,segment INTEGER DEFAULT 0,length DOUBLE NOT NULL,mintAlt DOUBLE NOT NULL,maxtAlt DOUBLE NOT NULL,gain DOUBLE NOT NULL,loss DOUBLE NOT NULL);");
                db.execSQL("CREATE TABLE IF NOT EXISTS elevation_alts_and_dists  (ep_id  INTEGER NOT NULL,alts  DOUBLE NOT NULL,dists  DOUBLE NOT NULL,FOREIGN KEY(ep_id) REFERENCES elevation_profiles(_id));");
            }

        }

    }

    /**
     * Tries to find a stored profile for the given item.
     *
     * @return The profile id or '-1' in case the profile is not found.
     */
    private long findProfileId(int itemType, long itemId, int segment) {
        // Matches on all three keys, bound as strings through the selection arguments; of the
        // selected columns only _id is read.
        Cursor cursor = this.db.query("elevation_profiles", new String[]{"_id", "itemType", "itemID", "segment"}, "itemType=? AND itemID=? AND segment=?", new String[]{String.valueOf(itemType), String.valueOf(itemId), String.valueOf(segment)}, (String) null, (String) null, (String) null);
        if (cursor != null) {
            Closeable closeable = (Closeable) cursor;
            Throwable error = (Throwable) null;

            try {
                Cursor c = (Cursor) closeable;
                // If several rows match, the first one the cursor yields is used; no row means
                // falling through to -1.
                if (c.moveToFirst()) {
                    return c.getLong(c.getColumnIndex("_id"));
                }

                Unit unit = Unit.INSTANCE;
            } catch (Throwable t) {
                error = t;
                throw t;
            } finally {
                // Closes the cursor on every path, including the early return above, and keeps the
                // original error if closing also fails.
                CloseableKt.closeFinally(closeable, error);
            }
        }

        // Reached when the query gave no cursor or no row matched.
        return -1L;
    }

    /**
     * Exposed so ElevationFetchTask can run its transaction on the same connection.
     */
    public final SQLiteDatabase getDb() {
        return this.db;
    }

    /**
     * Delivers the id of a stored profile or fetches the profile in the background.
     */
    public final void fetchProfile(Context ctx, long itemId, int segment, ElevationProfileDb.ElevationCallback callback) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        // The lookup uses item type 1, the same type the fetch task stores, so a profile fetched
        // once is found here on later calls.
        long profileId = getProfileId(itemId, segment);
        if (profileId != -1L) {
            // A stored profile is reported synchronously on the calling thread with an elapsed
            // time of 0, and no request is made.
            callback.onResult(new ElevationProfileDb.ElevationResult(profileId, 0L));
        } else {
            byte itemType = 1;
            // Otherwise fetch runs on a background thread and the callback fires from
            // onPostExecute on the main thread, so the result arrives after fetchProfile has
            // returned.
            ElevationFetchTask task = this.new ElevationFetchTask(ctx, itemId, segment, itemType, callback);
            task.execute(new Void[0]);
        }

    }

    /**
     * Deletes a profile.
     */
    public final boolean deleteProfile(long profileId) {
        // Stays false when no profile row had that id, even if sample rows were removed.
        boolean ok = false;

        try {
            this.db.beginTransaction();
            String idStr = String.valueOf(profileId);
            // Samples go first so no sample row is left pointing at a deleted profile; both
            // deletes share one transaction.
            this.db.delete("elevation_alts_and_dists", "ep_id=?", new String[]{idStr});
            ok = this.db.delete("elevation_profiles", "_id=?", new String[]{idStr}) > 0;
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            // On failure setTransactionSuccessful is never reached, so endTransaction in finally
            // rolls both deletes back and false is returned.
            AppLog.logException(e);
            return false;
        } finally {
            this.db.endTransaction();
        }

        return ok;
    }

    /**
     * Delete a profile for a specified item.
     */
    public final boolean deleteProfileForItem(long itemId, int segment) {
        // Returns false without writing anything when no stored profile matches item type 1, the
        // given id and segment.
        long profileId = findProfileId(1, itemId, segment);
        return profileId != -1L ? deleteProfile(profileId) : false;
    }

    /**
     * Get the profile id for the given item.
     */
    public final long getProfileId(long itemId, int segment) {
        return findProfileId(1, itemId, segment);
    }

    /**
     * Load a profile by its id.
     */
    public final ElevationProfile loadProfile(long profileId) {
        // These defaults only survive when no row is found, in which case id stays -1 and null is
        // returned.
        double length = 0.0D;
        double maxAlt = 0.0D;
        double minAlt = 0.0D;
        double loss = 0.0D;
        double gain = 0.0D;
        long id = -1L;
        Cursor cursor = this.db.query("elevation_profiles", columns, "_id=?", new String[]{String.valueOf(profileId)}, (String) null, (String) null, (String) null, (String) null);
        if (cursor != null) {
            Closeable closeable = (Closeable) cursor;
            Throwable error = (Throwable) null;

            try {
                Cursor c = (Cursor) closeable;
                // Only the first row is read; _id is the primary key, so at most one row matches.
                if (c.moveToFirst()) {
                    id = c.getLong(c.getColumnIndex("_id"));
                    length = c.getDouble(c.getColumnIndex("length"));
                    minAlt = c.getDouble(c.getColumnIndex("mintAlt"));
                    maxAlt = c.getDouble(c.getColumnIndex("maxtAlt"));
                    gain = c.getDouble(c.getColumnIndex("gain"));
                    loss = c.getDouble(c.getColumnIndex("loss"));
                }

                Unit unit = Unit.INSTANCE;
            } catch (Throwable t) {
                error = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(closeable, error);
            }
        }

        // Sample rows are queried only once the profile row was found.
        if (id != -1L) {
            ArrayList<Double> alts = new ArrayList<>();
            ArrayList<Double> dists = new ArrayList<>();
            Cursor altsCursor = this.db.query("elevation_alts_and_dists", new String[]{"ep_id", "alts", "dists"}, "ep_id=?", new String[]{String.valueOf(id)}, (String) null, (String) null, (String) null);
            if (altsCursor != null) {
                Closeable closeable = (Closeable) altsCursor;
                Throwable error = (Throwable) null;

                try {
                    Cursor d = (Cursor) closeable;

                    // moveToNext from the initial position visits every row, and each row fills
                    // both lists, so they stay index-aligned: stored pairs (100.0, 0.0) and
                    // (120.0, 50.0) give alts [100.0, 120.0] and dists [0.0, 50.0]. A profile with
                    // no sample rows yields two empty lists.
                    while (d.moveToNext()) {
                        alts.add(d.getDouble(d.getColumnIndex("alts")));
                        dists.add(d.getDouble(d.getColumnIndex("dists")));
                    }

                    Unit unit = Unit.INSTANCE;
                } catch (Throwable t) {
                    error = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(closeable, error);
                }
            }

            ElevationProfile profile = new ElevationProfile();
            // The summary values come from the profile row rather than being recomputed from the
            // samples.
            profile.setData(alts, dists, length, minAlt, maxAlt, gain, loss);
            profile.setSourceType(2);
            return profile;
        } else {
            // A missing profile is logged and returned as null, which loadProfileForItem and the
            // dialog pass on or skip.
            AppLog.logDebug("Error fetching elevation profile !!!");
            return null;
        }
    }

    /**
     * Clear all profile data.
     */
    public final void clearAll() {
        // Both tables are emptied in one transaction; with no catch, an exception rolls both
        // deletes back and reaches the caller.
        try {
            this.db.beginTransaction();
            this.db.delete("elevation_alts_and_dists", (String) null, (String[]) null);
            this.db.delete("elevation_profiles", (String) null, (String[]) null);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }

    }

    /**
     * Get the profile for the given track.
     */
    public final ElevationProfile getProfileForItem(long trackId, int segment) {
        // trackId is used as the item id with item type 1, matching what fetchProfile stores.
        return this.loadProfileForItem(1, trackId, segment);
    }

    /**
     * Loads the elevation profile for the item.
     */
    private ElevationProfile loadProfileForItem(int itemType, long itemId, int segmentId) {
        long profileId = this.findProfileId(itemType, itemId, segmentId);
        // Two queries, the id lookup and then loadProfile; null when nothing is stored for the
        // item.
        return profileId != -1L ? this.loadProfile(profileId) : null;
    }

    /**
     * Async. task to fetch the profile.
     */
    public final class ElevationFetchTask extends AsyncTask<Void, Void, ElevationResult> {

        /**
         * Item key written into the new profile row, also used to read the track points.
         */
        private final long itemId;

        private final int segment;

        /**
         * 1 when the task is created by fetchProfile.
         */
        private final int itemType;

        /**
         * Receives the result on the main thread through deliver.
         */
        private final ElevationCallback callback;

        /**
         * Runs on the background thread. It reads the track points and requests the altitudes.
         * It then opens a transaction and inserts the profile row and one sample row per index.
         * Only a complete run is committed; an early return or an exception rolls everything back.
         */
        protected ElevationResult fetch(Void... params) {
            Intrinsics.checkParameterIsNotNull(params, "params");

            try {
                // Track points come from TrackManager through the enclosing database's application
                // context; a null or empty list ends the task with an error result before any
                // request is sent.
                ArrayList trackPoints = TrackManager.Companion.getInstance(ElevationProfileDb.getContext(ElevationProfileDb.this)).getTrackPoints(this.itemId);
                if (trackPoints == null || trackPoints.isEmpty()) {
                    return new ElevationResult("No data for given item!");
                }

                // The response must be a JSON object whose result object holds alts, dists,
                // length, minAlt, maxAlt, gain and loss; a missing key throws JSONException, which
                // the catch turns into an error result.
                String response = MapWebService.requestAltitudes(ElevationProfileDb.getContext(ElevationProfileDb.this), trackPoints);
                JSONObject result = new JSONObject(response).getJSONObject("result");
                if (result != null) {
                    JSONArray alts = result.getJSONArray("alts");
                    JSONArray dists = result.getJSONArray("dists");
                    // took is optional and falls back to -1.
                    long took = JsonUtils.getLongOrDefault(result, "took", -1L);
                    ContentValues itemValues = new ContentValues();
                    itemValues.put("length", result.getDouble("length"));
                    // The server keys minAlt and maxAlt are stored in the columns mintAlt and
                    // maxtAlt.
                    itemValues.put("mintAlt", result.getDouble("minAlt"));
                    itemValues.put("maxtAlt", result.getDouble("maxAlt"));
                    itemValues.put("gain", result.getDouble("gain"));
                    itemValues.put("loss", result.getDouble("loss"));
                    itemValues.put("itemType", this.itemType);
                    itemValues.put("itemID", this.itemId);
                    itemValues.put("segment", this.segment);
                    (ElevationProfileDb.this.getDb()).beginTransaction();
                    // The transaction begins only after the response has been parsed, so failures
                    // while reading it leave nothing open.
                    long profileId = ElevationProfileDb.this.getDb().insert("elevation_profiles", "_id", itemValues);
                    ContentValues altsAndDistValues = new ContentValues();
                    // One ContentValues is reused: ep_id stays fixed while alts and dists are
                    // overwritten on each pass, so each insert writes the current pair.
                    altsAndDistValues.put("ep_id", profileId);

                    int i = 0;
                    // The loop runs over the length of alts; if dists is shorter, getDouble throws
                    // JSONException, the catch returns an error and the whole profile is rolled
                    // back.
                    for (int count = alts.length(); i < count; ++i) {
                        altsAndDistValues.put("alts", alts.getDouble(i));
                        altsAndDistValues.put("dists", dists.getDouble(i));
                        ElevationProfileDb.this.getDb().insert("elevation_alts_and_dists", "ep_id", altsAndDistValues);
                    }

                    (ElevationProfileDb.this.getDb()).setTransactionSuccessful();

                    return new ElevationResult(profileId, took);
                }

                return new ElevationResult("Sth. went wrong !!!");
            } catch (Exception e) {
                // getLocalizedMessage may be null, so toString supplies the text and the error
                // constructor still gets a non-null message.
                String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                Intrinsics.checkExpressionValueIsNotNull(message, "e.localizedMessage");
                return new ElevationResult(message);
            } finally {
                // inTransaction guards endTransaction because the early returns and failures
                // before beginTransaction never opened one.
                if ((ElevationProfileDb.this.getDb()).inTransaction()) {
                    (ElevationProfileDb.this.getDb()).endTransaction();
                }
            }

        }

        protected void deliver(ElevationResult result) {
            // A null result is dropped without calling the callback.
            if (result != null) {
                this.callback.onResult(result);
            }

        }

        @Override
        public ElevationResult doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread.
            return fetch(params);
        }

        @Override
        public void onPostExecute(ElevationResult result) {
            // Runs on the main thread, so the callback may touch views.
            deliver(result);
        }

        public ElevationFetchTask(Context ctx, long itemId, int segment, int itemType, ElevationCallback callback) {
            super();
            // ctx is only null-checked; the task uses the enclosing database's application context
            // instead.
            Intrinsics.checkParameterIsNotNull(ctx, "ctx");
            Intrinsics.checkParameterIsNotNull(callback, "callback");
            this.itemId = itemId;
            this.segment = segment;
            this.itemType = itemType;
            this.callback = callback;
        }
    }

    private ElevationProfileDb(Context context) {
        super();
        // The application context is kept rather than the passed one, so the instance does not
        // hold on to an activity.
        Context appContext = context.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(appContext, "context.applicationContext");
        this.context = appContext;
        // Opening the database here runs the helper's onCreate or onUpgrade on the calling thread
        // before the instance is usable.
        SQLiteDatabase database = (new ElevationProfileDb.ElevationDbHelper(this.context)).getWritableDatabase();
        Intrinsics.checkExpressionValueIsNotNull(database, "ElevationDBOpenHelper(this.ctx).writableDatabase");
        this.db = database;
    }

    /**
     * Constructor used by ElevationProfileDbFactory; the marker is ignored.
     */
    public ElevationProfileDb(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * Static accessor that lets ElevationFetchTask reach the private context.
     */
    public static final Context getContext(ElevationProfileDb profileDb) {
        return profileDb.context;
    }

    /**
     * Hands ElevationProfileDbFactory to SingletonHolder, whose getInstance(context), as called by
     * the dialog, obtains the database through that factory.
     */
    public static final class ElevationProfileDbCompanion extends SingletonHolder<ElevationProfileDb, Context> {

        private ElevationProfileDbCompanion() {
            super((Function1) ElevationProfileDbFactory.INSTANCE);
        }

        public ElevationProfileDbCompanion(DefaultConstructorMarker marker) {
            this();
        }

    }

    public static final ElevationProfileDb.ElevationProfileDbCompanion Companion = new ElevationProfileDb.ElevationProfileDbCompanion((DefaultConstructorMarker) null);

}
