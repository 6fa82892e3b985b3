/*
 * Keeps waypoints and folders in one SQLite table and wraps it with insert, query, update, delete,
 * import, export and share operations. The constructor opens one writable database handle, which
 * every method shares together with a lock-guarded listener list. Updates and deletes report the
 * affected ids to registered ItemActionListeners, and each insert signals BackupManager. Import
 * parses a file into a TrackRecorder, then saveWithName and saveAll insert the results, putting
 * several items under a new folder row whose id becomes their parentId. ExportTask and ShareTask
 * run in the background and call exportToFile on the holder's instance; ShareTask can also build a
 * plain-text list instead of a file.
 */
package com.miberen.mapapp

import android.app.backup.BackupManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.miberen.mapapp.dialog.ExportResultDialog
import com.miberen.mapapp.export.BaseExportTask
import com.miberen.mapapp.export.FileCacheTask
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.CollectionUtils
import com.miberen.mapapp.util.ComparatorList
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.FileUtils
import com.miberen.mapapp.util.GeoUtils
import com.miberen.mapapp.xml.ElementListener
import com.miberen.mapapp.xml.GpxImporter
import com.miberen.mapapp.xml.GpxWriter
import com.miberen.mapapp.xml.KmlHandlerFactory
import com.miberen.mapapp.xml.KmlWriter
import com.miberen.mapapp.xml.KmzParser
import com.miberen.mapapp.xml.SaxImporter
import com.miberen.mapapp.xml.TrackRecorder
import com.miberen.mapapp.xml.WayPointKmlExporter
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException

/**
 * Class to manage waypoints.
 */
class LayerManager2 private constructor(context: Context) : FlagContainer {

    /**
     * The application context is kept instead of the passed one, so this long-lived instance does
     * not hold an activity; it is used for folder names and JSON export.
     */
    private val ctx = context.applicationContext

    /**
     * Assigned once in init and shared by every method; saveAll and deleteWayPoints open
     * transactions on it around their own writes.
     */
    private val db: SQLiteDatabase

    /**
     * dataChanged is called from insertWayPoint only; updates and deletes do not signal it.
     */
    private val backupManager = BackupManager(context)
    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and the notify
     * helpers, which take a copy before calling out.
     */
    private val listeners = mutableListOf<ItemActionListener>()

    /**
     * Opens, creates and upgrades the waypoints database.
     */
    class WaypointDBOpenHelper(context: Context) : SQLiteOpenHelper(context, "waypoints.db", null, VERSION) {

        companion object {
            /**
             * onUpgrade has one step each for versions 4, 5 and 6, so raising this number needs a
             * new step and the matching column in onCreate.
             */
            private const val VERSION = 6

            /**
             * Exposes the private schema version so toJson can pass it on.
             */
            @JvmStatic
            fun getVersion(): Int = VERSION
        }

        // Creates the full current schema in one statement, including the columns that onUpgrade
        // adds, so a fresh install never runs the upgrade steps.
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS waypoints (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "name TEXT NOT NULL," +
                            "desc TEXT," +
                            "icon INTEGER," +
                            "lat DOUBLE NOT NULL," +
                            "lon DOUBLE NOT NULL," +
                            "zoom INTEGER," +
                            "hasAlt INTEGER DEFAULT 0," +
                            "alt DOUBLE," +
                            "acc FLOAT," +
                            "timestamp INTEGER," +
                            "source INTEGER DEFAULT 0," +
                            "itemType INTEGER DEFAULT 0," +
                            "parentId INTEGER DEFAULT -1," +
                            "global_id INTEGER DEFAULT -1" +
                            ");"
            )
        }

        // Each step runs when the old version is below it and the new one reaches it, so steps
        // chain in order. For example, 3 to 6 runs all three steps, while 5 to 6 only adds
        // global_id.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 4 && newVersion >= 4) {
                // Both ALTER statements of this step commit together or not at all.
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN itemType INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN parentId INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN hasAlt INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE waypoints ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * Tells ComparatorList that two waypoints match when their database ids are equal, so a row
     * selected directly and found again as a folder child can be recognized as the same entry.
     */
    private class WayPointIdComparator : ComparatorList.ItemComparator<WayPoint> {
        override fun matches(item0: WayPoint, item1: WayPoint): Boolean {
            return item0.id == item1.id
        }
    }

