/*
 * Keeps one shared SQLite database of sync change records and a session token read from private
 * preferences. Callers get the instance through getInstance and then append rows with
 * recordChange.
 */
package com.miberen.mapapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miberen.mapapp.util.AppLog;

/**
 * Database for holding sync related info like local and global id mappings.
 */
class SyncDatabase {
    /**
     * Created on the first getInstance call, and later calls ignore the context they pass.
     */
    private static SyncDatabase instance;

    /**
     * Cached once a non-null value is read, and while the stored value is null, each call reads
     * preferences again.
     */
    private String sessionToken;

    private final Context appContext;

    final SQLiteDatabase database;

    private static class SyncDbHelper extends SQLiteOpenHelper {

        private final static String DB_NAME = "sync.db";
        private static final int DB_V = 1;

        /**
         * Holds one row per recorded change, where SQLite assigns _id and every other column is
         * required.
         */
        private final String createSql = "CREATE TABLE IF NOT EXISTS sync (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "global_sync_id INTEGER NOT NULL," +
                "local_item_id INTEGER NOT NULL," +
                "item_type INTEGER NOT NULL," +
                "change_type INTEGER NOT NULL," +
                "sync_dir INTEGER NOT NULL," +
                "change_time INTEGER NOT NULL);";

        private SyncDbHelper(Context ctx) {
            super(ctx, DB_NAME, null, DB_V);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(createSql);
            } catch (SQLException e) {
                // The error is only logged, so opening the database carries on.
                AppLog.logException(e);
            }
        }

        /**
         * DB_V is 1, so there is no older schema to migrate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private SyncDatabase(Context ctx) {
        // The application context outlives any activity, so the singleton holds only that.
        appContext = ctx.getApplicationContext();
        // The first open runs onCreate, which creates the table.
        database = new SyncDbHelper(appContext).getWritableDatabase();
    }

    static final SyncDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new SyncDatabase(ctx);
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return appContext.getSharedPreferences("sync", Context.MODE_PRIVATE);
    }

    String getSessionToken() {
        if (sessionToken == null) {
            SharedPreferences prefs = getPrefs();
            sessionToken = prefs.getString("sesstok", null);
        }

        return sessionToken;
    }

    /**
     * Each call inserts a new row and never updates an existing one, so repeated changes to one
     * item are all kept.
     */
    void recordChange(int itemType, long globalSyncId, long localItemId, int changeType, long changeTime, int syncDir) {
        ContentValues cv = new ContentValues();
        cv.put("item_type", itemType);
        cv.put("global_sync_id", globalSyncId);
        cv.put("local_item_id", localItemId);
        cv.put("change_type", changeType);
        cv.put("change_time", changeTime);
        cv.put("sync_dir", syncDir);

        database.insert("sync", null, cv);
    }
}
