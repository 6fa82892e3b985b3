/*
 * Stores saved routes, folders, route points, contours and turn instructions in a local SQLite
 * database, and converts routes to and from export files. One shared RouteStore, obtained through
 * the companion's get, owns a writable database opened by the nested helper, which creates or
 * upgrades the four tables. The writers (insertRoute, insertCalculatedRoute and the import path
 * through saveTrack) first insert a routes row inside one transaction, then use its new ID as
 * route_id for the child rows. The readers, queryRoutes, getPoints, getContour and
 * getInstructions, map cursor rows back into model objects. The two nested tasks call exportRoutes
 * from doInBackground and then show the resulting file or the recorded error.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.miberen.mapapp.ShareHelper.ExportFormat
import com.miberen.mapapp.dialog.ExportResultDialog
import com.miberen.mapapp.export.BaseExportTask
import com.miberen.mapapp.export.FileCacheTask
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.GeoFix
import com.miberen.mapapp.model.Locatable
import com.miberen.mapapp.model.Route
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.mapapp.model.RouteSummary
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.GeoUtils
import com.miberen.mapapp.util.IntervalCodec
import com.miberen.mapapp.util.PathSimplifier
import com.miberen.mapapp.xml.ElementListener
import com.miberen.mapapp.xml.GpxImporter
import com.miberen.mapapp.xml.GpxRouteExporter
import com.miberen.mapapp.xml.KmlHandlerFactory
import com.miberen.mapapp.xml.KmlRouteWriter
import com.miberen.mapapp.xml.KmzParser
import com.miberen.mapapp.xml.RouteKmlExporter
import com.miberen.mapapp.xml.SaxImporter
import com.miberen.mapapp.xml.TcxParser
import com.miberen.mapapp.xml.TrackRecorder
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Handles storage for saved routes.
 *
 */
class RouteStore private constructor(context: Context) : FlagContainer {

    /**
     * Keeps the application context rather than the one passed in, so the long-lived shared
     * instance does not hold on to an Activity; string resources and the open helper use this
     * context.
     */
    private val context: Context = context.applicationContext
    /**
     * Listeners for change notifications; every add, remove and copy happens inside
     * synchronized(listeners).
     */
    private val listeners = mutableListOf<ItemActionListener>()

    /**
     * Opening the writable database at construction runs the helper's onCreate or onUpgrade as
     * needed, so every method below can assume the version 9 schema.
     */
    private val database: SQLiteDatabase = RouteDBOpenHelper(this.context).writableDatabase


