/*
 * Stores a record of each bulk tile download in one SQLite table and reads the rows back as
 * BulkDownloadInfo objects. The nested open helper owns the schema and rebuilds it when the stored
 * version is old. The outer object keeps one writable database opened from the application
 * context. The insert and stats-update methods work out the completion flag from the file counts,
 * and the query methods rebuild records from cursor rows. Every row query, insert, update and
 * delete made here runs inside a method synchronized on the instance. Deletions and generic
 * updates tell an optional change listener which ids were affected.
 */
package com.miberen.mapapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.CollectionUtils;

import java.io.File;
import java.util.ArrayList;

public final class BulkDownloadDatabase {

    /**
     * Creates and upgrades the bulkdownloads.db file; the version number passed to
     * SQLiteOpenHelper decides whether onCreate or onUpgrade runs when the database is first
     * opened.
     */
    public static final class BulkDownloadDBOpenHelper extends SQLiteOpenHelper {

        /**
         * The NOT NULL columns type, tcCachePath, fileExt and complete must be present on every
         * insert, and both insert methods supply them. Neither insert sets fileSfx, so it reads
         * back as null. The bbox column holds text written by BBox.serialize and parsed again by
         * BBox.fromString.
         */
        private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS bulkdownloads (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, type TEXT NOT NULL, pgr_desc TEXT, itemID INTEGER, tcId INTEGER, tcName TEXT, " + "tcClassName TEXT, tcCachePath TEXT NOT NULL, fileExt TEXT NOT NULL, fileSfx TEXT, " + "bbox TEXT, fromZoom INTEGER, toZoom INTEGER, baseScale DOUBLE, tileSize INTEGER, complete INTEGER NOT NULL, files_overall INTEGER, " + "files_dl INTEGER, files_existing INTEGER, files_failed INTEGER, sizeBytes INTEGER, timestamp INTEGER);";

        public static final DbCompanion companion = new DbCompanion();

        public BulkDownloadDBOpenHelper(Context context) {
            // Version 10 is the schema this helper creates; raising it makes onUpgrade run on
            // existing installs, with their stored number as oldVer.
            super(context, "bulkdownloads.db", null, 10);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            // versions before 10 are dropped and recreated
            if (oldVer < 10) {
                // The drop and the recreate share one transaction, so if either statement throws,
                // endTransaction in the finally rolls both back and the old table survives. A
                // successful upgrade loses every stored download, and upgrades starting at version
                // 10 or later change nothing.
                try {
                    db.beginTransaction();
                    db.execSQL("DROP TABLE IF EXISTS bulkdownloads");
                    db.execSQL(SQL_CREATE_TABLE);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }

        /**
         * Has no members and only a private constructor, so the static companion field is its sole
         * instance.
         */
        public static final class DbCompanion {
            private DbCompanion() {
            }
        }
    }

    /**
     * Carries only the columns queryDownloads reads back; progress text, file counts, the
     * completion flag, size and timestamp stay in the table and are not loaded into it.
     */
    public static final class BulkDownloadInfo {

        private long id;
        private String name;
        private String type;
        private long tcId;
        private long itemId;
        private String tcClassName;
        private int tileSize;
        private String tcCachePath;
        private String fileExt;
        private String fileSfx;
        private BBox bbox;
        private int fromZoom;
        private int toZoom;
        /**
         * Stored in a DOUBLE column but held as a float, so the value read back through
         * cursor.getFloat is narrowed.
         */
        private float baseScale;

        public BulkDownloadInfo() {
        }

        public final long getId() {
            return id;
        }

        public final void setId(long id) {
            this.id = id;
        }

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final String getType() {
            return type;
        }

        public final void setType(String type) {
            this.type = type;
        }

        public final long getTcId() {
            return tcId;
        }

        public final void setTcId(long tcId) {
            this.tcId = tcId;
        }

        public final long getItemId() {
            return itemId;
        }

        public final void setItemId(long itemId) {
            this.itemId = itemId;
        }

        public final String getTcClassName() {
            return tcClassName;
        }

        public final void setTcClassName(String tcClassName) {
            this.tcClassName = tcClassName;
        }

        public final int getTileSize() {
            return tileSize;
        }

        public final void setTileSize(int tileSize) {
            this.tileSize = tileSize;
        }

        public final String getTcCachePath() {
            return tcCachePath;
        }

        public final void setTcCachePath(String tcCachePath) {
            this.tcCachePath = tcCachePath;
        }

        public final String getFileExt() {
            return fileExt;
        }

        public final void setFileExt(String fileExt) {
            this.fileExt = fileExt;
        }

        public final String getFileSfx() {
            return fileSfx;
        }

        public final void setFileSfx(String fileSfx) {
            this.fileSfx = fileSfx;
        }

        public final BBox getBbox() {
            return bbox;
        }

        public final void setBbox(BBox bbox) {
            this.bbox = bbox;
        }

        public final int getFromZoom() {
            return fromZoom;
        }

        public final void setFromZoom(int fromZoom) {
            this.fromZoom = fromZoom;
        }

        public final int getToZoom() {
            return toZoom;
        }

        public final void setToZoom(int toZoom) {
            this.toZoom = toZoom;
        }

        public final float getBaseScale() {
            return baseScale;
        }

        public final void setBaseScale(float baseScale) {
            this.baseScale = baseScale;
        }
    }

    /**
     * Builds instances through SingletonHolder with the private constructor, so callers reach the
     * database only through getInstance or getDatabase with a Context.
     */
    public static final class Companion extends SingletonHolder<BulkDownloadDatabase, Context> {
        private Companion() {
            super(BulkDownloadDatabase::new);
        }

        public BulkDownloadDatabase getDatabase(Context ctx) {
            return getInstance(ctx);
        }
    }

    /**
     * Companion and companion are two names for the same holder object.
     */
    public static final Companion Companion = new Companion();
    public static final Companion companion = Companion;

    public static BulkDownloadDatabase getInstance(Context ctx) {
        return Companion.getInstance(ctx);
    }

    private ItemActionListener changeListener;
    private final SQLiteDatabase database;

    /**
     * The helper is given the application context rather than the caller's. getWritableDatabase
     * creates or upgrades the file here, so constructing the object does disk work.
     */
    private BulkDownloadDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        this.database = (new BulkDownloadDBOpenHelper(appContext)).getWritableDatabase();
    }

