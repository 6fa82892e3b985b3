/*
 * Builds KML markup as strings or writes it to a Writer, packs a finished KML file into a KMZ zip,
 * and parses KML coordinate text into GeoPosition objects. The style and field builders return
 * text that the caller places in a document, while the write methods emit ExtendedData blocks
 * directly, each made of Data entries produced through writeData. The parse methods feed a new
 * GeoPosition through writeCoordinates with either a comma or a space separator. The formatted
 * values all share the one options instance held by this singleton object.
 */
package com.miberen.mapapp.xml

import android.content.Context
import com.miberen.mapapp.model.NamedPlace
import com.miberen.mapapp.model.RouteSummary
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.FileUtils
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.UnitFormatter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Writer
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.zip.ZipOutputStream

/**
 * Helpers for writing and parsing KML fragments.
 */
object KmlUtils {

    /** Shared formatting options for unit values. */
    private val options = FormattedValue()

    @JvmOverloads
    fun lineStyle(styleId: String = "track", color: Int = 0xccffaa55.toInt(), width: Float = 5f, withIcon: Boolean = false): String {
        // Locale.US keeps a dot as the decimal separator on any device locale, and the pattern
        // keeps at most one fraction digit, so 5f prints as "5" and 3.75f prints as "3.8".
        val df = DecimalFormat("##.#", DecimalFormatSymbols(Locale.US))

        val sb = StringBuilder().apply {
            append(XmlWriter.elementWithAttribute("Style", "id", styleId))
            append(XmlWriter.openTag("LineStyle"))
            append(XmlWriter.element("color", Integer.toHexString(color)))
            append(XmlWriter.element("width", df.format(width)))
            append(XmlWriter.closeTag("LineStyle"))
            // The optional IconStyle sits in the same Style after LineStyle, so one style id
            // covers both the line and its icon.
            if (withIcon) {
                append(XmlWriter.openTag("IconStyle"))
                append(XmlWriter.floatElement("scale", 1f))
                append(XmlWriter.openTag("Icon"))
                append(XmlWriter.element("href", "http://earth.google.com/images/kml-icons/track-directional/track-0.png"))
                append(XmlWriter.closeTag("Icon"))
                append(XmlWriter.closeTag("IconStyle"))
            }
            append(XmlWriter.closeTag("Style"))
        }

        return sb.toString()
    }