    /**
     * The cursor must already be positioned on a routepoints row; lat, lon and alt become the
     * point's coordinates.
     */
    private fun readPoint(c: Cursor): AGeoPoint {
        val point =
            AGeoPoint(c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lon")), c.getFloat(c.getColumnIndex("alt")))
        // A label is attached only when it is non-empty; any failure while reading it, such as a
        // cursor without a label column, is logged, and the point is returned without a label.
        try {
            val label = c.getString(c.getColumnIndex("label"))
            if (label != null && label.isNotEmpty()) {
                point.putExtra("label", label)
            }

        } catch (e: Exception) {
            AppLog.e(e)
        }

        return point
    }

    /**
     * Save the track in the database.
     *
     * @param withOptimization If set to 'true' the set of points taken from the tracker will be optimized
     * and the original points are stored as contour.
     * @return An array holding the ID of the newly created route or 'null' on failure.
     */
    private fun saveTrack(list: ArrayList<GeoFix>, name: String, withOptimization: Boolean): LongArray? {
        // With optimization, the simplified list becomes the route points and the full tracker
        // list is stored as contour. A track of 1,000 fixes reduced to 120 therefore writes 120
        // routepoints rows, 1,000 routecontour rows and points = 120. Without optimization, no
        // contour is written.
        var newId: Long
        // Distance is measured on the unsimplified list, so it is the same whether or not
        // optimization is on.
        val dist = GeoUtils.length(list).toDouble()
        val timestamp = System.currentTimeMillis()
        var listSimplified: ArrayList<GeoFix> = if (withOptimization) {
            // The simplifier uses model-point operations and a GeoFix at 0,0, and simplify is
            // called with 25; its result replaces the tracker list as route points.
            val ps = PathSimplifier(PathSimplifier.PointOps.ModelPointOps(), GeoFix(0.0, 0.0))
            ps.simplify(25f, list)
        } else {
            list
        }

        val listContour: ArrayList<GeoFix>?
        listContour = if (withOptimization) {
            list
        } else {
            null
        }

        try {
            // The route row, points and contour share one transaction. Any exception skips
            // setTransactionSuccessful, so endTransaction in finally rolls everything back and the
            // method returns null.
            database.beginTransaction()

            val values = ContentValues()
            // The optimized variant gets a suffix after the name. imported is 1 here and 0 in
            // insertRoute and insertCalculatedRoute; queryRoutes reads it back into avoidTolls.
            values.put("name", if (withOptimization) "$name (DP)" else name)
            values.put("points", listSimplified.size)
            values.put("distance", dist)
            values.put("time", timestamp)
            values.put("imported", 1)

            // The new row ID becomes route_id for every child row below.
            newId = database.insert("routes", "name", values)
            values.clear()

            // add points to route
            values.put("route_id", newId)
            // route_id stays in values for the whole loop and only lat and lon are overwritten on
            // each pass, so one ContentValues serves every insert. Altitude is not written for
            // these rows.
            for (p in listSimplified) {
                values.put("lat", p.latitude)
                values.put("lon", p.longitude)
                database.insert("routepoints", "route_id", values)
            }

            // add points to contour (if any)
            if (listContour != null && listContour.isNotEmpty()) {
                values.clear()
                values.put("route_id", newId)
                for (p in listContour) {
                    values.put("lat", p.latitude)
                    values.put("lon", p.longitude)
                    database.insert("routecontour", "route_id", values)
                }
            }

            database.setTransactionSuccessful()
            // A one-element array holding the new ID; importRoute hands it back to its caller
            // unchanged.
            return longArrayOf(newId)
        } catch (e: Exception) {
            AppLog.e(e)
        } finally {
            database.endTransaction()
        }
        return null
    }

    /**
     * The singular and plural route labels come from resources; ShareHelper.buildFileName chooses
     * between them using the format and the exported summaries.
     */
    private fun buildExportName(format: ExportFormat, list: ArrayList<RouteSummary>): String {
        val singleName = context.getString(R.string.route)
        val pluralName = context.getString(R.string.routes)
        return ShareHelper.buildFileName(format, singleName, pluralName, list)
    }

    /**
     * Yields an empty list when no rows match, and null only when the query produces no cursor.
     * The return from inside use is a non-local return, and use still closes the cursor on that
     * path.
     */
    private fun queryPoints(where: String?, whereArgs: Array<String>?, orderby: String?): ArrayList<AGeoPoint>? {
        database.query("routepoints", POINT_COLUMNS, where, whereArgs, null, null, orderby)?.use { c ->
            val list = ArrayList<AGeoPoint>()
            while (c.moveToNext()) {
                list.add(readPoint(c))
            }
            return list
        }

        return null
    }

    /**
     * Same pattern as queryPoints, but rows are built directly from lat, lon and alt, so contour
     * points never carry a label.
     */
    private fun queryContour(where: String?, whereArgs: Array<String>?, orderby: String?): ArrayList<AGeoPoint>? {
        database.query("routecontour", CONTOUR_COLUMNS, where, whereArgs, null, null, orderby)?.use { c ->
            val contour = ArrayList<AGeoPoint>()
            while (c.moveToNext()) {
                val lat = c.getDouble(c.getColumnIndex("lat"))
                val lon = c.getDouble(c.getColumnIndex("lon"))
                val alt = c.getFloat(c.getColumnIndex("alt"))
                contour.add(AGeoPoint(lat, lon, alt))
            }
            return contour
        }

        return null
    }

    /**
     * The list is copied under the lock and each listener is called outside it. A listener may
     * therefore add or remove listeners during its callback without a
     * ConcurrentModificationException and without holding the lock.
     */
    private fun notifyListeners(ids: LongArray) {
        val snapshot = synchronized(listeners) { listeners.toList() }
        if (!snapshot.isEmpty()) {
            for (l in snapshot) {
                l.onItemsChanged(ItemActionListener.ItemType.ROUTE, ids)
            }
        }
    }

    /**
     * Unlike queryPoints, this returns null rather than an empty list when no instruction rows
     * match, and also when the query throws.
     */
    private fun queryInstructions(where: String?, whereArgs: Array<String>?, orderby: String?): ArrayList<RouteInstruction>? {
        try {
            database.query("instructions", INSTRUCTION_COLUMNS, where, whereArgs, null, null, orderby)?.use { c ->
                if (!c.moveToFirst()) return null

                val retList = ArrayList<RouteInstruction>()
                do {
                    val ins = RouteInstruction()
                    // The row's _id is stored in timeOffset. IntervalCodec.decode turns the
                    // interval text back into the point indices that insertCalculatedRoute
                    // encoded.
                    ins.timeOffset = c.getLong(c.getColumnIndex("_id"))
                    ins.text = c.getString(c.getColumnIndex("txt"))
                    ins.distance = c.getDouble(c.getColumnIndex("distance"))
                    ins.duration = c.getLong(c.getColumnIndex("rtime"))
                    ins.turnType = c.getInt(c.getColumnIndex("sign"))
                    val ivalStr = c.getString(c.getColumnIndex("interval"))
                    ins.pointIndices = IntervalCodec.decode(ivalStr)
                    retList.add(ins)
                } while (c.moveToNext())
                return retList
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }
        return null
    }

    /**
     * Counts the contour rows of one route. The ID is a Long, so it is written straight into the
     * SQL text, and use closes the compiled statement. Returns -1 when the statement fails.
     */
    private fun countContour(routeId: Long): Long {
        val sql = "SELECT COUNT(*) FROM routecontour WHERE route_id = $routeId"
        AppLog.d(sql)
        try {
            return database.compileStatement(sql).use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            AppLog.e(e)
        }
        return -1
    }

    /**
     * Removes the route row together with its points and contour rows. When deleteRoutes calls
     * this, the transaction opened here is nested inside the caller's.
     */
    private fun deleteRoute(routeId: Long) {
        try {
            database.beginTransaction()
            val routesIDArgs = arrayOf(routeId.toString())
            database.delete("routes", "_id=?", routesIDArgs)
            database.delete("routepoints", "route_id=?", routesIDArgs)
            database.delete("routecontour", "route_id=?", routesIDArgs)

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.e(e)
        } finally {
            database.endTransaction()
        }
    }

    /**************************** public interface ***********************************************/

    /**
     * Copies the given route and saves the copy, optionally reversed.
     *
     * @param routeId The ID of the route to copy.
     * @param deepReverse If set, the points and the contour (if any) are reversed and the name is marked as reversed.
     * @return The new route's ID or -1 if the route does not exist.
     */
    fun copyRoute(routeId: Long, deepReverse: Boolean): Long {
        // Carries over the summary fields that insertRoute writes (name, profileType, parentId)
        // plus the points and contour; insertRoute writes no instructions, so the copy has none.
        var retRouteId = -1L
        val routeSummary = getRoute(routeId)
        if (null != routeSummary) {
            // For a route named "Ride", the reversed copy is named "Ride (" followed by the
            // reversed label and ")". A plain copy uses the copy_of_0 template with the old name
            // filled in.
            routeSummary.name = if (deepReverse) {
                StringBuilder(routeSummary.name)
                        .append(" (")
                        .append(context.getString(R.string.reversed))
                        .append(")")
                        .toString()
            } else {
                TextFormatter.formatAppString(context, R.string.copy_of_0, routeSummary.name)
            }

            // Reversal happens in place on the freshly read lists. A route without point rows
            // gives an empty list here, and insertRoute then returns -1, so the copy fails with
            // -1.
            val points = getPoints(routeId)
            if (deepReverse && points != null) {
                points.reverse()
            }
            val contour = getContour(routeId)
            if (deepReverse && contour != null) {
                contour.reverse()
            }
            retRouteId = insertRoute(routeSummary, points, contour)
        }
        return retRouteId
    }

    /**
     * Saves the given route along with its points, contour and instructions.
     *
     * @return The new route's ID or -1 on failure.
     */
    fun insertCalculatedRoute(descriptor: RouteSummary?, route: Route?): Long {
        // All four inputs must be present; otherwise -1 is returned before anything is written.
        if (descriptor == null || route == null || route.viaPoints == null || route.instructions == null) {
            return -1
        }

        val timestamp = System.currentTimeMillis()
        // Both distance and the points column come from viaPoints. route.points fills routepoints,
        // and viaPoints fill routecontour with altitude.
        val dist = GeoUtils.length(route.viaPoints!!).toDouble()
        var retId: Long = -1
        try {
            database.beginTransaction()
            val values = ContentValues()
            values.put("name", descriptor.name)
            values.put("points", route.viaPoints!!.size)
            values.put("distance", dist)
            // The values stored are: descriptor.timestamp in rtime, route.name in vehicle,
            // route.length in ascend, route.duration in descend, descriptor.profileType in elev
            // and descriptor.version in src. queryRoutes reads elev and src back into profileType
            // and version.
            values.put("rtime", descriptor.timestamp)
            values.put("time", timestamp)
            values.put("imported", 0)
            values.put("vehicle", route.name)
            values.put("ascend", route.length)
            values.put("descend", route.duration)
            values.put("elev", descriptor.profileType)
            values.put("src", descriptor.version)

            // The new route ID is reused as route_id in the three child loops.
            retId = database.insert("routes", "name", values)

            if (route.hasPoints()) {
                values.clear()
                values.put("route_id", retId)
                // route_id stays in values while lat and lon are replaced for each point; these
                // routepoints rows carry no altitude.
                for (p in route.points!!) {
                    values.put("lat", p.getLatitude())
                    values.put("lon", p.getLongitude())
                    database.insert("routepoints", "route_id", values)
                }
            }

            if (route.hasViaPoints()) {
                values.clear()
                values.put("route_id", retId)
                for (p in route.viaPoints!!) {
                    values.put("lat", p.getLatitude())
                    values.put("lon", p.getLongitude())
                    values.put("alt", p.getAltitude())
                    database.insert("routecontour", "route_id", values)
                }
            }

            if (route.hasInstructions()) {
                values.clear()
                values.put("route_id", retId)
                // Each instruction row stores its text, duration as rtime, distance, turnType as
                // sign, and the point indices encoded by IntervalCodec in interval.
                for (e in route.instructions!!) {
                    values.put("txt", e.text)
                    values.put("rtime", e.duration)
                    values.put("distance", e.distance)
                    values.put("interval", IntervalCodec.encode(e.pointIndices))
                    values.put("sign", e.turnType)
                    database.insert("instructions", "route_id", values)
                }
            }

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.e(e)
            // Any failure rolls the transaction back, and -1 is reported even if insert had
            // already assigned an ID.
            retId = -1
        } finally {
            database.endTransaction()
        }

        return retId
    }

    /**
     * Saves a new route with the given points and optional contour.
     *
     * @return The new route's ID or -1 on failure or if there are no points.
     */
    fun insertRoute(
            routeInfo: RouteSummary,
            list: ArrayList<AGeoPoint>?,
            contour: ArrayList<out Locatable>? = null): Long {
        // A null or empty point list is rejected before a transaction is opened.
        if (null == list || list.size == 0) {
            return -1
        }

        var newId: Long = -1

        val timestamp = System.currentTimeMillis()
        // Distance follows the contour when there is one, otherwise the points. For example, 3
        // points with a 50-point contour are measured along the 50 contour points.
        val dist = GeoUtils.length(if (contour.isNullOrEmpty()) list else contour).toDouble()

        try {
            database.beginTransaction()

            val values = ContentValues()
            values.put("name", routeInfo.name)
            values.put("points", list.size)
            values.put("distance", dist)
            values.put("time", timestamp)
            values.put("imported", 0)
            values.put("elev", routeInfo.profileType)
            // parentId is written only when it differs from -1; otherwise the column default of -1
            // applies, so the stored value is -1 either way.
            if (routeInfo.parentId != -1L) {
                values.put("parentId", routeInfo.parentId)
            }

            newId = database.insert("routes", "name", values)

            //points
            values.clear()
            values.put("route_id", newId)
            for (p in list) {
                values.put("lat", p.latitude)
                values.put("lon", p.longitude)
                val label = p.getExtra("label")
                // values is reused across iterations, so removing label for a point without one
                // keeps the previous point's label from being copied into this row.
                if (label != null) {
                    values.put("label", label)
                } else {
                    values.remove("label")
                }
                database.insert("routepoints", "route_id", values)
            }

            //contour
            if (contour != null && contour.size > 0) {
                values.clear()
                values.put("route_id", newId)
                for (p in contour) {
                    values.put("lat", p.latitude)
                    values.put("lon", p.longitude)
                    values.put("alt", p.altitude)
                    database.insert("routecontour", "route_id", values)
                }
            }

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.e(e)
            newId = -1
        } finally {
            database.endTransaction()
        }

        return newId
    }

    /**
     * Adds the given listener to the list.
     *
     * @param l The listener to add.
     */
    fun addListener(l: ItemActionListener?) {
        // Null is ignored. Duplicates are not checked, so a listener added twice is notified
        // twice.
        if (l == null) {
            return
        }
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    /**
     * Returns the same writable database that every method of this store uses.
     */
    fun getDatabase(): SQLiteDatabase {
        return database
    }

    /**
     * Looks up one row by _id through queryRoutes, so a folder's ID also returns a summary.
     * Returns null when no row matches or the query failed, because queryRoutes then yields an
     * empty list.
     */
    fun getRoute(routeId: Long): RouteSummary? {
        val list = queryRoutes("_id=?", arrayOf(routeId.toString()), null, null)
        return if (list.isNotEmpty()) {
            list[0]
        } else null
    }

    /**
     * Export the given routes.
     *
     * @param toDir The directory where the exported file will be placed.
     * @param routeIDs Route IDs to export.
     * @return The exported file or 'null' if no IDs were given.
     */
    fun exportRoutes(ctx: Context, format: ExportFormat, toDir: File, vararg routeIDs: Long): File? {
        // IDs without a routes row are skipped. For each route found, the summary, points and
        // contour are bundled into one Route.
        if (routeIDs.isEmpty()) return null

        val routes = ArrayList<Route>()
        val summaries = ArrayList<RouteSummary>()
        for (routeID in routeIDs) {
            val summary = getRoute(routeID) ?: continue
            val wps = getPoints(routeID)
            val contour = getContour(routeID)
            routes.add(Route(summary, wps, contour))
            summaries.add(summary)
        }
        // The file name is derived from the format and the summaries actually found, and the file
        // is placed in toDir.
        val fName = buildExportName(format, summaries)
        val destFile = File(toDir, fName)
        val fileExporter: FileExporter<Route>? = when (format) {
            ExportFormat.GPX -> GpxRouteExporter(ctx.getString(R.string.app_name))
            ExportFormat.KML -> KmlRouteWriter()
            ExportFormat.KMZ -> RouteKmlExporter()
            else -> null
        }
        // Only GPX, KML and KMZ have an exporter here. Any other format throws
        // IllegalArgumentException after the routes have already been read.
        if (fileExporter == null) {
            throw IllegalArgumentException()
        }
        // Exceptions from the exporter propagate to the caller; the export tasks below catch
        // IOException.
        fileExporter.export(ctx, destFile, routes)

        return destFile
    }

    /**
     * Get a unique name for the new route.
     * @param baseName The base name for the route.
     * @return A unique name for the new route.
     */
    fun uniqueName(baseName: String): String {
        // Loads every name in routes, folders included, trimmed and lowercased so the comparison
        // below ignores case and surrounding spaces.
        val projection = arrayOf("_id", "name")
        val names = ArrayList<String>()
        database.query("routes", projection, null, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                do {
                    names.add(c.getString(c.getColumnIndex("name")).trim().lowercase(Locale.getDefault()))
                } while (c.moveToNext())
            }
        }
        // Tries baseName plus a space plus 1 up to 998, cutting the number off again after each
        // miss. With "route 1" and "Route 2" stored, uniqueName("Route") returns "Route 3". If all
        // 998 are taken, baseName is returned unchanged.
        val bldr = StringBuilder(baseName).append(" ")
        for (i in 1..998) {
            val posRet = bldr.length
            bldr.append(i.toString())
            val lc = bldr.toString().lowercase(Locale.getDefault())
            if (!names.contains(lc)) return bldr.toString() else bldr.delete(posRet, bldr.length)
        }
        return baseName
    }

    /**
     * SQL query to get the route data. Folders are listed first.
     *
     * @param where Selection.
     * @param whereArgs Selection arguments.
     * @param sortOrder Additional sort order appended after the item type, may be null.
     * @param limit Limit passed to the query, may be null.
     * @return A non-null list of summaries. The list may be empty.
     */
    fun queryRoutes(
            where: String?,
            whereArgs: Array<String>?,
            sortOrder: String?,
            limit: String?): ArrayList<RouteSummary> {
        // Errors are logged, and the rows built before the failure are returned, so the result is
        // never null.
        val retRouteList = ArrayList<RouteSummary>()
        try {
            val pointsColumnsNoID = arrayOf("route_id", "lat", "lon")

            // itemType is 1 for folders and 0 for routes, so sorting it descending lists folders
            // first. A non-null sortOrder only adds a secondary sort key.
            val orderBy = StringBuilder("itemType").append(" DESC")
            if (sortOrder != null) {
                orderBy.append(", ").append(sortOrder)
            }

            database.query(
                    "routes",
                    ROUTE_COLUMNS,
                    where, whereArgs,
                    null, null,
                    orderBy.toString(),
                    limit)?.use { c ->

                if (c.moveToFirst()) {
                    do {
                        val id = c.getLong(c.getColumnIndex("_id"))
                        // Columns are copied into summary fields as follows: activity to vehicle,
                        // desc to language, icon to unit, points to timeSeconds, imported > 0 to
                        // avoidTolls, and itemType > 0 to isTemporary.
                        val rs = RouteSummary(id, c.getString(c.getColumnIndex("name")))
                        rs.vehicle = c.getString(c.getColumnIndex("activity"))
                        rs.language = c.getString(c.getColumnIndex("desc"))
                        rs.unit = c.getInt(c.getColumnIndex("icon"))
                        rs.distance = c.getDouble(c.getColumnIndex("distance"))
                        rs.timeSeconds = c.getInt(c.getColumnIndex("points"))
                        rs.timestamp = c.getLong(c.getColumnIndex("time"))
                        rs.avoidTolls = c.getInt(c.getColumnIndex("imported")) > 0
                        rs.parentId = c.getLong(c.getColumnIndex("parentId"))
                        rs.sourceId = c.getLong(c.getColumnIndex("global_id"))
                        rs.isTemporary = c.getInt(c.getColumnIndex("itemType")) > 0
                        rs.profileType = c.getInt(c.getColumnIndex("elev"))
                        rs.version = c.getInt(c.getColumnIndex("src"))

                        // isOptimized is true only when elev, which saveRoutePoints and
                        // insertRoute fill from a profile type, is above 0.
                        rs.isOptimized = rs.profileType > 0

                        //set optimization route flag
                        rs.avoidHighways = false
                        // An extra query per route sets avoidHighways when at least one contour
                        // row exists; saveRoutePoints relies on this flag to choose the
                        // routecontour table.
                        val cv = database.query(
                                "routecontour",
                                pointsColumnsNoID,
                                "route_id=?",
                                arrayOf(id.toString()),
                                null, null, null, null
                        )
                        if (cv != null) {
                            if (cv.moveToFirst() && cv.count > 0) {
                                rs.avoidHighways = true
                            }
                            cv.close()
                        }

                        try {
                            // A second per-row query sets avoidFerries when instructions exist,
                            // and its failure is logged without dropping the summary. Listing n
                            // routes therefore runs 2n + 1 queries.
                            database.query(
                                    "instructions",
                                    INSTRUCTION_COLUMNS,
                                    "route_id=?",
                                    arrayOf(id.toString()),
                                    null, null, null, null
                            )?.use { ci ->
                                if (ci.moveToFirst() && ci.count > 0) {
                                    rs.avoidFerries = true
                                }
                            }
                        } catch (e: Exception) {
                            AppLog.e(e)
                        }

                        retRouteList.add(rs)

                    } while (c.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

        return retRouteList
    }

    fun getRoutesByIds(ids: List<Long>): ArrayList<RouteSummary>? {
        // An empty ID list gives null rather than an empty result.
        if (ids.isEmpty()) {
            return null
        }

        val len = ids.size

        val strArr = Array(len) { "" }
        // Adds one placeholder per ID and skips the separator after the last one. IDs 4, 7 and 9
        // give "_id IN (?, ?, ?)" with arguments "4", "7" and "9".
        val where = StringBuilder("_id")
                .append(" IN (")
        for (i in 0 until len) {
            where.append("?")
            if (i < len - 1) {
                where.append(", ")
            }

            strArr[i] = ids[i].toString()
        }
        where.append(")")


        return queryRoutes(where.toString(), strArr, null, null)
    }

    fun createFolder(ctx: Context, name: String) {
        // A folder is a routes row with itemType 1, which queryRoutes sorts first and reports as
        // isTemporary; desc gets the localized folder label. No listener is notified.
        val values = ContentValues()
        values.put("name", name)
        values.put("desc", ctx.getString(R.string.folder))
        values.put("time", System.currentTimeMillis())
        values.put("itemType", 1)

        database.insert("routes", "name", values)
    }

    /**
     * Removes the given listener from the list of listeners.
     *
     * @return The same return code of 'ArrayList.remove'.
     */
    fun removeListener(l: ItemActionListener?): Boolean {
        // remove drops only the first occurrence, so a listener added twice stays registered once.
        return if (l == null) {
            false
        } else synchronized(listeners) {
            listeners.remove(l)
        }
    }

    /**
     * Replaces the points of the given route and updates its name, point count, distance and time.
     */
    fun updateRoutePoints(routeInfo: RouteSummary, routePoints: ArrayList<AGeoPoint>) {
        // Updates the routes row and replaces all of its routepoints rows in one transaction,
        // recomputing distance from the new points; the contour table is left as it is. A failure
        // is logged and rolled back, and the caller is not told.
        try {
            val idArgs = arrayOf(routeInfo.id.toString())
            database.beginTransaction()
            val timestamp = System.currentTimeMillis()
            val dist = GeoUtils.length(routePoints)

            val values = ContentValues()
            values.put("name", routeInfo.name)
            values.put("points", routePoints.size)
            values.put("distance", dist)
            values.put("time", timestamp)
            database.update("routes", values, "_id=?", idArgs)
            database.delete("routepoints", "route_id=?", idArgs)

            val pointValues = ContentValues()
            pointValues.put("route_id", routeInfo.id)
            for (p in routePoints) {
                pointValues.put("lat", p.latitude)
                pointValues.put("lon", p.longitude)
                val label = p.getExtra("label")
                if (label != null) {
                    pointValues.put("label", label)
                } else {
                    pointValues.remove("label")
                }
                database.insert("routepoints", "route_id", pointValues)
            }

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.e(e)
        } finally {
            database.endTransaction()
        }
    }

    /**
     * beginTransaction sits outside the try, and there is no catch. A failing update rolls back
     * every parent change and the exception reaches the caller.
     */
    fun updateParents(items: ArrayList<RouteSummary>) {
        database.beginTransaction()
        try {
            val values = ContentValues()
            for (r in items) {
                values.put("parentId", r.parentId)
                database.update("routes", values, "_id=?", arrayOf(r.id.toString()))
            }

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Each deleteRoute call opens a transaction nested in this one, so the deletions are committed
     * together at the outer endTransaction. Exceptions inside deleteRoute are caught there and
     * never reach this loop. No listener is notified.
     */
    fun deleteRoutes(routeIds: LongArray) {
        try {
            database.beginTransaction()
            for (id in routeIds) {
                deleteRoute(id)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Update route information.
     *
     * @return 'true' if the route was updated; listeners are notified in that case.
     */
    fun updateRouteValues(routeId: Long, values: ContentValues): Boolean {
        // Success means at least one row matched the ID; only then are listeners told about the
        // single ID as a ROUTE change.
        val success = database.update(
                "routes",
                values,
                "_id=?",
                arrayOf(routeId.toString())) > 0
        if (success)
            notifyListeners(longArrayOf(routeId))
        return success
    }

    /**
     * Writes only name and desc (taken from language), and goes through updateRouteValues so
     * listeners are notified on success.
     */
    fun updateRouteInfo(routeInfo: RouteSummary): Boolean {
        val values = ContentValues()
        values.put("name", routeInfo.name)
        values.put("desc", routeInfo.language)

        return updateRouteValues(routeInfo.id, values)
    }

    fun saveRoutePoints(
            descriptor: RouteSummary?,
            contour: ArrayList<AGeoPoint>?,
            profileType: Int): Boolean {

        // Null input throws instead of returning false; the method either returns true or throws,
        // since nothing here catches.
        if (descriptor == null || contour == null) {
            throw IllegalArgumentException("None of the given arguments must be null.")
        }
        val routeId = descriptor.id
        val ptsCount = contour.size
        val cTable: String
        // The target table follows avoidHighways, which queryRoutes sets when contour rows exist:
        // such routes get their contour replaced, all others their points. The asserts expect the
        // new list to be as long as the stored one, whether counted in routecontour or taken from
        // timeSeconds, which holds the points column. A route with 120 contour rows must receive
        // 120 points.
        if (descriptor.avoidHighways) {
            val optCount = countContour(routeId)
            assert(optCount == ptsCount.toLong())

            cTable = "routecontour"
        } else {
            assert(descriptor.timeSeconds == ptsCount)
            cTable = "routepoints"
        }

        try {
            database.beginTransaction()

            val idStr = arrayOf(descriptor.id.toString())
            // Old rows are deleted and the new ones inserted with altitude but without labels,
            // then elev is set to profileType, all in one transaction. queryRoutes turns an elev
            // above 0 into isOptimized.
            database.delete(cTable, "route_id=?", idStr)

            val values = ContentValues()
            values.put("route_id", descriptor.id)
            for (p in contour) {
                values.put("lat", p.latitude)
                values.put("lon", p.longitude)
                values.put("alt", p.altitude)
                database.insert(cTable, "route_id", values)
            }

            values.clear()
            values.put("elev", profileType)

            database.update("routes", values, "_id=?", idStr)

            database.setTransactionSuccessful()
            return true
        } finally {
            database.endTransaction()
        }
    }

    @Throws(IOException::class)
    fun importRoute(
            ctx: Context,
            format: ExportFormat?,
            uri: Uri,
            routeName: String?,
            eListener: ElementListener?,
            fHolder: FlagContainer.FlagHolder?): LongArray? {
        // Without an explicit format, the format is derived from the URI; requireNotNull throws
        // IllegalArgumentException when neither yields one.
        val importFormat = format ?: ShareHelper.getFormatFromUri(ctx, uri)
        requireNotNull(importFormat) { "unhandled format" }

        val holder = fHolder ?: FlagContainer.FlagHolder()

        // Each supported format gets its own SAX handler. Any other format leaves the handler
        // null, and the method returns null without reading the URI.
        val handler: SaxImporter? = when (importFormat) {
            ExportFormat.GPX -> GpxImporter(true)
            ExportFormat.KML -> KmlHandlerFactory()
            ExportFormat.KMZ -> KmzParser()
            ExportFormat.TCX -> TcxParser()
            else -> null
        }

        handler?.let {
            try {
                // The parser fills a TrackRecorder. Only the first segment of the first track is
                // saved, with the holder's enabled flag choosing whether saveTrack simplifies it;
                // further tracks and segments are ignored.
                val tr = TrackRecorder()
                it.parseUri(ctx, tr, uri, eListener)
                val tracks = tr.tracks
                if (tracks.isNotEmpty()) {
                    val track = tracks[0]
                    if (track.hasSegments()) {
                        val list = track.segments[0].points
                        val name = routeName ?: ctx.getString(R.string.route)
                        return saveTrack(list, name, holder.enabled)
                    }
                }

            } catch (e: SAXException) {
                // SAX errors are rethrown as IOException carrying the parser's message, matching
                // the declared @Throws.
                throw IOException(e.localizedMessage)
            }
        }


        // no track found or format not handled
        return null
    }

    /**
     * Counts every row in routes, so folders are included; returns -1 on failure.
     */
    fun countRoutes(): Long {
        try {
            return database.compileStatement("SELECT COUNT(_id) FROM routes").use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            AppLog.e(e)
        }
        return -1
    }

    /**
     * Get the first point of the given route.
     *
     * @param routeId The routes ID.
     * @return The first point of the route or 'null' if the route has no points.
     */
    fun getFirstPoint(routeId: Long): AGeoPoint? {
        // The limit "1" makes the query read a single routepoints row, which readPoint turns into
        // a point with its label.
        database.query("routepoints", POINT_COLUMNS, "route_id=?", arrayOf(routeId.toString()), null, null, null, "1")?.use { c ->
            return if (c.moveToFirst()) readPoint(c) else null
        }
        return null
    }

    /**
     * Get the points of the given route.
     *
     * @param routeId The routes ID.
     * @return The points of the route or 'null' if the route has no points.
     */
    fun getPoints(routeId: Long): ArrayList<AGeoPoint>? {
        // Returns an empty list, not null, when the route has no point rows, because queryPoints
        // yields null only when there is no cursor.
        return queryPoints("route_id=?", arrayOf(routeId.toString()), null)
    }

    /**
     * Returns an empty list when the route has no contour rows; these points carry altitude but no
     * label.
     */
    fun getContour(routeId: Long): ArrayList<AGeoPoint>? {
        return queryContour("route_id=?", arrayOf(routeId.toString()), null)
    }

    /**
     * Returns null, not an empty list, when the route has no instruction rows (see
     * queryInstructions).
     */
    fun getInstructions(routeId: Long): ArrayList<RouteInstruction>? {
        return queryInstructions("route_id =?", arrayOf(routeId.toString()), null)
    }

    @Throws(JSONException::class)
    fun toJson(routeId: Long): JSONObject {
        // Passes the shared database, the value 9 (equal to the schema version given to
        // RouteDBOpenHelper) and the single route ID to SyncJsonFactory.
        return SyncJsonFactory().toRouteJson(context, database, 9, longArrayOf(routeId))
    }

    /**
     * Opens routes.db at schema version 9. onCreate builds the final schema directly, while
     * onUpgrade replays every step after the stored version.
     */
    class RouteDBOpenHelper(context: Context) : SQLiteOpenHelper(context, "routes.db", null, 9) {
        /**
         * Routes and folders share this table, told apart by itemType; parentId and global_id
         * default to -1.
         */
        private val createRoutesSql: String = "CREATE TABLE IF NOT EXISTS routes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT,activity TEXT,desc TEXT,icon INTEGER,distance DOUBLE,points INTEGER,time INTEGER,elev INTEGER DEFAULT 0,src INTEGER DEFAULT 0,rtime INTEGER,bbox TEXT,vehicle TEXT,ascend DOUBLE,descend DOUBLE,imported INTEGER,itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1,global_id INTEGER DEFAULT -1);"

        private val createPointsSql: String = "CREATE TABLE IF NOT EXISTS routepoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE,label TEXT);"

        private val createContourSql: String = "CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE);"

        private val createInstructionsSql: String = "CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,txt TEXT,distance DOUBLE,rtime INTEGER,interval TEXT,sign INTEGER DEFAULT 0,exit_no INTEGER,turn_angle DOUBLE);"

        /**
         * Index on route_id for per-route point lookups. It has no IF NOT EXISTS, so each path
         * runs it once: in onCreate or in the version 5 step.
         */
        private val createIndexSql = "CREATE INDEX rp_route_ids ON routepoints(route_id)"

        /**
         * Creates the four tables and the index in their version 9 form. A SQLException is logged,
         * and the remaining statements in the block are skipped.
         */
        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL(createRoutesSql)
                db.execSQL(createPointsSql)
                db.execSQL(createContourSql)
                db.execSQL(createInstructionsSql)
                db.execSQL(createIndexSql)
            } catch (e: SQLException) {
                AppLog.e(e)
            }

        }

        /**
         * Each block runs when the stored version is below its step and the target reaches it, so
         * going from 6 to 9 runs the steps for 7, 8 and 9 in that order. Steps 7 and 8 log and
         * swallow exceptions; steps 4, 5, 6 and 9 roll back and let them propagate.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2 && newVersion >= 2) {
                db.execSQL("ALTER TABLE routepoints ADD COLUMN label Text;")
            }

            if (oldVersion < 3 && newVersion >= 3) {
                // createContourSql uses IF NOT EXISTS, so this step also passes when the table is
                // already there.
                db.execSQL(createContourSql)
            }

            if (oldVersion < 4 && newVersion >= 4) {
                AppLog.i("Upgrading route database from version $oldVersion to $newVersion")
                db.beginTransaction()
                try {
                    // Adds itemType and parentId with the same defaults as createRoutesSql, inside
                    // one transaction, so both columns appear or neither does.
                    val sqlAddItemType = StringBuilder("ALTER TABLE ")
                            .append("routes")
                            .append(" ADD COLUMN ")
                            .append("itemType")
                            .append(" INTEGER DEFAULT 0;")
                            .toString()
                    db.execSQL(sqlAddItemType)

                    val sqlAddParentId = StringBuilder("ALTER TABLE ")
                            .append("routes")
                            .append(" ADD COLUMN ")
                            .append("parentId")
                            .append(" INTEGER DEFAULT -1;")
                            .toString()
                    db.execSQL(sqlAddParentId)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    AppLog.i("Upgrading route db to version 5. Creating index and adding column...")
                    AppLog.i(createIndexSql)
                    db.execSQL(createIndexSql)

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    AppLog.i("Upgrading route db to version 6. Adding column elev...")
                    db.execSQL("ALTER TABLE routes ADD COLUMN elev INTEGER DEFAULT 0;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 7 && newVersion >= 7) {
                AppLog.i("Upgrading route db to version 7. Adding routing columns ...")
                db.beginTransaction()

                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN src INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN rtime INTEGER;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN bbox TEXT;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN vehicle TEXT;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN ascend DOUBLE;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN descend DOUBLE;")

                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    AppLog.e(e)
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 8 && newVersion >= 8) {
                AppLog.i("Upgrading route db to version 8. Adding route instructions table ...")
                db.beginTransaction()

                try {
                    db.execSQL(createInstructionsSql)
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    AppLog.e(e)
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

        }
    }

    /**
     * Exports the given route IDs into routesDir, offering GPX, KML and KMZ to the base class.
     * Afterwards it shows a result dialog for the file, or the recorded error.
     */
    class ExportRoutesTask(private val activity: FragmentActivity, private val routesDir: File, private val routeIDs: LongArray)
        : BaseExportTask<Void, Void>(activity, listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ), R.string.pgr_exporting) {

        private var lastError: Exception? = null

        override fun doInBackground(vararg params: Void?): File? {
            if (routeIDs.isEmpty()) return null
            return try {
                // activity2 and format come from the base class; format must be set before
                // doInBackground runs, because the !! throws otherwise.
                val store = RouteStore.get(activity2)
                store.exportRoutes(activity2, format!!, routesDir, *routeIDs)
            } catch (e: IOException) {
                lastError = e
                AppLog.e(e)
                null
            }
        }

        override fun postResult(result: File?) {
            super.postResult(result)
            if (result != null) {
                val resultDialog = ExportResultDialog().apply {
                    arguments = Bundle().apply {
                        // The dialog receives the exported file as a file URI under the key
                        // "furi".
                        putParcelable("furi", Uri.fromFile(result))
                    }
                }
                DialogUtils.showDialogIfAlive(activity, resultDialog)
            } else {
                // A null result with no recorded error, as with an empty ID array, shows nothing.
                lastError?.let { showError(it) }
            }
        }
    }

    class ShareRouteTask(ctx: FragmentActivity) : FileCacheTask<Long, Void>(ctx, listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ)) {

        private var lastError: Exception? = null

        /**
         * Only the first parameter is used as the route ID, and the export goes into the base
         * class's cacheDir; an empty parameter list returns null.
         */
        override fun doInBackground(vararg params: Long?): File? {
            params.let { arr ->
                if (arr.isEmpty()) return null
                return try {
                    val routeId = arr[0]!!
                    val store = RouteStore.get(activity2)
                    store.exportRoutes(activity2, format!!, cacheDir, routeId)
                } catch (e: IOException) {
                    lastError = e
                    AppLog.e(e)
                    null
                }
            }
        }

        override fun postResult(result: File?) {
            super.postResult(result)

            if (result != null) {
                var fName = result.name
                // A blank file name is replaced by the localized route label before being passed
                // to FileSharing.shareFile with the share title.
                fName = if (fName.isNotBlank()) fName.trim() else TextFormatter.getAppString(activity2, R.string.route)
                FileSharing.shareFile(activity2, result, activity2.getString(R.string.share), fName)
            } else {
                lastError?.let { showError(it) }
            }
        }
    }

    /**
     * The companion is the singleton holder. RouteStore.get(context), as used by both tasks,
     * returns the shared instance built through the private constructor.
     */
    companion object : SingletonHolder<RouteStore, Context>(::RouteStore) {
        /**
         * Projection for queryRoutes, listing every routes column it reads into a summary.
         */
        private val ROUTE_COLUMNS = arrayOf(
                "_id",
                "name",
                "activity",
                "desc",
                "icon",
                "distance",
                "points",
                "time",
                "elev",
                "src",
                "imported",
                "itemType",
                "parentId",
                "global_id")

        private val POINT_COLUMNS = arrayOf(
                "route_id",
                "lat",
                "lon",
                "alt",
                "label")

        private val CONTOUR_COLUMNS = arrayOf(
                "route_id",
                "lat",
                "lon",
                "alt")

        private val INSTRUCTION_COLUMNS = arrayOf(
                "_id",
                "route_id",
                "txt",
                "distance",
                "rtime",
                "interval",
                "sign"
        )

        /**
         * Returns the array itself, so callers share the same instance that queryRoutes uses.
         */
        fun getRouteColumns(): Array<String> {
            return ROUTE_COLUMNS
        }

        fun getInstructionColumns(): Array<String> {
            return INSTRUCTION_COLUMNS
        }
    }
}
