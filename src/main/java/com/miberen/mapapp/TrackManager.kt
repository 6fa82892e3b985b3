/*
 * Keeps tracks, their points and their segment boundaries in a local SQLite database, and moves
 * them in and out of GPX, KML, KMZ and TCX files. An import parses a file into TrackSet objects
 * through a format-specific importer. saveTracks and insertTrack then write each track as one
 * tracks row, one trackpoints row per point and, for multi-segment tracks, one tracksegments row
 * per segment giving its first and last point row ids; loadTrack reads those id ranges back. Live
 * recording appends points under track id 64558 until saveRecordedTrack moves them to a new tracks
 * row. Exports load TrackSets and pass them to a writer chosen by ExportFormat, usually from
 * ShareTask or ExportTask in the background, and registered ItemActionListeners are told about
 * updated and deleted tracks.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.BaseColumns
import android.support.v4.app.FragmentActivity
import com.miberen.mapapp.FlagContainer.FlagHolder
import com.miberen.mapapp.ItemActionListener.ItemType
import com.miberen.mapapp.ShareHelper.ExportFormat
import com.miberen.mapapp.dialog.ExportResultDialog
import com.miberen.mapapp.export.BaseExportTask
import com.miberen.mapapp.export.ExportFormatDialog
import com.miberen.mapapp.export.FileCacheTask
import com.miberen.mapapp.export.ProgressAsyncTask
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.GeoFix
import com.miberen.mapapp.model.NamedPlace
import com.miberen.mapapp.model.TrackSet
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.CollectionUtils
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.TrackMath
import com.miberen.mapapp.xml.ElementListener
import com.miberen.mapapp.xml.GpxImporter
import com.miberen.mapapp.xml.GpxTrackExporter
import com.miberen.mapapp.xml.KmlHandlerFactory
import com.miberen.mapapp.xml.KmlTrackWriter
import com.miberen.mapapp.xml.KmzParser
import com.miberen.mapapp.xml.SaxImporter
import com.miberen.mapapp.xml.TcxParser
import com.miberen.mapapp.xml.TrackKmlExporter
import com.miberen.mapapp.xml.TrackRecorder
import com.miberen.mapapp.xml.XmlTrackExporter
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException
import java.io.File
import java.io.IOException

/**
 * The constructor is private, so instances come from the companion's get(context). Every method
 * works on the single database handle opened at construction, so there is no per-call open or
 * close.
 */
class TrackManager private constructor(context: Context) : FlagContainer {

    /**
     * The application context is kept instead of the caller's context, so the instance does not
     * hold an activity. It supplies folder descriptions, export file names and the elevation
     * profile database.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Receivers of onItemsChanged and onItemsRemoved callbacks. addListener and removeListener
     * lock on this list while changing it.
     */
    private val listeners: MutableList<ItemActionListener> = mutableListOf()

    /**
     * The writable database is opened when the instance is constructed, so the first get() call is
     * the one that runs TrackDBOpenHelper.onCreate or onUpgrade.
     */
    private val db: SQLiteDatabase = TrackDBOpenHelper(appContext).writableDatabase

    /**
     * A fresh install gets the full version-10 schema from onCreate in one pass. An existing
     * database is brought forward step by step in onUpgrade.
     */
    class TrackDBOpenHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

        companion object {
            const val DB_NAME = "tracks.db"
            /**
             * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. The
             * same value is also passed to the JSON factory in toJson.
             */
            const val DB_VERSION = 10

            /**
             * Each segment row marks a run of points by the trackpoints _id range
             * tpStartId..tpStopId, inclusive, rather than by time. IF NOT EXISTS lets onCreate and
             * the version-7 upgrade both run it without failing.
             */
            private const val CREATE_SEGMENTS = "CREATE TABLE IF NOT EXISTS tracksegments " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT," +
                    "track_id INTEGER NOT NULL," +
                    "tpStartId INTEGER NOT NULL," +
                    "tpStopId INTEGER NOT NULL);"

            /**
             * Every point query filters on track_id, so this index keeps those lookups from
             * scanning the whole trackpoints table.
             */
            private const val CREATE_TRACKPOINT_INDEX = "CREATE INDEX tp_track_ids ON trackpoints (track_id)"
        }

        /**
         * All four statements share one try block. An SQLException in any of them is logged, and
         * the statements after it are not run.
         */
        override fun onCreate(db: SQLiteDatabase) {
            try {
                // Column meanings used elsewhere: imported holds the bit flags that queryTracks
                // decodes; itemType 1 marks a folder row made by createFolder; parentId -1 means
                // the row sits in no folder; global_id -1 means no source id has been set.
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS tracks " +
                                "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                                "name TEXT," +
                                "activity TEXT," +
                                "desc TEXT," +
                                "icon INTEGER," +
                                "distance DOUBLE," +
                                "points INTEGER," +
                                "segments INTEGER," +
                                "time  INTEGER," +
                                "duration INTEGER," +
                                "avg_speed DOUBLE," +
                                "max_speed DOUBLE," +
                                "imported INTEGER," +
                                "itemType INTEGER DEFAULT 0," +
                                "parentId INTEGER DEFAULT -1," +
                                "global_id INTEGER DEFAULT -1," +

                                "meta INTEGER DEFAULT 0);"
                )

                // One row per point, linked by track_id to tracks._id, or to 64558 while
                // recording. insertTrack inserts a track's points consecutively, so their _id
                // values form the ranges stored in tracksegments.
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS trackpoints " +
                                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "track_id INTEGER NOT NULL," +
                                "lat DOUBLE NOT NULL," +
                                "lon DOUBLE NOT NULL," +
                                "speed FLOAT," +
                                "alt DOUBLE," +
                                "course FLOAT," +
                                "acc FLOAT," +
                                "time INTEGER," +
                                "dpc INTEGER);"
                )