    /**
     * This and redCircleStyle differ only in the icon reference and share the same hotspot.
     */
    fun greenCircleStyle(styleId: String): String {
        return iconStyle(styleId, "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1)
    }

    fun redCircleStyle(styleId: String): String {
        return iconStyle(styleId, "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1)
    }

    fun iconStyle(styleId: String, hrefVal: String, hotX: Int, hotY: Int): String {
        val sb = StringBuilder()
        sb.append(XmlWriter.elementWithAttribute("Style", "id", styleId))
        sb.append(XmlWriter.openTag("IconStyle"))
        sb.append(XmlWriter.floatElement("scale", 1f))
        sb.append(XmlWriter.openTag("Icon"))
        sb.append(XmlWriter.element("href", hrefVal))
        sb.append(XmlWriter.closeTag("Icon"))
        // The hotspot is given in pixels for both axes, so hotX and hotY are pixel offsets into
        // the icon image.
        sb.append(
            XmlWriter.emptyTagWithAttributes(
                "hotSpot",
                arrayOf("x", "y", "xunits", "yunits"),
                arrayOf(hotX.toString(), hotY.toString(), "pixels", "pixels")
            )
        )
        sb.append(XmlWriter.closeTag("IconStyle"))
        sb.append(XmlWriter.closeTag("Style"))
        // Unlike lineStyle, this output ends with a newline.
        sb.append("\n")

        return sb.toString()
    }

    /**
     * The gx: prefix only resolves in a document that declares the xmlns:gx namespace returned by
     * getNamespaces.
     */
    fun simpleArrayField(nameVal: String, typeVal: String, displayName: String): String {
        val sb = StringBuilder()
        sb.append(
            XmlWriter.openTagWithAttributes(
                "gx:SimpleArrayField",
                arrayOf("name", "type"),
                arrayOf(nameVal, typeVal)
            )
        )
        sb.append(XmlWriter.element("displayName", displayName))
        sb.append(XmlWriter.closeTag("gx:SimpleArrayField"))

        return sb.toString()
    }

    @Throws(IOException::class)
    fun writeWayPointData(ctx: Context, writer: Writer, wayPoint: WayPoint) {
        // The ExtendedData element is always written, even when there is no location and no
        // altitude and it ends up empty.
        writer.write(XmlWriter.openTag("ExtendedData"))
        wayPoint.location?.let { l ->
            val ts = l.time
            writeData(writer, "Date", DateUtil.formatDate(ctx, ts))
            writeData(writer, "Time", DateUtil.formatTime(ctx, ts))
            if (l.hasAccuracy()) {
                writeData(writer, "Accuracy", UnitFormatter.INSTANCE.formatAccuracy(l.accuracy, options).toString())
            }
        }
        // Altitude is checked apart from the location, so it is written even when location is
        // null.
        if (wayPoint.hasAltitude()) {
            writeData(writer, "Altitude", UnitFormatter.INSTANCE.formatAltitude(wayPoint.altitude.toDouble(), options).getDisplayText(ctx))
        }
        writer.write(XmlWriter.closeTag("ExtendedData"))
    }

    @Throws(IOException::class)
    fun writeRouteData(ctx: Context, writer: Writer, route: RouteSummary?) {
        // A null route writes nothing at all, not even an empty ExtendedData.
        route?.let {
            writer.write(XmlWriter.openTag("ExtendedData"))
            writeData(writer, "Activity", it.vehicle)
            writeData(writer, "Date", DateUtil.formatDate(ctx, it.timestamp))
            writeData(writer, "Time", DateUtil.formatTime(ctx, it.timestamp))
            writer.write(XmlWriter.closeTag("ExtendedData"))
        }
    }

    @Throws(IOException::class)
    fun writeTrackData(ctx: Context, writer: Writer, track: NamedPlace?) {
        // A null track writes nothing, not even the ExtendedData wrapper.
        track?.let {
            writer.write(XmlWriter.openTag("ExtendedData"))
            writeData(writer, "Activity", it.getName())
            writeData(writer, "Date", DateUtil.formatDate(ctx, it.timestamp))
            writeData(writer, "Time", DateUtil.formatTime(ctx, it.timestamp))
            // Duration is formatted from sortOrder and Distance from scale, exactly as the track
            // fields are named.
            writeData(writer, "Duration", UnitFormatter.INSTANCE.formatDuration(it.sortOrder))
            writeData(writer, "Distance", UnitFormatter.INSTANCE.formatDistanceCoarse(it.scale, options).getDisplayText(ctx))
            writer.write(XmlWriter.closeTag("ExtendedData"))
        }
    }

    /**
     * Write the KML File as KMZ.
     *
     * Important: The only content will be the doc file. The doc file is deleted afterwards if [deleteDoc] is set.
     */
    fun writeKmz(doc: File, kmzFile: File, deleteDoc: Boolean = true) {
        var zos: ZipOutputStream? = null

        // The finally block runs even when addToZip throws, so the stream is closed and the doc is
        // still deleted if deleteDoc is set. If kmzFile cannot be opened, zos stays null and only
        // the delete runs.
        try {
            val fos = FileOutputStream(kmzFile)
            zos = ZipOutputStream(fos)
            FileUtils.addToZip(zos, doc)
        } finally {
            zos?.close()
            if (deleteDoc) {
                doc.delete()
            }
        }
    }

    /**
     * Writes a Data element with the trimmed value; null or blank values are skipped.
     */
    @Throws(IOException::class)
    fun writeData(writer: Writer, dataName: String, value: String?) {
        // Trimming with it <= ' ' strips spaces and control characters at both ends, so " abc " is
        // written as "abc" and a value of only spaces is skipped.
        if (value == null || value.trim { it <= ' ' }.isEmpty()) return
        writer.write(XmlWriter.elementWithAttribute("Data", "name", dataName))
        writer.write(XmlWriter.element("value", value.trim { it <= ' ' }))
        writer.write(XmlWriter.closeTag("Data"))
    }

    fun writeCoordinates(coordString: String, position: GeoPosition, separator: String = ",") {
        try {
            // The separator is used as a regex, and only trailing empty fields are dropped.
            // "10.5,47.2,300" gives longitude 10.5, latitude 47.2 and altitude 300, while "10.5"
            // gives one field and sets nothing.
            val coords = coordString.split(separator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (coords.size >= 2) {
                // Longitude is assigned before latitude, so if the latitude fails to parse, the
                // outer catch logs it after the longitude is already set, and the altitude is
                // never tried.
                position.longitude = coords[0].toDouble()
                position.latitude = coords[1].toDouble()
            }
            if (coords.size >= 3) {
                // The altitude has its own catch, so a bad third field keeps the longitude and
                // latitude that were already parsed.
                try {
                    position.altitude = coords[2].toDouble()
                } catch (nfe: NumberFormatException) {
                    AppLog.logException(nfe)
                }

            }
        } catch (e: Exception) {
            AppLog.logException(e)
        }

    }

    private fun parseSpaceSeparated(coordString: String, position: GeoPosition) {
        writeCoordinates(coordString, position, " ")
    }

    /**
     * This array is index-aligned with getNamespaceUris, so the attribute at each position takes
     * the URI at the same position.
     */
    fun getNamespaces(): Array<String> {
        return arrayOf("xmlns", "xmlns:gx")
    }

    fun getNamespaceUris(): Array<String> {
        return arrayOf("http://earth.google.com/kml/2.2", "http://www.google.com/kml/ext/2.2")
    }

    /**
     * Any field that writeCoordinates leaves unset keeps the default of the new GeoPosition, and
     * parse failures are logged rather than thrown.
     */
    fun parseCommaCoordinates(coordString: String): GeoPosition {
        val position = GeoPosition()
        writeCoordinates(coordString, position)
        return position
    }

    fun parseSpaceCoordinates(coordString: String): GeoPosition {
        val position = GeoPosition()
        parseSpaceSeparated(coordString, position)
        return position
    }
}