    /**
     * Returns the ids of other downloads sharing the same tile cache path whose
     * bounding box intersects the one of the given download, or null if there are none.
     */
    public final long[] getOverlappingIds(long id) {
        // A missing id raises IllegalArgumentException, and so does a failed query, because
        // getDownloadById then returns null.
        BulkDownloadInfo download = this.getDownloadById(id);
        if (download == null) {
            throw new IllegalArgumentException("The given bulk download does not exist!");
        }

        ArrayList<Long> overlappingIds = new ArrayList<>();
        String cachePath = download.getTcCachePath();
        // A null cache path stops here with a NullPointerException before it would be bound as a
        // selection argument.
        if (cachePath == null) {
            throw new NullPointerException();
        }

        // Only downloads written into the same cache directory are compared, and _id!=? keeps the
        // download from matching itself. Example: if rows 3 and 7 share a path and their boxes
        // intersect, the call for id 3 returns {7}.
        ArrayList<BulkDownloadInfo> others = this.queryDownloads("tcCachePath=? AND _id!=?", new String[]{cachePath, String.valueOf(id)});
        // A null list means the query failed and is handled the same as no other rows; with no
        // overlaps the method returns null rather than an empty array.
        if (others != null && others.size() > 0) {
            for (BulkDownloadInfo other : others) {
                BBox otherBBox = other.getBbox();
                if (otherBBox.intersects(download.getBbox())) {
                    overlappingIds.add(other.getId());
                }
            }
        }

        if (overlappingIds.size() > 0) {
            return CollectionUtils.toLongArray(overlappingIds);
        }
        return null;
    }