    /**
     * Runs after the property initializers. Asking for writableDatabase is what makes the helper
     * create or upgrade the table on first use.
     */
    init {
        val helper = WaypointDBOpenHelper(this.ctx)
        db = helper.writableDatabase
    }

    /**
     * Built with a reference to the private constructor, so instances come from SingletonHolder;
     * the tasks below get theirs with get(activity).
     */
    companion object : SingletonHolder<LayerManager2, Context>(::LayerManager2) {
        /**
         * queryWayPoints reads these by position (index 6 is zoom, 7 is icon, 12 is global_id), so
         * reordering this array breaks it.
         */
        private val COLUMNS = arrayOf(
                "_id",
                "name",
                "desc",
                "lat",
                "lon",
                "timestamp",
                "zoom",
                "icon",
                "hasAlt",
                "alt",
                "itemType",
                "parentId",
                "global_id"
        )

        /**
         * Returns the same array instance rather than a copy, so changing its contents changes the
         * projection queryWayPoints uses.
         */
        fun getColumns() = COLUMNS

        /**
         * A folder is a waypoint at zero coordinates whose isTemporary flag insertWayPoint stores
         * as itemType 1; queryWayPoints and deleteWayPoints use that value to tell folders from
         * points. The row is not inserted here.
         */
        fun createFolderWayPoint(ctx: Context, name: String): WayPoint {
            return WayPoint(name, 0.0, 0.0, 0.0, System.currentTimeMillis()).apply {
                description = ctx.getString(R.string.folder)
                isTemporary = true
            }
        }
    }

    /**
     * Insert the given [WayPoint].
     * Note: if successful [wayPoint] item gets the new ID!
     *
     * @return the ID of the inserted item or -1 if failed.
     */
    fun insertWayPoint(wayPoint: WayPoint, source: Boolean = false): Long {
        // The location must be non-null, because it is dereferenced with !!.
        val cv = ContentValues()
        cv.put("name", wayPoint.name)
        cv.put("desc", wayPoint.description)
        cv.put("lat", wayPoint.location!!.latitude)
        cv.put("lon", wayPoint.location!!.longitude)

        // alt is written only with hasAlt set to 1, and queryWayPoints reads alt back only when
        // hasAlt is greater than 0.
        if (wayPoint.hasAltitude()) {
            cv.put("hasAlt", 1)
            cv.put("alt", wayPoint.altitude)
        } else {
            cv.put("hasAlt", 0)
        }

        // Stores the insert time, not the location's own time; updateWayPoint later writes
        // location.time into this column instead.
        cv.put("timestamp", System.currentTimeMillis())
        // The zoom column holds the waypoint's index value, which queryWayPoints passes back as
        // the last constructor argument.
        cv.put("zoom", wayPoint.index)
        cv.put("icon", wayPoint.iconId)
        cv.put("source", if (source) 1 else 0)
        cv.put("itemType", if (wayPoint.isTemporary) 1 else 0)
        cv.put("parentId", wayPoint.parentId)

        // SQLiteDatabase.insert returns -1 on failure, and that -1 is copied into wayPoint.id as
        // well.
        val id = db.insert("waypoints", "name", cv)
        wayPoint.id = id

        // Runs once per inserted row, so saveAll signals the backup once per item plus once for a
        // folder.
        backupManager.dataChanged()

        return id
    }

    /**
     * Update name, description, location, icon and parent of the given WayPoint-item in the database.
     */
    private fun updateWayPoint(wayPoint: WayPoint) {
        // Rewrites only name, description, coordinates, timestamp, icon and parent. Zoom,
        // altitude, itemType and source keep their stored values. Listeners are not notified here;
        // update and updateAll do that.
        val cv = ContentValues()
        cv.put("name", wayPoint.name)
        cv.put("desc", wayPoint.description)
        cv.put("lat", wayPoint.location!!.latitude)
        cv.put("lon", wayPoint.location!!.longitude)
        cv.put("timestamp", wayPoint.location!!.time)
        cv.put("icon", wayPoint.iconId)
        cv.put("parentId", wayPoint.parentId)

        // A waypoint whose id is not in the table changes nothing and raises no error.
        db.update("waypoints", cv, "_id=?", arrayOf(wayPoint.id.toString()))
    }