                db.execSQL(CREATE_SEGMENTS)
                db.execSQL(CREATE_TRACKPOINT_INDEX)
            } catch (e: SQLException) {
                AppLog.logException(e)
            }
        }

        /**
         * Each step runs when the old version is below its number and the new version is at or
         * above it. Upgrading from 5 to 10 therefore runs all five steps in ascending order, while
         * upgrading from 8 to 10 runs only the index and global_id steps.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 6 && newVersion >= 6) {
                AppLog.logAppMessage("Upgrading track database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE tracks ADD COLUMN meta INTEGER DEFAULT 0;")
            }
            if (oldVersion < 7 && newVersion >= 7) {
                AppLog.logAppMessage("Upgrading track database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE tracks ADD COLUMN segments INTEGER;")
                // Version 7 introduced segment rows. CREATE_SEGMENTS is safe to run again because
                // it uses IF NOT EXISTS.
                db.execSQL(CREATE_SEGMENTS)
            }
            if (oldVersion < 8 && newVersion >= 8) {
                AppLog.logAppMessage("Upgrading track database from version $oldVersion to $newVersion")
                // The transaction makes the two column additions commit together or roll back
                // together.
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE tracks ADD COLUMN itemType INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE tracks ADD COLUMN parentId INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    AppLog.logAppMessage("Upgrading track db to version 9. Creating index...")
                    AppLog.logAppMessage(CREATE_TRACKPOINT_INDEX)
                    // CREATE_TRACKPOINT_INDEX has no IF NOT EXISTS, unlike the table statements,
                    // so it only succeeds when tp_track_ids is not already present.
                    db.execSQL(CREATE_TRACKPOINT_INDEX)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE tracks ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * The companion's base class is built with the private constructor reference, and the rest of
     * the file obtains instances through get(context). It also holds the table names and the UI
     * entry points for sharing, exporting and showing tracks.
     */
    companion object : SingletonHolder<TrackManager, Context>(::TrackManager) {
        private const val TABLE_TRACKS = "tracks"
        private const val TABLE_TRACKPOINTS = "trackpoints"
        private const val TABLE_TRACKSEGMENTS = "tracksegments"

        /**
         * These are the columns queryTracks reads. icon, avg_speed, max_speed and meta exist in
         * the table but are not selected.
         */
        private val TRACK_COLUMNS = arrayOf("_id", "name", "activity", "desc", "distance", "duration", "time", "points", "segments", "imported", "itemType", "parentId", "global_id")

        private val TRACKSEGMENT_COLUMNS = arrayOf("_id", "name", "track_id", "tpStartId", "tpStopId")

        /**
         * Full column list for readTrackPoint. The dpc column is selected here but not read into
         * GeoFix.
         */
        private val TRACKPOINT_COLUMNS = arrayOf("_id", "track_id", "lat", "lon", "speed", "alt", "course", "acc", "time", "dpc")

        fun getTrackSegmentColumns(): Array<String> = TRACKSEGMENT_COLUMNS

        /**
         * Nothing runs until the user confirms the format dialog. Its click listener then executes
         * the ShareTask with the single track id as the task parameter.
         */
        fun shareTrack(activity: FragmentActivity, id: Long) {
            val appName = activity.getString(R.string.app_name)
            val task = ShareTask(activity, appName)
            ExportFormatDialog.instance.showFormatDialog(
                    activity,
                    task,
                    DialogInterface.OnClickListener { _, _ -> task.execute(id) },
                    R.string.share
            )
        }

        fun exportTracks(activity: FragmentActivity, trackIDs: LongArray) {
            // Requires AppUtils.getTracksDir to return a directory: a null result throws here,
            // before any dialog is shown. The task is built with all ids up front and executed
            // without parameters.
            val task = ExportTask(activity, AppUtils.getTracksDir(activity)!!, *trackIDs)
            ExportFormatDialog.instance.showFormatDialog(
                    activity,
                    task,
                    DialogInterface.OnClickListener { _, _ -> task.execute() },
                    R.string.export
            )
        }

        /**
         * Builds a VIEW intent for the activity class supplied by the map app specifics. With
         * FLAG_ACTIVITY_SINGLE_TOP, an instance already on top of the stack receives the intent
         * instead of a new one being started. The receiver reads the three extras by these exact
         * keys.
         */
        fun showTracksOnMap(activity: FragmentActivity, trackIds: LongArray, centerMapOnTrack: Boolean) {
            val mapApp = MapAppSpecificsHolder.getMapAppSpecifics(activity)
            val c = mapApp.getActivityClass()
            val intent = Intent(activity, c)
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("com.miberen.view.what", "com.miberen.view.tracks")
            intent.putExtra("trackIds", trackIds)
            intent.putExtra("centerMapOnTrack", centerMapOnTrack)
            activity.startActivity(intent)
        }

        /**
         * The KML file is written on a background thread, then opened in an external viewer on the
         * main thread. An IOException yields null and nothing is opened.
         */
        fun exportTrack(activity: FragmentActivity, id: Long) {
            val trackManager = get(activity)
            object : ProgressAsyncTask<Void, Unit, File>(activity) {

                override fun doInBackground(vararg params: Void?): File? {
                    return try {
                        trackManager.exportTrack(activity, id)
                    } catch (e: IOException) {
                        AppLog.logException(e)
                        null
                    }
                }

                override fun onPostExecute(result: File?) {
                    super.onPostExecute(result)

                    if (result != null) {
                        try {
                            // Starting the viewer can fail, for example when no matching activity
                            // is installed. Any exception is logged so the task finishes quietly.
                            trackManager.openInGoogleEarth(activity, result)
                        } catch (e: Exception) {
                            AppLog.logException(e)
                        }
                    }
                }
            }.execute(null)
        }
    }

    /**
     * Create a folder.
     * @param ctx the ctx
     * @param name folder name
     * @return the ID of the folder or -1 if the folder was not saved.
     */
    fun createFolder(ctx: Context, name: String): Long {
        // A folder is simply a tracks row with itemType 1. Its description comes from a string
        // resource and its time is the creation time. insert returns the new _id, or -1 if the row
        // was not stored.
        val values = ContentValues().apply {
            put("name", name)
            put("desc", ctx.getString(R.string.folder))
            put("time", System.currentTimeMillis())
            put("itemType", 1)
        }
        return db.insert(TABLE_TRACKS, "name", values)
    }

    /**
     * Get the track with the 'id' passed.
     * @param id DB ID of track.
     * @return the track with the 'id' passed.
     */
    fun getTrack(id: Long): NamedPlace? {
        // Only an exact single match counts. No row, and also more than one row, both give null.
        val trackList = queryTracks("_id=?", arrayOf(id.toString()), null)
        return if (trackList.size == 1) trackList[0] else null
    }

    /**
     * Export the track with the id passed to the tmp directory of the app.
     *
     * @param ctx the ctx
     * @param id DB ID of the track
     * @return the File handle to the exported track file in the tmp directory.
     */
    fun exportTrack(ctx: Context, id: Long): File {
        val tmpDir = AppUtils.getTmpDir(ctx)
        // Throws if the id no longer has a row, because loadTrack returns null in that case.
        val ts = loadTrack(id)!!
        val trackInfo = ts.owner
        val fileName = buildFileName(ExportFormat.KML, listOf(trackInfo))
        val tmp = File(tmpDir, fileName)

        val exporter = TrackKmlExporter(4)

        exporter.write(ctx, tmp, ts)
        return tmp
    }

    /**
     * Export the tracks with the ids passed and return the File handle to the exported file in case of success.
     * @param ctx the app context.
     * @param format the format as described in the {@link ExportFormat} enum class.
     * @param toDir the output dir to export the track to.
     * @param ids the DB ids of the tracks to export.
     * @return the File handle to the exported file if the export was a success. If not, an exception will be thrown.
     * @throws IllegalStateException for not (yet) implemented formats.
     */
    fun exportTracks(ctx: Context, format: ExportFormat?, toDir: File, vararg ids: Long): File {
        // Ids without a tracks row are skipped silently, so the exported file can hold fewer
        // tracks than ids passed. If none match, exportToFile receives an empty list.
        val trackInfoList = mutableListOf<NamedPlace>()
        ids.forEach {
            getTrack(it)?.let { trackInfoList.add(it) }
        }

        return exportToFile(ctx, format, toDir, trackInfoList)
    }

    /**
     * Passes no ORDER BY, so point order is whatever SQLite returns.
     */
    fun getTrackPoints(id: Long): ArrayList<GeoFix>? {
        return getTrackPoints(id, null)
    }

    /**
     * Query the track points for the given track DB id.
     * @param id The DB ID of the track.
     * @param orderBy Optional parameter to set the ORDER BY part of the query.
     * @return see other function int this class with the same name.
     */
    fun getTrackPoints(id: Long, orderBy: String?): ArrayList<GeoFix>? {
        return queryTrackPoints("track_id =?", arrayOf(id.toString()), orderBy)
    }

    fun getTrackGeoPoints(id: Long, orderBy: String? = null): ArrayList<AGeoPoint>? {
        return queryTrackGeoPoints("track_id =?", arrayOf(id.toString()), orderBy)
    }

    /**
     * Query the trackpoints with the WHERE clause passed.
     * @param where The WHERE clause.
     * @param whereArgs the arguments for the WHERE clause.
     * @param orderBy Otional ORDER BY part of the query.
     * @return a list of {@link GeoFix}es.
     */
    fun queryTrackPoints(where: String, whereArgs: Array<String>, orderBy: String?): ArrayList<GeoFix>? {
        // Both "no matching points" and "query failed" return null. A non-null result therefore
        // always holds at least one point, and callers cannot tell the two null cases apart.
        try {
            val c = db.query(TABLE_TRACKPOINTS, TRACKPOINT_COLUMNS, where, whereArgs, null, null, orderBy)
            val list = ArrayList<GeoFix>()
            if (c != null && c.moveToFirst()) {
                // use closes the cursor after the loop. The path where the cursor is empty closes
                // it through the explicit close below instead.
                c.use {
                    do {
                        list.add(readTrackPoint(it))
                    } while (c.moveToNext())
                }
                return list
            }
            c?.close()
        } catch (e: Exception) {
            AppLog.logException(e)
        }

        return null
    }

    /**
     * A lighter version of queryTrackPoints that selects only ids and coordinates. It has the same
     * null-for-empty and null-for-error contract.
     */
    private fun queryTrackGeoPoints(where: String, whereArgs: Array<String>, orderBy: String?): ArrayList<AGeoPoint>? {
        try {
            val columns = arrayOf("_id", "track_id", "lat", "lon")
            val c = db.query(TABLE_TRACKPOINTS, columns, where, whereArgs, null, null, orderBy)
            val list = ArrayList<AGeoPoint>()
            if (c != null && c.moveToFirst()) {
                c.use {
                    do {
                        val lat = it.getDouble(it.getColumnIndexOrThrow("lat"))
                        val lon = it.getDouble(it.getColumnIndexOrThrow("lon"))
                        list.add(AGeoPoint(lat, lon))
                    } while (c.moveToNext())
                }
                return list
            }
            c?.close()
        } catch (e: Exception) {
            AppLog.logException(e)
        }

        return null
    }

    /**
     * Reads one cursor row into a GeoFix. Columns stored as NULL, for example alt or time when
     * insertTrack skipped them, come back as 0 from the Android cursor getters. The altitude is
     * stored as DOUBLE but narrowed to float for GeoFix.
     */
    private fun readTrackPoint(c: Cursor): GeoFix {
        val lat = c.getDouble(c.getColumnIndexOrThrow("lat"))
        val lon = c.getDouble(c.getColumnIndexOrThrow("lon"))
        val speed = c.getFloat(c.getColumnIndexOrThrow("speed"))
        val alt = c.getDouble(c.getColumnIndexOrThrow("alt"))
        val course = c.getFloat(c.getColumnIndexOrThrow("course"))
        val acc = c.getFloat(c.getColumnIndexOrThrow("acc"))
        val time = c.getLong(c.getColumnIndexOrThrow("time"))

        val p = GeoFix(lat, lon, alt.toFloat(), speed, course, acc, time)
        // The trackpoints row _id is stored in the GeoFix lastUpdate field, so callers can recover
        // a point's row id from it.
        p.lastUpdate = c.getLong(c.getColumnIndex(BaseColumns._ID))
        return p
    }

    /**
     * Query the tracks with the WHERE clause passed.
     * @param where The WHERE clause.
     * @param whereArgs the arguments for the WHERE clause.
     * @param orderBy Optional ORDER BY part of the query.
     * @return a list of {NamedPlace} instances.
     */
    fun queryTracks(where: String?, whereArgs: Array<String>?, orderBy: String?): ArrayList<NamedPlace> {
        // Rows are always sorted by itemType descending first, so folder rows (itemType 1) come
        // before tracks (0). The caller's orderBy only breaks ties: "time DESC" becomes "itemType
        // DESC, time DESC".
        val sb = StringBuilder("itemType")
        sb.append(" DESC")
        if (orderBy != null) {
            sb.append(", ")
            sb.append(orderBy)
        }

        val list = ArrayList<NamedPlace>()
        val c = db.query(TABLE_TRACKS, TRACK_COLUMNS, where, whereArgs, null, null, sb.toString())
        // If query returns a null cursor, an empty list is returned.
        c?.use {
            if (c.moveToFirst()) {
                do {
                    val id = c.getLong(c.getColumnIndex(BaseColumns._ID))
                    val name = c.getString(c.getColumnIndex("name"))
                    val activity = c.getString(c.getColumnIndex("activity"))
                    val desc = c.getString(c.getColumnIndex("desc"))
                    val dist = c.getDouble(c.getColumnIndex("distance"))
                    val duration = c.getInt(c.getColumnIndex("duration"))
                    val pcount = c.getInt(c.getColumnIndex("points"))
                    val segmentCount = c.getInt(c.getColumnIndex("segments"))
                    val timestamp = c.getLong(c.getColumnIndex("time"))
                    val flags = c.getInt(c.getColumnIndex("imported"))
                    val trackInfo = NamedPlace(id, name, activity, desc, dist, duration, pcount, segmentCount, timestamp)
                    // A flags value of 0 marks a row saved by saveRecordedTrack, which writes
                    // imported = 0. Any positive value marks an imported track whose properties
                    // are the individual bits, using the same constants insertTrack combines when
                    // writing.
                    trackInfo.isHighlighted = flags > 0
                    if (trackInfo.isHighlighted) {
                        trackInfo.isVisible = LayerUtils.hasFlag(flags, 2)
                        trackInfo.isEditable = LayerUtils.hasFlag(flags, 4)
                        trackInfo.isExpanded = LayerUtils.hasFlag(flags, 16)
                        trackInfo.isTracked = LayerUtils.hasFlag(flags, 8)
                        trackInfo.isHidden = LayerUtils.hasFlag(flags, 32)
                    } else {
                        // The chained assignments set isHidden, isTracked, isEditable and
                        // isVisible all to true for non-imported rows. isExpanded is left as it
                        // is.
                        trackInfo.isHidden = true
                        trackInfo.isTracked = trackInfo.isHidden
                        trackInfo.isEditable = trackInfo.isTracked
                        trackInfo.isVisible = trackInfo.isEditable
                    }
                    val itemType = c.getInt(c.getColumnIndex("itemType"))
                    // isTemporary is set from itemType, so it is true exactly for folder rows.
                    trackInfo.isTemporary = (itemType == 1)

                    trackInfo.parentId = c.getLong(c.getColumnIndex("parentId"))

                    trackInfo.sourceId = c.getLong(c.getColumnIndex("global_id"))

                    list.add(trackInfo)
                } while (c.moveToNext())
            }
            return list
        }

        return list
    }

    /**
     * Get the tracks by IDs passed.
     *
     * @param ids the DB IDs of the tracks.
     * @return the matching tracks.
     */
    fun getTracks(vararg ids: Long): ArrayList<NamedPlace> {
        // Builds one placeholder per id so the values are bound rather than spliced into SQL. For
        // ids 5, 9 and 12 the clause is "_id IN (?, ?, ?)" with args ["5", "9", "12"].
        val count = ids.size

        val sb = StringBuilder()
        sb.append(BaseColumns._ID)
        sb.append(" IN (")

        val args = ArrayList<String>(count)
        for (i in 0 until count) {
            sb.append("?")
            if (i < count - 1) {
                sb.append(", ")
            }
            args.add(ids[i].toString())
        }
        sb.append(")")

        return queryTracks(sb.toString(), args.toTypedArray(), null)
    }

    /**
     * Add a single point to record
     *
     * The points of the track being recorded are stored under the track id 64558.
     * @param trackLoc the Location containing the TrackPoint data.
     */
    fun addTrackPoint(trackLoc: Location, speed: Float, course: Float) {
        // Every recorded point goes under track id 64558 until saveRecordedTrack reassigns it.
        // Speed and course come from the parameters, not from trackLoc, and dpc is never set.
        val values = ContentValues().apply {
            put("track_id", 64558L)
            put("lat", trackLoc.latitude)
            put("lon", trackLoc.longitude)
            put("speed", speed)
            put("alt", trackLoc.altitude)
            put("course", course)
            put("acc", trackLoc.accuracy)

            put("time", trackLoc.time)
        }

        db.insert(TABLE_TRACKPOINTS, "track_id", values)
    }

    /**
     * Set a listener for track item actions.
     * @param l the listener
     */
    fun addListener(l: ItemActionListener) {
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    /**
     * Update the track info.
     * @param trackInfo the track info properties we want to write to the DB.
     */
    fun updateTrackInfo(trackInfo: NamedPlace) {
        writeTrackInfo(trackInfo)
    }

    /**
     * All parentId updates run in one transaction, so either every item moves or none does. One
     * ContentValues is reused and its parentId is overwritten for each item. No listener is
     * notified here.
     */
    fun updateParentIds(items: ArrayList<NamedPlace>) {
        db.beginTransaction()
        try {
            val values = ContentValues()
            for (place in items) {
                values.put("parentId", place.parentId)
                db.update(TABLE_TRACKS, values, "_id=?", arrayOf(place.id.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Update the track with matching db id.
     * @param id DB ID of the track.
     * @param values contain the ContentValue pairs.
     * @return true if a record  was updated, else false.
     */
    fun updateTrack(id: Long, values: ContentValues): Boolean {
        // Listeners are only notified when update reports at least one changed row. A missing id
        // returns false with no callback.
        val count = db.update(TABLE_TRACKS, values, "_id=?", arrayOf(id.toString()))
        val success = count > 0
        if (success) {
            // Listeners are told through onItemsChanged, the same call used for added tracks, and
            // only when a row actually changed.
            notifyTracksAdded(longArrayOf(id))
        }
        return success
    }

    /**
     * Import of a track from the file passed.
     * @param ctx the ctx
     * @param format the format, or null to determine it from the Uri.
     * @param uri the Uri of the file for the format passed.
     * @param group the group/folder to add the tracks to.
     * @param listener an element listener.
     * @param holder an optional holder.
     * @return the DB IDs of the imported tracks, or null if nothing was imported.
     * @throws IllegalArgumentException if the format could not be determined.
     * @throws IOException
     */
    @Throws(IOException::class)
    fun importTrack(ctx: Context, format: ExportFormat?, uri: Uri, group: String?, listener: ElementListener?, holder: FlagHolder?): LongArray? {

        // An explicit format wins. Otherwise the format is derived from the Uri, and when neither
        // gives one the import fails before anything is read.
        val realFmt: ExportFormat = format
                ?: ShareHelper.getFormatFromUri(ctx, uri) ?: throw IllegalArgumentException("format not handled")

        var desc = ctx.getString(R.string.imported)
        var importer: SaxImporter? = null
        // Each format picks its importer and the description stored on the imported rows. Any
        // other format leaves importer null, and the method returns null without parsing.
        when (realFmt) {
            ExportFormat.GPX -> {
                importer = GpxImporter(true)
                desc = "GPX Import"
            }
            ExportFormat.KMZ -> {
                importer = KmzParser()
                desc = "KML Import"
            }
            ExportFormat.KML -> {
                importer = KmlHandlerFactory()
                desc = "KML Import"
            }
            ExportFormat.TCX -> {
                importer = TcxParser(true, true)
                desc = "TCX Import"
            }
            else -> { /* noop */
            }
        }

        if (importer != null) {
            try {
                // The recorder collects the parsed tracks through the importer's callbacks. Tracks
                // are only saved once parsing has finished without an exception.
                val builder = TrackRecorder(false)

                importer.parseUri(ctx, builder, uri, listener)
                // A file that parses but yields no tracks returns null, and nothing is written.
                if (builder.trackCount > 0) {
                    val tracks = builder.tracks
                    return saveTracks(tracks, group, desc, holder)
                }
            } catch (e: SAXException) {
                // Parse errors are rethrown as IOException, so callers only need to handle the one
                // declared exception type.
                throw IOException(e.localizedMessage)
            }

        }

        return null
    }

    /**
     * Grouping rule: a single track gets no folder, but is renamed to the group if one is given.
     * Several tracks go into a new folder named after the group, or after the current date and
     * time when the group is blank. For example, three tracks with group " Alps " land in folder
     * "Alps".
     */
    private fun saveTracks(tracks: ArrayList<TrackSet>?, group: String?, desc: String, holder: FlagHolder?): LongArray? {
        if (tracks == null) return null
        if (tracks.size == 0) return null
        val groupName: String? = if (group != null && !group.isBlank()) group.trim() else null

        val finalGroup = if (tracks.size == 1) {
            if (groupName != null) {
                val t = tracks[0]
                t.owner.name = groupName
            }
            null
        } else if (tracks.size > 1) {
            groupName ?: DateUtil.formatDateTime(System.currentTimeMillis())
        } else null


        // The outer transaction is opened before createFolder, so the folder row belongs to it.
        // Returning null on an insertTrack failure ends the transaction without marking it
        // successful, which rolls back the folder and every track stored so far.
        db.beginTransaction()
        val parentId = if (finalGroup != null) createFolder(appContext, finalGroup) else -1L
        // Each track is stored under its own name, which a non-blank group has already replaced
        // for a single track.
        var trackName: String? = group
        var trackId: Long
        val size = tracks.size
        val idList = ArrayList<Long>()

        try {
            for (i in 0 until size) {
                val t = tracks[i]
                // Tracks without segments are not stored and get no id in the result.
                if (t.hasSegments()) {
                    val ti = t.owner
                    if (parentId != -1L) {
                        ti.parentId = parentId
                    }
                    trackName = ti.name
                    trackId = insertTrack(t, trackName, desc)
                    if (trackId == -1L) return null
                    idList.add(trackId)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // An empty id list yields null rather than an empty array, matching the importTrack
        // contract.
        return if (idList.size > 0) CollectionUtils.toLongArray(idList) else null
    }

    /**
     * Save the currently recorded track.
     * @param trackInfo The NamedPlace instance.
     * @return the ID of the track in the tracks table if everything is fine.
     */
    fun saveRecordedTrack(trackInfo: NamedPlace): Long {
        // Works on the points recorded under 64558. getTrackPoints returns null both when there
        // are none and when the query fails, and either way the result is -1.
        val points = getTrackPoints(64558L)
        if (points != null) {
            if (points.size == 0) return -1L
            val time = System.currentTimeMillis()
            // Distance and duration come from the recorded points themselves, computed before the
            // transaction starts.
            val dist = TrackMath.INSTANCE.getPathLength(points)
            val duration = TrackMath.INSTANCE.getDuration(points)

            var id = -1L
            try {
                db.beginTransaction()
                val values = ContentValues().apply {
                    put("name", trackInfo.name)
                    // The activity column is filled from getName() while name comes from the name
                    // property. writeTrackInfo uses the same pairing, so the two writes agree.
                    put("activity", trackInfo.getName())
                    put("desc", trackInfo.getDescription())
                    put("points", points.size)
                    put("distance", dist)
                    put("duration", duration)
                    put("time", time)
                    put("imported", 0)
                }

                // The new tracks row must exist first, because its _id is what the recorded points
                // are moved to.
                id = db.insert(TABLE_TRACKS, "name", values)

                val values2 = ContentValues().apply {
                    put("track_id", id)
                }
                // This one update moves every point from the recording id to the new track, in the
                // same transaction as the insert. Afterwards hasTrackPoints reports false until
                // recording adds new points.
                db.update(TABLE_TRACKPOINTS, values2, "track_id=?", arrayOf(64558L.toString()))
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                AppLog.logException(e)
            } finally {
                db.endTransaction()
            }
            return id
        }

        return -1L
    }

    /**
     * Get the activity list.
     * @return String list containing the activities found in the DB.
     */
    fun getActivities(): ArrayList<String> {
        val list = ArrayList<String>()
        // DISTINCT with ASC gives each activity once, in sorted order. NULL and blank values are
        // dropped in the loop.
        val c = db.rawQuery("select distinct activity from tracks order by activity ASC", null)
        c?.use {
            while (c.moveToNext()) {
                val activity = c.getString(c.getColumnIndex("activity"))
                if (!activity.isNullOrBlank()) {
                    list.add(activity)
                }
            }
        }

        return list
    }

    fun removeListener(l: ItemActionListener): Boolean {
        synchronized(listeners) {
            return listeners.remove(l)
        }
    }

    /**
     * Delete the tracks passed.
     * @param trackIds the ids of the tracks to delete.
     * @return true if some records where deleted, else false.
     */
    fun deleteTracks(trackIds: LongArray): Boolean {
        return deleteTracksAndProfiles(trackIds)
    }

    /**
     * Check if the temporary track contains any track points. If the track is recorded
     * currently, this will most likely return true.
     * @return true if there are track points currently in the temporary track, else false.
     */
    fun hasTrackPoints(): Boolean {
        // True when at least one point is stored under the recording id 64558. A query error is
        // logged and reported as false.
        var result = false
        val columns = arrayOf("track_id", "lat", "lon", "speed", "alt", "acc", "time", "dpc")
        var c: Cursor? = null
        try {
            c = db.query(TABLE_TRACKPOINTS, columns, "track_id=64558", null, null, null, null)
            if (c != null && c.moveToFirst()) result = true
        } catch (e: Exception) {
            AppLog.logException(e)
        } finally {
            c?.close()
        }

        return result
    }

    /**
     * Get the first track points for the gien track id.
     * @param id The DB ID of the track the points belong to.
     * @return the first track point found for the id passed.
     */
    fun getFirstTrackPoint(id: Long): GeoFix? {
        // The limit "1" returns a single row with no ORDER BY, so the point is SQLite's first
        // match, not one chosen by time.
        val c = db.query(TABLE_TRACKPOINTS, TRACKPOINT_COLUMNS, "track_id =?", arrayOf(id.toString()), null, null, null, "1")
        if (c != null) {
            if (c.moveToFirst()) {
                c.use {
                    return readTrackPoint(c)
                }
            }
            c.close()
        }

        return null
    }

    /**
     * Load the track with the ID passed.
     * @param id the DB ID of the track and track points.
     * @return a TrackSet instance containing all the segments including the points the track
     * contains.
     */
    fun loadTrack(id: Long): TrackSet? {
        // Multi-segment tracks are rebuilt from their tracksegments rows. Tracks with one segment
        // or fewer read all their points into one segment.
        val ti = getTrack(id)
        if (ti != null) {
            val ts = TrackSet(ti)
            val segmentCount = ti.getSegmentCount()

            if (segmentCount > 1) {
                val segments = querySegments(id)
                var segmentsStored = false
                if (segments.size > 0) {
                    segmentsStored = true
                } else {
                    segmentsStored = false
                }

                // Kotlin's assert only throws when runtime assertions are enabled. Otherwise an
                // empty segment list simply yields a TrackSet with no segments.
                assert(segmentsStored)

                for (segInfo in segments) {
                    // TimedPlace start and end times carry point row ids, not times (see
                    // querySegments). A segment stored as 120..180 loads points with _id 120
                    // through 180 inclusive. A range with no points gives setPoints(null).
                    val ls = queryTrackPoints(
                            "track_id=? AND _id>=? AND _id<=?",
                            arrayOf(
                                    id.toString(),
                                    segInfo.getStartTime().toString(),
                                    segInfo.getEndTime().toString()
                            ), null
                    )
                    val seg = TrackSet.TrackSegment()
                    seg.setPoints(ls)
                    ts.addSegment(seg)
                }
            } else {
                val ls = getTrackPoints(id)
                val seg = TrackSet.TrackSegment()
                seg.setPoints(ls)
                ts.addSegment(seg)
            }
            return ts
        }

        return null
    }

    /**
     * Delete the track with the ID passed.
     * @param id The DB ID of the track to delete.
     * @return true, if the track (with the given DB ID) was successfully deleted, else false.
     */
    fun deleteTrack(id: Long): Boolean {
        return deleteTracksAndProfiles(longArrayOf(id))
    }

    @Throws(JSONException::class)
    fun toJson(id: Long): JSONObject {
        // The JSON factory receives the database handle and schema version directly and builds the
        // track JSON itself.
        return SyncJsonFactory().toTrackJson(appContext, db, TrackDBOpenHelper.DB_VERSION, longArrayOf(id))
    }

    /**
     * The tracks row is inserted first so its _id can go on every point. The nested transaction
     * only covers points and segments; when called from saveTracks, the outer transaction also
     * covers the track row. Returns -1 on any exception.
     */
    private fun insertTrack(ts: TrackSet, name: String?, desc: String): Long {
        val dist = TrackMath.INSTANCE.getTrackLength(ts)
        val trackInfo = ts.owner
        var trackId = -1L
        try {
            val values = ContentValues().apply {
                put("name", name)
                put("desc", desc)

                put("points", ts.getPointCount())
                put("segments", ts.getSegmentCount())

                if (trackInfo != null && trackInfo.isVisible) {
                    // The duration column is filled from getSortOrder() and only when isVisible is
                    // set. Otherwise it stays NULL and queryTracks reads it as 0.
                    put("duration", trackInfo.getSortOrder())
                }

                put("distance", dist)
                put("time", System.currentTimeMillis())

                // Bit 1 is always set, so every track stored here reads back with isHighlighted
                // true. Each property then adds its constant: visible 2, editable 4, expanded 16,
                // tracked 8, hidden 32. These are the same constants queryTracks tests.
                var flags = 1
                if (trackInfo != null) {
                    put("parentId", trackInfo.parentId)
                    flags = if (trackInfo.isVisible) LayerUtils.combineFlags(1, 2) else 1
                    if (trackInfo.isEditable) flags = LayerUtils.combineFlags(flags, 4)
                    if (trackInfo.isExpanded) flags = LayerUtils.combineFlags(flags, 16)
                    if (trackInfo.isTracked) flags = LayerUtils.combineFlags(flags, 8)
                    if (trackInfo.isHidden) flags = LayerUtils.combineFlags(flags, 32)
                }
                put("imported", flags)
            }
            trackId = db.insert(TABLE_TRACKS, "name", values)

            db.beginTransaction()
            // One ContentValues object is reused for every point. Since the flag checks depend
            // only on trackInfo, each point of the track gets the same set of keys.
            val valuesTP = ContentValues().apply {
                put("track_id", trackId)
            }

            val segments = ts.getSegments()
            // A null segment list counts as one segment here, but then throws at the loop below;
            // the catch turns that into a -1 result.
            val multiSegTrack = (segments?.size ?: 1) > 1

            for (seg in segments!!) {
                var segStartId: Long
                var segStopId: Long
                segStartId = -1
                segStopId = -1
                val tps = seg.getPoints()
                val size = tps.size
                for (i in 0 until size) {
                    val p = tps[i]

                    valuesTP.put("lat", p.getLatitude())
                    valuesTP.put("lon", p.getLongitude())
                    if (trackInfo != null) {
                        if (trackInfo.isEditable) {
                            valuesTP.put("alt", p.altitude)
                        }
                        if (trackInfo.isVisible) {
                            valuesTP.put("time", p.time)
                        }
                        if (trackInfo.isTracked || trackInfo.isExpanded) {
                            valuesTP.put("speed", p.speed)
                        }
                        if (trackInfo.isHidden) {
                            valuesTP.put("acc", p.accuracy)
                        }
                    }
                    // Points are inserted in list order with autoincrement ids. The first and last
                    // row ids of a segment therefore bound exactly that segment's points.
                    val rowID = db.insert(TABLE_TRACKPOINTS, "track_id", valuesTP)

                    // Start and stop ids are kept only for multi-segment tracks. An empty segment
                    // leaves both at -1 in its tracksegments row.
                    if (multiSegTrack) {
                        if (i == 0) segStartId = rowID
                        if (i == size - 1) segStopId = rowID
                    }
                }

                // Single-segment tracks get no tracksegments row, which matches loadTrack reading
                // all of their points at once.
                if (multiSegTrack) {
                    val valuesSegment = ContentValues().apply {
                        put("track_id", trackId)
                        put("tpStartId", segStartId)
                        put("tpStopId", segStopId)
                    }
                    db.insert(TABLE_TRACKSEGMENTS, "track_id", valuesSegment)
                }
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // Ending the nested transaction without success marks the enclosing transaction as
            // failed as well, so saveTracks rolls back everything when it sees -1.
            AppLog.logException(e)
            return -1L
        } finally {
            db.endTransaction()
        }
        return trackId
    }

    /**
     * Each segment row is mapped to a TimedPlace whose start and end times hold tpStartId and
     * tpStopId. Row order is whatever SQLite returns, and an error is logged and returns the list
     * built so far.
     */
    private fun querySegments(id: Long): ArrayList<NamedPlace.TimedPlace> {
        val columns = arrayOf("_id", "track_id", "name", "tpStartId", "tpStopId")
        val list = ArrayList<NamedPlace.TimedPlace>()
        try {
            val c = db.query(TABLE_TRACKSEGMENTS, columns, "track_id" + "=?", arrayOf(id.toString()), null, null, null)
            if (c != null && c.moveToFirst()) {
                c.use {
                    do {
                        val segId = c.getLong(c.getColumnIndex(BaseColumns._ID))
                        val segName = c.getString(c.getColumnIndex("name"))
                        val seg = NamedPlace.TimedPlace(segId, segName, id)
                        seg.setStartTime(c.getLong(c.getColumnIndexOrThrow("tpStartId")))
                        seg.setEndTime(c.getLong(c.getColumnIndexOrThrow("tpStopId")))
                        list.add(seg)
                    } while (c.moveToNext())
                }
            }
            c?.close()
        } catch (e: Exception) {
            AppLog.logException(e)
        }

        return list
    }

    /**
     * Targets one external viewer activity by explicit package and class name, passing the KML
     * file as a file Uri with the KML MIME type. If the activity is missing, startActivity throws,
     * which the companion exportTrack catches.
     */
    private fun openInGoogleEarth(context: Context, file: File) {
        val intent = Intent()
                .setClassName("com.google.earth", "com.google.earth.EarthActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.google-earth.kml+xml")
        intent.putExtra("com.google.earth.EXTRA.tour_feature_id", "tour")
        context.startActivity(intent)
    }

    /**
     * Export the selected track to file.
     * @param ctx the Context
     * @param format the track format to export to.
     * @param toDir the output dir to export the track to.
     * @param infos the tracks to export.
     */
    private fun exportToFile(ctx: Context, format: ExportFormat?, toDir: File, infos: List<NamedPlace>): File {
        // The file name is derived from the requested metadata, but tracks that fail to load are
        // left out of the written file.
        val fileName = buildFileName(format, infos)
        val file = File(toDir, fileName)
        val trackSets = mutableListOf<TrackSet>()
        infos.map {
            loadTrack(it.id)?.also { tset ->
                trackSets.add(tset)
            }
        }

        // The chosen writer's return value is the method's result. Formats other than GPX, KML and
        // KMZ throw instead of producing a file.
        return when (format) {
            ExportFormat.GPX -> {
                val exporter = GpxTrackExporter(ctx.getString(R.string.app_name))
                exporter.export(ctx, file, trackSets)
            }
            ExportFormat.KML -> {
                val exporter = KmlTrackWriter()
                exporter.export(ctx, file, trackSets)
            }
            ExportFormat.KMZ -> {
                val exporter = XmlTrackExporter()
                exporter.export(ctx, file, trackSets)
            }
            else -> throw IllegalStateException("not implemented")
        }
    }

    /**
     * Passes both the singular and plural resource strings; ShareHelper picks between them from
     * the infos list. A null format throws here.
     */
    private fun buildFileName(format: ExportFormat?, infos: List<NamedPlace>): String {
        val singleFName = appContext.getString(R.string.track)
        val multiFName = appContext.getString(R.string.tracks)
        return ShareHelper.buildFileName(format!!, singleFName, multiFName, infos)
    }

    /**
     * parentId and global_id are only written when they are not -1, so a -1 value leaves the
     * stored column unchanged. Listeners hear onItemsChanged only when a row was updated.
     */
    private fun writeTrackInfo(trackInfo: NamedPlace) {
        val values = ContentValues()
        values.put("name", trackInfo.name)
        values.put("desc", trackInfo.getDescription())
        values.put("activity", trackInfo.getName())
        if (trackInfo.parentId != -1L) {
            values.put("parentId", trackInfo.parentId)
        }

        if (trackInfo.sourceId != -1L) {
            values.put("global_id", trackInfo.sourceId)
        }

        val count = db.update(TABLE_TRACKS, values, "_id=?", arrayOf(trackInfo.id.toString()))
        if (count > 0) {
            notifyTracksAdded(longArrayOf(trackInfo.id))
        }
    }

    /**
     * Calls onItemsChanged on each listener in registration order, on the caller's thread.
     * updateTrack and writeTrackInfo both use it for edits.
     */
    private fun notifyTracksAdded(trackIds: LongArray) {
        if (listeners.isNotEmpty()) {
            listeners.forEach {
                it.onItemsChanged(ItemType.TRACK, trackIds)
            }
        }
    }

    /**
     * Called only after the delete transaction has committed, with the same id array the caller
     * passed.
     */
    private fun notifyTracksDeleted(trackIds: LongArray) {
        if (listeners.isNotEmpty()) {
            listeners.forEach {
                it.onItemsRemoved(ItemType.TRACK, trackIds)
            }
        }
    }

    /**
     * Export the tracks to the temporary export directory and start a share Intent.
     */
    class ShareTask(ctx: FragmentActivity, creator: String) : FileCacheTask<Long, Void>(ctx) {
        private var error: Exception? = null

        override fun doInBackground(vararg params: Long?): File? {
            // Only the first id is exported; any further parameters are ignored.
            if (params.isEmpty()) return null

            return try {
                val id = params[0]!!
                val trackManager = TrackManager.get(activity)
                trackManager.exportTracks(activity, format, getCacheDir(), id)
            } catch (e: IOException) {
                error = e
                AppLog.logException(e)
                null
            }
        }

        override fun onPostExecute(result: File?) {
            super.onPostExecute(result)

            if (result != null) {
                val name = result.name
                val shareName = if (name != null && name.trim().isNotEmpty()) {
                    name.trim()
                } else {
                    TextFormatter.getAppString(activity, R.string.track)
                }
                FileSharing.shareFile(activity, result, null, shareName)
            } else {
                // Only a caught IOException is stored. A null result without a stored error shows
                // nothing.
                error?.also {
                    showError(it)
                }
            }
        }
    }

    /**
     * Exports every id given at construction into tracksDir. On success it shows
     * ExportResultDialog with the file Uri under the "furi" argument key.
     */
    class ExportTask(activity: FragmentActivity, private val tracksDir: File, private vararg val trackIDs: Long) : BaseExportTask<Void, Void>(activity) {
        private var error: Exception? = null
        private val fragmentActivity: FragmentActivity = activity

        override fun doInBackground(vararg params: Void?): File? {
            return try {
                val trackManager = TrackManager.get(activity)
                trackManager.exportTracks(activity, format, tracksDir, *trackIDs)
            } catch (e: IOException) {
                error = e
                AppLog.logException(e)
                null
            }
        }

        /**
         * The dialog is shown through DialogUtils.showDialogIfAlive with the FragmentActivity kept
         * at construction.
         */
        override fun onPostExecute(result: File?) {
            super.onPostExecute(result)
            if (result != null) {
                val dlg = ExportResultDialog()
                val args = Bundle()
                args.putParcelable("furi", Uri.fromFile(result))
                dlg.arguments = args
                DialogUtils.showDialogIfAlive(fragmentActivity, dlg)
            } else {
                error?.apply {
                    showError(this)
                }
            }
        }
    }

    /**
     * Each id's track row, points and segment rows are deleted in a nested transaction inside one
     * outer transaction. Any exception rolls back every id and returns false before profiles or
     * listeners are touched. Otherwise the result is true, without checking the row counts from
     * delete.
     */
    private fun deleteTracksAndProfiles(trackIds: LongArray?): Boolean {
        if (trackIds == null || trackIds.isEmpty()) return false
        db.beginTransaction()
        try {
            for (i in trackIds.indices) {
                val idStr = trackIds[i].toString()
                val whereArgs = arrayOf(idStr)
                db.beginTransaction()
                try {
                    db.delete(TABLE_TRACKS, "_id=?", whereArgs)
                    db.delete(TABLE_TRACKPOINTS, "track_id=?", whereArgs)
                    db.delete(TABLE_TRACKSEGMENTS, "track_id=?", whereArgs)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.logException(e)
            return false
        } finally {
            db.endTransaction()
        }

        // delete the elevation profile data from the profile DB where the track is used.
        ElevationProfileDb.Companion.getInstance(appContext).let { pdb ->
            trackIds.forEach { id ->
                val pid = pdb.getProfileId(id, 0)
                // A profile id of -1 means the track has no elevation profile, so there is nothing
                // to delete.
                if (pid != -1L) pdb.deleteProfile(pid)
            }
        }

        // Listeners are told only after the rows are committed and the profiles are cleaned up.
        notifyTracksDeleted(trackIds)
        return true
    }

    /**
     * Get the # of tracks.
     * @return the # of tracks.
     */
    fun countTracks(): Long {
        // Counts every tracks row except one with the recording id 64558, so folder rows are
        // included. Any error returns -1, and use closes the compiled statement.
        try {
            val stmt: SQLiteStatement = db.compileStatement("SELECT COUNT(_id) FROM tracks where _id!=?")
            stmt.bindLong(1, 64558L)
            return stmt.use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            AppLog.logException(e)
        }

        return -1L
    }
}