    /**
     * Returns an empty list when nothing matches, and returns null after logging when any
     * exception is thrown; callers check for both. Each column index is looked up by name, so the
     * order of the columns array does not matter.
     */
    private synchronized ArrayList<BulkDownloadInfo> queryDownloads(String selection, String[] selectionArgs) {
        try {
            ArrayList<BulkDownloadInfo> downloads = new ArrayList<>();
            String[] columns = new String[]{"_id", "name", "tcId", "tcClassName", "itemID", "type", "tcCachePath", "fileExt", "fileSfx", "bbox", "fromZoom", "toZoom", "baseScale", "tileSize"};
            try (Cursor cursor = database.query("bulkdownloads", columns, selection, selectionArgs, null, null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        BulkDownloadInfo info = new BulkDownloadInfo();
                        info.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                        info.setName(cursor.getString(cursor.getColumnIndex("name")));
                        info.setTcId(cursor.getLong(cursor.getColumnIndex("tcId")));
                        info.setTcClassName(cursor.getString(cursor.getColumnIndex("tcClassName")));
                        info.setItemId(cursor.getLong(cursor.getColumnIndex("itemID")));
                        info.setType(cursor.getString(cursor.getColumnIndex("type")));
                        info.setTcCachePath(cursor.getString(cursor.getColumnIndex("tcCachePath")));
                        info.setFileExt(cursor.getString(cursor.getColumnIndex("fileExt")));
                        info.setFileSfx(cursor.getString(cursor.getColumnIndex("fileSfx")));
                        info.setBbox(BBox.fromString(cursor.getString(cursor.getColumnIndex("bbox"))));
                        info.setFromZoom(cursor.getInt(cursor.getColumnIndex("fromZoom")));
                        info.setToZoom(cursor.getInt(cursor.getColumnIndex("toZoom")));
                        info.setTileSize(cursor.getInt(cursor.getColumnIndex("tileSize")));
                        info.setBaseScale(cursor.getFloat(cursor.getColumnIndex("baseScale")));
                        downloads.add(info);
                    }
                }
            }
            return downloads;
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Resolves the TileProvider for a stored download, first by its saved tcId through
     * LayerManager.
     */
    public final TileProvider getTileCacheInfo(Context ctx, BulkDownloadInfo blkDlInfo) {
        LayerManager layerManager = LayerManager.Companion.getInstance(ctx);
        TileProvider tileProvider = layerManager.getTileCacheInfo(ctx, blkDlInfo.getTcId());
        if (tileProvider != null) {
            return tileProvider;
        }

        // fall back to a lookup by the tile cache class name
        String className = blkDlInfo.getTcClassName();
        if (className == null) {
            throw new NullPointerException();
        }

        // The class name is used only when it identifies exactly one layer. With two layers of the
        // same class, or none, the method returns null instead of guessing.
        ArrayList<LayerManager.LayerInfo> layers = layerManager.queryLayers("class=?", new String[]{className});
        if (layers != null && layers.size() == 1) {
            return layerManager.getTileCacheInfo(ctx, layers.get(0).getId());
        }
        return null;
    }

    /**
     * Writes a row of type bbox stamped with the current time and returns the new row id, or -1
     * when SQLiteDatabase.insert fails. The cache path is the absolute path of the provider's tile
     * directory, which is what getOverlappingIds later matches on. Example for the complete flag:
     * 120 overall with 100 downloaded and 20 existing gives 1, while 100 downloaded, 15 existing
     * and 5 failed gives 0. A null progress text is stored as an empty string.
     */
    public final synchronized long insertBboxDownload(Context ctx, String name, String progressDesc, TileProvider tcInfo, BBox bbox, int fromZoom, int toZoom, float baseScale, long filesOverall, long filesDownloaded, long filesExisting, long filesFailed, long sizeBytes) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", "bbox");
        values.put("pgr_desc", progressDesc != null ? progressDesc : "");
        values.put("tcId", tcInfo.sourceId);
        values.put("tileSize", tcInfo.getTileSize());
        values.put("tcName", tcInfo.getDisplayName(ctx));
        values.put("fileExt", tcInfo.getFileExtension());
        values.put("tcClassName", tcInfo.getClass().getName());
        File cacheDir = AppUtils.INSTANCE.getTileFileForInfo(ctx, tcInfo);
        values.put("tcCachePath", cacheDir.getAbsolutePath());
        values.put("fromZoom", fromZoom);
        values.put("toZoom", toZoom);
        values.put("baseScale", baseScale);
        values.put("bbox", bbox.serialize());
        values.put("files_dl", filesDownloaded);
        values.put("files_existing", filesExisting);
        values.put("files_failed", filesFailed);
        values.put("files_overall", filesOverall);
        // complete once every tile was either downloaded or already present
        values.put("complete", filesDownloaded + filesExisting == filesOverall ? 1 : 0);
        values.put("sizeBytes", sizeBytes);
        values.put("timestamp", System.currentTimeMillis());
        return this.database.insert("bulkdownloads", "tcClassName", values);
    }

    /**
     * Works like insertBboxDownload, but the caller chooses the type and item id. No progress text
     * is written, so pgr_desc stays null for these rows.
     */
    public final synchronized long insertTileDownload(Context ctx, String name, TileProvider tcInfo, BBox bbox, String type, long itemId, int fromZoom, int toZoom, float baseScale, long filesOverall, long filesDownloaded, long filesExisting, int filesFailed, long sizeBytes) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        values.put("tcId", tcInfo.sourceId);
        values.put("itemID", itemId);
        values.put("tileSize", tcInfo.getTileSize());
        values.put("tcName", tcInfo.getDisplayName(ctx));
        values.put("fileExt", tcInfo.getFileExtension());
        values.put("bbox", bbox.serialize());
        values.put("tcClassName", tcInfo.getClass().getName());
        File cacheDir = AppUtils.INSTANCE.getTileFileForInfo(ctx, tcInfo);
        values.put("tcCachePath", cacheDir.getAbsolutePath());
        values.put("fromZoom", fromZoom);
        values.put("toZoom", toZoom);
        values.put("baseScale", baseScale);
        values.put("files_dl", filesDownloaded);
        values.put("files_existing", filesExisting);
        values.put("files_failed", filesFailed);
        values.put("files_overall", filesOverall);
        // complete once every tile was either downloaded or already present
        values.put("complete", filesDownloaded + filesExisting == filesOverall ? 1 : 0);
        values.put("sizeBytes", sizeBytes);
        values.put("timestamp", System.currentTimeMillis());
        return this.database.insert("bulkdownloads", "tcClassName", values);
    }

