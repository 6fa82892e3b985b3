/*
 * Opens a read-only handle on the cities database file, first copying the file from the app assets
 * when it is absent. The helper's version is the app specifics' getMaxConcurrentDownloads value;
 * when the stored version is lower, onUpgrade only marks the asset copy as pending, and the
 * constructor then closes the helper, copies the file again and reopens it. One instance is shared
 * through Companion.getInstance until close releases it.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cities database access.
 */
public final class CitiesDatabase {

    private final SQLiteDatabase database;

    private static CitiesDatabase instance;

    private CitiesDatabase(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        final File dbFile = appCtx.getDatabasePath("cities.db");
        // A failed copy is only logged; the helper below still opens the same path.
        if (!dbFile.exists()) {
            try {
                copyDatabaseFromAssets(appCtx);
            } catch (IOException e) {
                AppLog.logException(e);
            }
        }

        MapAppSpecifics mapAppSpecifics = MapAppSpecificsHolder.getInstance(appCtx);

        CitiesOpenHelper helper = new CitiesOpenHelper(appCtx, mapAppSpecifics.getMaxConcurrentDownloads());
        SQLiteDatabase db = helper.getReadableDatabase();
        // The copy has to wait until getReadableDatabase returns because onUpgrade runs inside
        // that call; the helper is closed first so the file is replaced while no connection holds
        // it open.
        if (helper.assetCopyPending) {
            helper.close();
            helper.assetCopyPending = false;
            try {
                copyDatabaseFromAssets(appCtx);
            } catch (IOException e) {
                AppLog.logException(e);
            }
            db = helper.getReadableDatabase();
        }
        this.database = db;
    }

    private final class CitiesOpenHelper extends SQLiteOpenHelper {

        private final Context appContext;

        private boolean assetCopyPending;

        public CitiesOpenHelper(Context context, int version) {
            super(context, "cities.db", null, version);
            appContext = context.getApplicationContext();
        }

        /**
         * Creates no tables, so a database file the helper has to create itself stays empty.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        /**
         * Whenever the helper's version goes up, the asset copy overwrites the file on disk once
         * the helper has closed it.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < newVersion) {
                assetCopyPending = true;
            }
        }
    }

    private void copyDatabaseFromAssets(Context ctx) throws IOException {
        InputStream stream = ctx.getAssets().open("cities.db");
        File dbFile = ctx.getDatabasePath("cities.db");

        FileUtils.writeStreamToFile(stream, dbFile);
    }

    public static final class CitiesDatabaseManager {

        private CitiesDatabaseManager() {
        }

        /**
         * Get an instance.
         *
         * @param ctx needs a context.
         * @return the instance.
         */
        public CitiesDatabase getInstance(Context ctx) {
            // Built on the first call only; later calls ignore their context and return the same
            // instance.
            if(instance == null) {
                instance = new CitiesDatabase(ctx);
            }
            return instance;
        }

        /**
         * Close the database (if still open).
         */
        public void close() {
            // The instance is dropped only while its database is still open; otherwise it is kept
            // and the next getInstance returns it again.
            if(instance != null && instance.getDatabase() != null && instance.getDatabase().isOpen()) {
                instance.getDatabase().close();
                instance = null;
            }
        }

    }

    /**
     * Singleton: Get the database manager.
     */
    public static final CitiesDatabase.CitiesDatabaseManager Companion = new CitiesDatabase.CitiesDatabaseManager();

    /**
     * Get the database object.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

}
