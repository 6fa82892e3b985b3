/*
 * Reads an MBTiles SQLite database once, in the constructor. First the key/value rows of the
 * metadata table fill the name, format, bounds, description and zoom fields. Then the tile column
 * and row extents at maxZoom are converted to longitudes and latitudes with TileMath at 256-pixel
 * tiles and stored as tileBounds. Any exception is logged, fields keep what they had reached, and
 * the open cursor is closed.
 */
package com.miberen.mapapp

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.util.AppLog
import kotlin.math.pow

/**
 * Parse metadata from a mbtiles database.
 */
class MbTilesMetadata(private val db: SQLiteDatabase) {

    private var name: String? = null
    private var format: String? = null
    private var metadataBounds: BBox? = null
    private var description: String? = null

    /**
     * Min zoom
     */
    var minZoom: Int = 0
        private set

    /**
     * Max zoom
     */
    var maxZoom: Int = 0
        private set

    private var minColumn: Int = 0
    private var maxColumn: Int = 0
    private var minRow: Int = 0
    private var maxRow: Int = 0

    /**
     * Bounds calculated of the tiles in the db.
     */
    var tileBounds: BBox? = null
        private set


    init {
        var cs: Cursor? = null
        try {
            cs = db.query("metadata", arrayOf("name", "value"), null, null, null, null, null)
            val c = cs!!
            while (c.moveToNext()) {
                val name = c.getString(c.getColumnIndex("name"))
                val value = c.getString(c.getColumnIndex("value"))

                // Rows with a null key are skipped, and keys not listed below are ignored.
                if (name == null) continue

                when (name) {
                    "name" -> this.name = value
                    "format" -> this.format = value
                    "bounds" -> {
                        // The comma list is read from the end, so the fourth token becomes minX
                        // and the first becomes maxY; fewer than four tokens leaves metadataBounds
                        // null.
                        val tokens = value.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (tokens.size >= 4) {
                            val minX = tokens[3].toDouble()
                            val minY = tokens[2].toDouble()
                            val maxX = tokens[1].toDouble()
                            val maxY = tokens[0].toDouble()
                            this.metadataBounds = BBox(minX, minY, maxX, maxY)
                        }
                    }
                    "description" -> this.description = value
                    "minzoom" -> minZoom = value.toInt()
                    "maxzoom" -> maxZoom = value.toInt()
                }
            }
            c.close()

            val tm = TileMath()

            var minColumnLon = Double.MAX_VALUE
            var maxColumnLon = Double.MIN_VALUE
            var minRowLat = Double.MAX_VALUE
            var maxRowLat = Double.MIN_VALUE
            // Every extent query uses maxZoom, which stays 0 if the metadata has no maxzoom row.
            cs = db.rawQuery("select min(tile_column) from tiles where zoom_level=?", arrayOf(maxZoom.toString()))
            if (cs!!.moveToFirst()) {
                minColumn = cs.getInt(0)
                minColumnLon = tm.tileXToLon(minColumn.toLong(), maxZoom, 256)
            }
            cs.close()

            cs = db.rawQuery("select max(tile_column) from tiles where zoom_level=?", arrayOf(maxZoom.toString()))
            if (cs!!.moveToFirst()) {
                maxColumn = cs.getInt(0)
                // The column is increased by one, so the longitude is taken at the right edge of
                // the last column.
                maxColumnLon = tm.tileXToLon(maxColumn.toLong() + 1, maxZoom, 256)
            }
            cs.close()

            // Tiles per axis at maxZoom: for example, zoom 3 gives 8.
            val nTiles: Int = 2.0.pow(maxZoom.toDouble()).toInt()

            // tile rows are counted from the south, flip them to count from the north
            cs = db.rawQuery("select min(tile_row) from tiles where zoom_level=?", arrayOf(maxZoom.toString()))
            if (cs!!.moveToFirst()) {
                // Example with maxZoom 2, nTiles 4: a minimum tile_row of 1 gives minRow 3.
                minRow = nTiles - cs.getInt(0)
                minRowLat = tm.tileYToLat(minRow.toLong(), maxZoom, 256)
            }
            cs.close()

            cs = db.rawQuery("select max(tile_row) from tiles where zoom_level=?", arrayOf(maxZoom.toString()))
            if (cs!!.moveToFirst()) {
                // With the same numbers, a maximum tile_row of 2 gives maxRow 4 - 1 - 2 = 1.
                maxRow = nTiles - 1 - cs.getInt(0)
                maxRowLat = tm.tileYToLat(maxRow.toLong(), maxZoom, 256)
            }
            cs.close()

            tileBounds = BBox(maxRowLat, maxColumnLon, minRowLat, minColumnLon)

        } catch (e: Exception) {
            AppLog.logException(e)
        } finally {
            // Closes the cursor that was open if an exception was thrown partway through.
            cs?.close()
        }
    }
}