    /**
     * Returns the _id of every matching row in cursor order. It returns an empty list when none
     * match, and null when the query throws or yields no cursor.
     */
    public final synchronized ArrayList<Long> queryIds(String selection, String[] whereArgs) {
        try {
            ArrayList<Long> ids = new ArrayList<>();
            String[] columns = new String[]{"_id", "name", "tcId", "itemID", "type", "tcCachePath", "fileExt", "fileSfx", "bbox", "fromZoom", "toZoom", "baseScale", "tileSize"};
            try (Cursor cursor = database.query("bulkdownloads", columns, selection, whereArgs, null, null, null)) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
                        } while (cursor.moveToNext());
                    }
                    return ids;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Writes made directly through this handle skip the instance lock and the change listener.
     */
    public final SQLiteDatabase getDatabase() {
        return this.database;
    }

    /**
     * Returns the first row for the id, or null when there is none or the query failed.
     */
    public final synchronized BulkDownloadInfo getDownloadById(long id) {
        ArrayList<BulkDownloadInfo> downloads = this.queryDownloads("_id=?", new String[]{String.valueOf(id)});
        return downloads != null && !downloads.isEmpty() ? downloads.get(0) : null;
    }

    /**
     * Holds one listener at a time; setting null turns notifications off.
     */
    public final void setChangeListener(ItemActionListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * The listener is told only when the database is open and a row was actually removed, so
     * deleting an unknown id is silent.
     */
    public final synchronized void deleteDownload(long id) {
        if (this.database.isOpen() && this.database.delete("bulkdownloads", "_id=?", new String[]{String.valueOf(id)}) > 0 && this.changeListener != null) {
            this.changeListener.onItemsRemoved(ItemActionListener.ItemType.BLK_DOWNLOAD, new long[]{id});
        }
    }

    /**
     * Refreshes the progress columns, zoom range and cache path of an existing row, and works out
     * complete again from the new counts. The change listener is not notified, and an unknown id
     * updates nothing.
     */
    public final synchronized void updateDownloadStats(Context ctx, long id, String progressDesc, TileProvider tcInfo, int fromZoom, int toZoom, long filesOverall, long filesDownloaded, long filesExisting, long filesFailed, long sizeBytes) {
        ContentValues values = new ContentValues();
        values.put("fromZoom", fromZoom);
        values.put("toZoom", toZoom);
        values.put("pgr_desc", progressDesc != null ? progressDesc : "");
        File cacheDir = AppUtils.INSTANCE.getTileFileForInfo(ctx, tcInfo);
        values.put("tcCachePath", cacheDir.getAbsolutePath());
        values.put("files_dl", filesDownloaded);
        values.put("files_existing", filesExisting);
        values.put("files_failed", filesFailed);
        values.put("files_overall", filesOverall);
        // complete once every tile was either downloaded or already present
        values.put("complete", filesDownloaded + filesExisting == filesOverall ? 1 : 0);
        values.put("sizeBytes", sizeBytes);
        values.put("timestamp", System.currentTimeMillis());
        this.database.update("bulkdownloads", values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * All deletes run in one transaction, so if any of them throws, every delete is rolled back
     * and the listener is not called. deletedIds lists every requested id in order, whether or not
     * a row existed for it, and the listener gets them in one call after the transaction ends. A
     * null or empty list does nothing.
     */
    public final synchronized void deleteDownloads(ArrayList<Long> ids) {
        if (ids != null && ids.size() != 0) {
            int count = ids.size();
            long[] deletedIds = new long[count];
            this.database.beginTransaction();

            try {
                for (int i = 0; i < count; ++i) {
                    this.database.delete("bulkdownloads", "_id=?", new String[]{String.valueOf(ids.get(i).longValue())});
                    deletedIds[i] = ids.get(i).longValue();
                }

                this.database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

            if (this.changeListener != null) {
                this.changeListener.onItemsRemoved(ItemActionListener.ItemType.BLK_DOWNLOAD, deletedIds);
            }
        }
    }

    /**
     * Applies caller-supplied column values to one row and returns how many rows changed; the
     * listener hears of it only when that count is above zero.
     */
    public final synchronized int updateDownload(long id, ContentValues values) {
        int updated = this.database.update("bulkdownloads", values, "_id=?", new String[]{String.valueOf(id)});
        if (updated > 0 && this.changeListener != null) {
            this.changeListener.onItemsChanged(ItemActionListener.ItemType.BLK_DOWNLOAD, new long[]{id});
        }

        return updated;
    }
}