    /**
     * Get the database used by this instance.
     */
    fun getDatabase() = db

    /**
     * Returns null when no row has this id.
     */
    fun getWayPoint(id: Long): WayPoint? = queryWayPoints("_id=?", arrayOf(id.toString()), null, null).firstOrNull()

    /**
     * Export the given [WayPoint]s to the given [ShareHelper.ExportFormat] and [toDir] directory.
     */
    fun exportToFile(
            ctx: Context,
            format: ShareHelper.ExportFormat?,
            toDir: File,
            name: String?,
            vararg waypoints: WayPoint
    ): File {
        // Without an explicit name, format must be non-null and the file name is built from it and
        // the item list, using the singular or plural label.
        val fName = name ?: run {
            val waypointS = ctx.getString(R.string.waypoint)
            val waypointsS = ctx.getString(R.string.waypoints)

            ShareHelper.buildFileName(format!!, waypointS, waypointsS, waypoints.toList())
        }
        var outFile = File(toDir, fName)
        // A name with no extension gets the format's extension appended, which again needs a
        // non-null format; a name that already has an extension is used unchanged.
        if (FileUtils.getFileExtension(outFile) == null) {
            val fExt = ShareHelper.getExtension(format!!)
            outFile = File(toDir, fName + fExt)
        }

        // A null format, or any format other than these three, ends in IllegalArgumentException.
        when (format) {
            ShareHelper.ExportFormat.GPX -> {
                val exporter = GpxWriter(ctx.getString(R.string.app_name))
                exporter.export(ctx, outFile, waypoints.toList())
            }
            ShareHelper.ExportFormat.KML -> {
                val exporter = KmlWriter(ctx)
                exporter.export(ctx, outFile, waypoints.toList())
            }
            ShareHelper.ExportFormat.KMZ -> {
                val exporter = WayPointKmlExporter(ctx)
                exporter.export(ctx, outFile, waypoints.toList())
            }
            else -> throw IllegalArgumentException("unsupported format")
        }

        return outFile
    }

    /**
     * Create a name that hasn't been used yet.
     *
     * @param baseName e.g. '003'
     */
    fun uniqueName(baseName: String): String {
        // Loads every stored name, trimmed and lowercased, into memory before searching.
        val names = mutableListOf<String>()
        val cur = db.query("waypoints", arrayOf("_id", "name"), null, null, null, null, null)
        cur?.use {
            if (it.moveToFirst()) {
                do {
                    val idx = it.getColumnIndex("name")
                    names.add(it.getString(idx).trim().toLowerCase())
                } while (it.moveToNext())
            }
        }

        // The pattern pads to three digits: 7 gives "007" and 42 gives "042". The first number
        // from 1 to 998 whose text is not a stored name is returned. baseName is used only when
        // all 998 are taken.
        val frmt = DecimalFormat("#000")
        for (i in 1..998) {
            val candidate = frmt.format(i)
            if (!names.contains(candidate)) {
                return candidate
            }
        }

        return baseName
    }

    /**
     * Query the db with given arguments.
     */
    fun queryWayPoints(
            selection: String,
            selectionArgs: Array<String>,
            orderBy: String?,
            limit: String?
    ): ArrayList<WayPoint> {
        // Always returns a list, empty when nothing matches.
        val wayPoints = ArrayList<WayPoint>()
        db.query("waypoints", COLUMNS, selection, selectionArgs, null, null, orderBy, limit)?.use {
            if (it.moveToFirst()) {
                do {
                    // Columns are looked up by name from COLUMNS, so the order of the query's
                    // projection does not matter here, but the array indexes do.
                    val wpId = it.getInt(it.getColumnIndex(COLUMNS[0]))
                    val wpName = it.getString(it.getColumnIndex(COLUMNS[1]))
                    val wpDescr = it.getString(it.getColumnIndex(COLUMNS[2]))
                    val wpLat = it.getDouble(it.getColumnIndex(COLUMNS[3]))
                    val wpLon = it.getDouble(it.getColumnIndex(COLUMNS[4]))
                    val wpTimestamp = it.getLong(it.getColumnIndex(COLUMNS[5]))
                    val wpIcon = it.getInt(it.getColumnIndex(COLUMNS[7]))
                    val wpZoom = it.getInt(it.getColumnIndex(COLUMNS[6]))
                    val wpItemType = it.getInt(it.getColumnIndex(COLUMNS[10]))
                    val wpParentId = it.getLong(it.getColumnIndex(COLUMNS[11]))
                    // The global_id column ends up in sourceId on the model.
                    val wpSourceId = it.getLong(it.getColumnIndex(COLUMNS[12]))

                    val wp = WayPoint(wpId.toLong(), wpName, wpLat, wpLon, wpTimestamp, wpZoom)
                    wp.description = wpDescr
                    wp.iconId = wpIcon
                    // itemType 1 marks a folder, the value insertWayPoint writes for temporary
                    // items.
                    wp.isTemporary = wpItemType == 1
                    wp.parentId = wpParentId
                    wp.sourceId = wpSourceId

                    // Altitude is left unset unless hasAlt is positive; it is read as a float even
                    // though the column is declared DOUBLE.
                    if (it.getInt(it.getColumnIndex(COLUMNS[8])) > 0) {
                        wp.altitude = it.getFloat(it.getColumnIndex(COLUMNS[9]))
                    }

                    wayPoints.add(wp)
                } while (it.moveToNext())
            }
        }
        return wayPoints
    }

    /**
     * Null input gives null. Ids with no row are skipped, so the result can be shorter than ids;
     * its order follows ids.
     */
    fun getWayPoints(ids: LongArray?): ArrayList<WayPoint>? {
        if (ids == null) {
            return null
        }

        val cnt = ids.size

        val wps = arrayListOf<WayPoint>()
        // Each id costs one query. All of them run inside a single transaction, which is marked
        // successful even though nothing is written.
        db.beginTransaction()
        try {
            for (i in 0 until cnt) {
                getWayPoint(ids[i])?.let {
                    wps.add(it)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return wps
    }

    fun addListener(l: ItemActionListener) {
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    fun removeListener(l: ItemActionListener): Boolean {
        synchronized(listeners) {
            return listeners.remove(l)
        }
    }

    /**
     * Update the waypoint identified by [id] with the given values.
     */
    fun updateById(id: Long, values: ContentValues): Boolean {
        // The values are written as given, with no checks. Listeners hear of it only when at least
        // one row changed, so an unknown id returns false silently.
        val cnt = db.update("waypoints", values, "_id=?", arrayOf(id.toString()))
        val changed = cnt > 0
        if (changed) {
            notifyUpdated(longArrayOf(id))
        }
        return changed
    }

    /**
     * Updates the given [WayPoint].
     */
    fun update(wayPoint: WayPoint) {
        // Notifies listeners even when no row has this id.
        updateWayPoint(wayPoint)
        notifyUpdated(longArrayOf(wayPoint.id))
    }

    /**
     * Update all the given [WayPoint]s.
     */
    fun updateAll(wayPoints: ArrayList<WayPoint>) {
        // All updates share one transaction. Listeners are called after setTransactionSuccessful
        // but before endTransaction, so callbacks run while the transaction is still open.
        db.beginTransaction()
        try {
            for (waypoint in wayPoints) {
                updateWayPoint(waypoint)
            }
            db.setTransactionSuccessful()
            val len = wayPoints.size
            // The id array is built only when someone is listening.
            if (listeners.isNotEmpty()) {
                val ids = LongArray(len)
                for (i in 0 until len) {
                    ids[i] = wayPoints[i].id
                }
                notifyUpdated(ids)
            }
        } finally {
            db.endTransaction()
        }
    }

    private fun notifyUpdated(ids: LongArray) {
        // The copy is taken under the lock and the callbacks run outside it, so a listener may add
        // or remove listeners during the call.
        for (l in synchronized(listeners) { listeners.toList() }) {
            l.onItemsChanged(ItemActionListener.ItemType.WAYPOINT, ids)
        }
    }

    private fun notifyDeleted(ids: LongArray) {
        for (l in synchronized(listeners) { listeners.toList() }) {
            l.onItemsRemoved(ItemActionListener.ItemType.WAYPOINT, ids)
        }
    }

    /**
     * Import the waypoints found in the file at the given [uri].
     */
    @Throws(IOException::class)
    fun importFromUri(ctx: Context, format: ShareHelper.ExportFormat?, uri: Uri, name: String?, listener: ElementListener?, flagHolder: FlagContainer.FlagHolder?): LongArray? {
        // An explicit format wins; otherwise it is derived from the uri, and if that fails too,
        // IllegalArgumentException is thrown.
        val foundFormat = format ?: ShareHelper.getFormatFromUri(ctx, uri)
            ?: throw IllegalArgumentException("no format found")

        val importer: SaxImporter? = when (foundFormat) {
            ShareHelper.ExportFormat.GPX -> GpxImporter(true)
            ShareHelper.ExportFormat.KML -> KmlHandlerFactory()
            ShareHelper.ExportFormat.KMZ -> KmzParser()
            else -> null
        }

        // Formats without an importer, such as TEXT, return null and save nothing.
        importer ?: return null

        try {
            // The importer fills the recorder with parsed waypoints, and the element listener is
            // passed straight through.
            val trackRecorder = TrackRecorder()
            importer.parseUri(ctx, trackRecorder, uri, listener)
            return saveWithName(name, trackRecorder.waypoints)
        } catch (se: SAXException) {
            // The SAXException becomes an IOException carrying only its message, not the exception
            // itself as the cause.
            throw IOException(se.localizedMessage)
        }
    }

    /**
     * Save the given [WayPoint]s with the given [name].
     */
    private fun saveWithName(name: String?, items: ArrayList<WayPoint>?): LongArray? {
        // Returns the ids of the inserted rows, or null when there was nothing to save.
        items ?: return null

        if (items.size == 0) return null

        // A blank name counts as no name. For example, "  Hike " becomes "Hike".
        val folderName = if (name.isNullOrBlank()) null else name.trim()
        // A single item gets no folder; a given name just renames it. Several items go into a
        // folder named after the given name, or after the current date and time when none is
        // given.
        val wpName = if (items.size == 1) {
            folderName?.let { items[0].name = it }
            null
        } else if (items.size > 1) {
            folderName ?: DateUtil.formatDateTime(System.currentTimeMillis())
        } else {
            null
        }

        return saveAll(wpName, items)
    }

    /**
     * Saves the given waypoints in a folder named [wpName].
     */
    private fun saveAll(
            wpName: String?,
            list: ArrayList<WayPoint>
    ): LongArray {
        // The folder row is inserted first, on the same handle, so that its new id can be set as
        // parentId on every item.
        db.beginTransaction()

        //create the parent waypoint entry for the folder.
        val folderId = if (wpName != null) {
            val wp = createFolderWayPoint(ctx, wpName)
            insertWayPoint(wp)
        } else {
            -1L
        }

        val len = list.size
        // Slot i holds the id of list[i], or -1 if that insert failed. The folder's own id is not
        // included.
        val ids = LongArray(len)

        try {
            for (i in 0 until len) {
                val wp = list[i]
                if (folderId != -1L) {
                    wp.parentId = folderId
                }

                // insertWayPoint also writes the new id into each item.
                ids[i] = insertWayPoint(wp)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        return ids
    }

    /**
     * Deletes the waypoint identified by the [wpId].
     */
    fun deleteWayPoint(wpId: Long) {
        deleteWayPoints(longArrayOf(wpId))
    }

    /**
     * Deletes the waypoints identified by the IDs in [wpIds].
     */
    fun deleteWayPoints(wpIds: LongArray) {
        // Rows are loaded first so that the folder flag is known. Ids with no row are dropped
        // silently.
        deleteWayPoints(getWayPoints(wpIds))
    }

    /**
     * Folders are split from plain points, and each folder's direct children are added by
     * parentId. Children that are themselves folders are deleted as rows, but their own children
     * are not looked up. Children are removed before the folders, all in one transaction.
     */
    private fun deleteWayPoints(wayPoints: ArrayList<WayPoint>?) {
        wayPoints ?: return
        if (wayPoints.isEmpty()) return

        val folders = mutableListOf<WayPoint>()

        val wps = ComparatorList<WayPoint>(WayPointIdComparator())
        for (wp in wayPoints) {
            if (wp.isTemporary) folders.add(wp)
            else wps.add(wp)
        }

        //add the children of the folder
        if (folders.size > 0) {
            for (folder in folders) {
                wps.addAll(queryByParentId(folder.id))
            }
        }

        // Listeners get ids in deletion order: points and children first, then folders. The call
        // happens before endTransaction.
        val deletedIDs = arrayListOf<Long>()
        db.beginTransaction()
        try {
            //delete the waypoints and folder children
            for (wp in wps) {
                db.delete("waypoints", "_id=?", arrayOf("${wp.id}"))
                deletedIDs.add(wp.id)
            }

            //now delete the folders
            for (folder in folders) {
                db.delete("waypoints", "_id=?", arrayOf("${folder.id}"))
                deletedIDs.add(folder.id)
            }

            db.setTransactionSuccessful()

            val ls = CollectionUtils.toLongArray(deletedIDs)
            notifyDeleted(ls)
        } finally {
            db.endTransaction()
        }
    }


    /**
     * Get all the waypoints for the given [parentId].
     */
    private fun queryByParentId(parentId: Long): ArrayList<WayPoint> {
        // Returns only direct children.
        return queryWayPoints("parentId=?", arrayOf("$parentId"), null, null)
    }

    /**
     * Counts the waypoints in the database.
     */
    fun countWayPoints(): Long {
        // A fresh statement is compiled on each call and closed by use.
        try {
            val prg = db.compileStatement("SELECT COUNT(_id) FROM waypoints")
            return prg.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            // Any failure is logged, and -1 is returned, which callers can tell apart from 0 for
            // an empty table.
            AppLog.logException(e)
        }
        return -1
    }

    /**
     * Offers GPX, KML and KMZ; the chosen format comes from the inherited format property. The
     * file is written into exportDir under baseName, or under a generated name.
     */
    class ExportTask(
            activity: FragmentActivity,
            private val exportDir: File,
            private val baseName: String?,
            private val waypoints: List<WayPoint>
    ) : BaseExportTask<Void, Void>(
            activity,
            listOf(
                    ShareHelper.ExportFormat.GPX,
                    ShareHelper.ExportFormat.KML,
                    ShareHelper.ExportFormat.KMZ
            ),
            R.string.pgr_exporting
    ) {

        /**
         * Set only when the export throws IOException; onPostExecute shows it when no file was
         * produced.
         */
        private var error: Throwable? = null

        override fun doInBackground(vararg params: Void): File? {
            try {
                // The waypoint list is spread into exportToFile's varargs.
                return LayerManager2.get(activity).exportToFile(activity, format, exportDir, baseName, *waypoints.toTypedArray())
            } catch (e: IOException) {
                error = e
                AppLog.logException(e)
            }
            return null
        }

        /**
         * On success, the file's Uri is passed to ExportResultDialog under the key "furi".
         */
        override fun onPostExecute(file: File?) {
            super.onPostExecute(file)
            if (file != null) {
                val dlg = ExportResultDialog()
                dlg.arguments = Bundle().apply {
                    putParcelable("furi", Uri.fromFile(file))
                }
                DialogUtils.showDialogIfAlive(activity, dlg)
            } else {
                error?.let { showError(it) }
            }
        }

    }

    /**
     * TEXT is offered only when ShareHelper.canShareText allows it, and KMZ is never offered.
     */
    class ShareTask(ctx: FragmentActivity) : FileCacheTask<WayPoint, Void>(
            ctx,
            if (ShareHelper.canShareText(ctx)) listOf(
                    ShareHelper.ExportFormat.GPX,
                    ShareHelper.ExportFormat.KML,
                    ShareHelper.ExportFormat.TEXT
            ) else listOf(
                    ShareHelper.ExportFormat.GPX,
                    ShareHelper.ExportFormat.KML
            )
    ) {

        /**
         * Filled only in the TEXT branch, where doInBackground still returns null; onPostExecute
         * uses this field to tell text results from failures.
         */
        private var shareText: String? = null
        /**
         * Holds an IOException from the file export, for onPostExecute to report.
         */
        private var exception: Exception? = null

        override fun doInBackground(vararg params: WayPoint): File? {
            if (params.size < 1) return null
            // The item count decides numbering: with more than one, entries get "1. ", "2. " and
            // so on.
            val cnt = params.size

            try {
                when (format ?: return null) {
                    ShareHelper.ExportFormat.GPX, ShareHelper.ExportFormat.KML -> {
                        // A null name makes exportToFile generate the file name from the format
                        // and items, inside the cache directory.
                        return LayerManager2.get(activity)
                                .exportToFile(activity, format, cacheDir, null, *params)
                    }
                    ShareHelper.ExportFormat.TEXT -> {
                        val coordinateFormat = CoordinateFormatFactory.formatFromPreferences(activity)
                        val multipleWPs = cnt > 1
                        var i = 1

                        val sb = StringBuilder()
                        for (idx in 0 until cnt) {
                            val wp = params[idx] ?: continue
                            // Waypoints without a location are skipped and do not use up a number,
                            // since i only advances when an entry is appended.
                            val loc = wp.location ?: continue

                            if (multipleWPs) {
                                sb.append("${i++}. ")
                            }
                            sb.append(wp.name).append(" (").append(coordinateFormat.formatLocationWithContext(activity, loc, " ")).append(")").append("\n")
                            // Each entry is the name with its formatted coordinates, then an
                            // indented map search link built from decimal latitude and longitude,
                            // then a blank line.
                            sb.append("  ").append("https://maps.google.com/maps?q=")
                                    .append(GeoUtils.formatDegrees(loc.latitude))
                                    .append(",")
                                    .append(GeoUtils.formatDegrees(loc.longitude))
                            sb.append("\n").append("\n")
                        }
                        shareText = sb.toString()
                    }
                    else -> return null
                }
            } catch (e: IOException) {
                exception = e
                AppLog.logException(e)
            }

            return null
        }

        /**
         * A file is shared with its name as the title, or the waypoint label if the name is blank.
         * Otherwise built text is shared, titled with the app name, ": " and the share label.
         * Failing both, a stored exception is shown, and without one nothing more happens.
         */
        override fun onPostExecute(file: File?) {
            super.onPostExecute(file)
            if (file != null) {
                val fName = file.name
                val title = if (fName.isNullOrBlank()) activity.getString(R.string.waypoint) else fName.trim()
                FileSharing.shareFile(activity, file, null, title)

            } else {
                val text = shareText
                if (text != null) {
                    val subject = activity.getString(R.string.app_name)
                    val title = TextFormatter.concatStrings(subject, ": ", TextFormatter.getAppString(activity, R.string.share_location))
                    ShareHelper.shareText(activity, "", title, text)
                } else {
                    exception?.let { showError(it) }
                }
            }
        }

        /**
         * The waypoints reach doInBackground as varargs, in list order.
         */
        fun share(wps: ArrayList<WayPoint>) {
            execute(*wps.toTypedArray())
        }
    }

    /**
     * Get JSON data for the waypoint with the given [id].
     * !! Only call from background thread !!
     */
    @Throws(JSONException::class)
    fun toJson(id: Long): JSONObject {
        // Hands the database handle, the schema version and a one-element id array to
        // SyncJsonFactory; a JSONException is passed on to the caller.
        return SyncJsonFactory().toWaypointJson(ctx, db, WaypointDBOpenHelper.getVersion(), longArrayOf(id))
    }
}
