/*
 * Turns a KML document into waypoints and tracks on a TrackBuilder by handling SAX start and end
 * events. startElement sets nesting flags and fresh buffers, characters fills them, and endElement
 * turns the buffered text into values. Coordinates inside a Placemark are held until the Placemark
 * ends. There, one point becomes a waypoint and several become a track. A gx:Track gathers
 * coordinates, times, speeds and accuracies in parallel lists and ends one track. Coordinates
 * outside any Placemark go straight to the collector, and they are closed as one track at the end
 * of the kml element if no track was ended before.
 */
package com.miberen.mapapp.xml

import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.IsoDateFormat
import com.miberen.mapapp.util.StringUtils
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date
import java.util.HashMap

/**
 * Providing a SAX handler for KML files.
 *
 */
class KmlHandlerFactory : SaxImporter() {

    /**
     * Goes through createKmlHandler, so each call gets a new handler whose parse state starts
     * empty.
     */
    override fun createHandler(collector: TrackBuilder, listener: ElementListener?): DefaultHandler {
        return createKmlHandler(collector, listener)
    }

    /**
     * Creates the SAX handler.
     *
     * @param collector The track builder that will collect the info from the KML file.
     * @param listener Optional listener that will be called when parsed elements are added to the [TrackBuilder]
     */
    fun createKmlHandler(collector: TrackBuilder, listener: ElementListener?) = KmlSaxHandler(collector, listener)

    /**
     * Result of extractNameDesc; either field stays null when no matching key is found.
     */
    private class NameDescription {
        var name: String? = null
        var description: String? = null
    }

    /**
     * All parse state lives in fields, so one instance follows one document's event stream.
     */
    class KmlSaxHandler(private val collector: TrackBuilder,
                        private val listener: ElementListener?) : DefaultHandler() {

        /**
         * Nesting flags are set in startElement and cleared in endElement for the same element
         * name.
         */
        private var inFolder: Boolean = false
        private var inPlacemark: Boolean = false
        private var inMultiGeometry: Boolean = false
        private var inLineString: Boolean = false
        private var inCoordinates: Boolean = false
        private var inMultiTrack: Boolean = false
        private var inGxTrack: Boolean = false
        private var inGxCoord: Boolean = false
        private var inAccuracy: Boolean = false
        private var inSpeed: Boolean = false

        /**
         * Receives character data while inside coordinates or gx:coord; a new buffer is made at
         * the start of each such element.
         */
        private var coordBuf: StringBuilder? = null
        /**
         * Replaced at the start of every text-collecting element, so it holds only that element's
         * text.
         */
        private var valueBuf: StringBuilder? = null

        /**
         * Set from name elements outside a Placemark; at the end of kml it names the loose-point
         * track.
         */
        private var placemarkName: String? = null
        /**
         * Holds only the first name met inside a Folder; cleared at each Folder start.
         */
        private var folderName: String? = null
        private var name: String? = null
        private var description: String? = null
        /**
         * Starts as a list so that a when element outside a gx:Track does not fail; replaced at
         * each gx:Track start.
         */
        private var whenTimes: ArrayList<String>? = ArrayList()
        /**
         * Stays null until a gx:SimpleArrayData named "accuracy" or "speed" opens, so an absent
         * array counts as missing.
         */
        private var accuracies: ArrayList<Double>? = null
        private var speeds: ArrayList<Double>? = null

        /**
         * Created at each coordinates start and dropped at the end of each Placemark.
         */
        private var placemarkPoints: ArrayList<GeoPosition>? = null
        private var trackPoints: ArrayList<GeoPosition>? = null
        /**
         * Counts the tracks ended so far; the kml end uses zero to decide whether to close loose
         * points.
         */
        private var placemarkCount: Int = 0

        /**
         * Created at each ExtendedData start and cleared at each Placemark start; keys are
         * SimpleData name attributes.
         */
        private var extendedData: HashMap<String, String>? = null
        private var dataName: String? = null

        private var collectingText: Boolean = false

        /**
         * Extract a name and a description from the ExtendedData element of the Placemark.
         */
        private fun extractNameDesc(map: HashMap<String, String>?): NameDescription {
            // Keys are matched without regard to case. The last key containing "name" or "desc" in
            // map iteration order wins.
            val result = NameDescription()
            map?.run {
                if (size > 0) {
                    var descCount = 0
                    for (key in keys) {
                        if (key.lowercase().contains("name")) {
                            result.name = this[key]
                        }
                        if (key.lowercase().contains("desc")) {
                            result.description = this[key]
                            descCount++
                        }
                    }

                    // With no name key and two or more desc keys, the first desc value in
                    // iteration order becomes the description and the last becomes the name. For
                    // example, with desc1=A then desc2=B, the result is name B and description A.
                    if (result.name == null && descCount > 1) {
                        for (key in keys) {
                            if (key.lowercase().contains("desc")) {
                                val tmp = this[key]
                                if (result.description != null) {
                                    result.name = result.description
                                    result.description = tmp
                                }
                                break
                            }
                        }
                    }
                }
            }

            return result
        }

        /**
         * SAX may split one text node over several calls, so the text is appended rather than
         * assigned.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (inCoordinates) {
                coordBuf!!.append(ch, start, length)
            } else if (inGxCoord) {
                coordBuf!!.append(ch, start, length)
            }

            if (collectingText) {
                valueBuf!!.append(ch, start, length)
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            val el = qName.lowercase()
            when (el) {
                "linestring" -> inLineString = false
                "coordinates" -> {
                    inCoordinates = false
                    // Inside a Placemark the points are only buffered, because the Placemark end
                    // decides waypoint or track. Here a parse exception is not caught.
                    if (inPlacemark) {
                        val allPoints = coordBuf!!.toString().trim { line -> line <= ' ' }
                        // After trimming, each run of whitespace separates one coordinate entry.
                        val coords = allPoints.split("\\s+".toRegex()).dropLastWhile { line -> line.isEmpty() }.toTypedArray()
                        for (entry in coords) {
                            val pos = KmlUtils.parseCommaCoordinates(entry)
                            placemarkPoints!!.add(pos)
                        }
                    } else {
                        // Loose points are added with no time, speed or accuracy. A failed entry
                        // is logged, and the rest of this block is skipped.
                        try {
                            val allPoints = coordBuf!!.toString().trim { line -> line <= ' ' }
                            val coords = allPoints.split("\\s+".toRegex()).dropLastWhile { line -> line.isEmpty() }.toTypedArray()
                            for (entry in coords) {
                                val pos = KmlUtils.parseCommaCoordinates(entry)
                                collector.addPoint(pos.latitude, pos.longitude, true, pos.altitude, null, false, 0.0, false, 0.0)
                            }
                        } catch (e: Exception) {
                            AppLog.logException(e)
                        }

                    }
                }
                "description" -> {
                    val desc = valueBuf!!.toString()
                    // some descriptions contain HTML code. Skip these...
                    if (!desc.startsWith("<") && !desc.endsWith(">")) {
                        description = desc
                    }
                }
                "name" -> {
                    // name always updates the current name. Outside a Placemark it also becomes
                    // placemarkName, and the first one in a Folder names the collector.
                    if (!inPlacemark) {
                        placemarkName = valueBuf!!.toString()
                    }
                    if (inFolder && folderName == null) {
                        folderName = valueBuf!!.toString()
                        collector.setName(folderName)
                    }
                    name = valueBuf!!.toString()
                }
                "folder" -> inFolder = false
                "multigeometry" -> inMultiGeometry = false
                "gx:multitrack" -> inMultiTrack = false
                "gx:track" -> {
                    var hasTimes = false
                    var hasSpeeds = false
                    var hasAccuracies = false

                    // Each parallel list is used only if its length equals the point count. For
                    // example, 5 coords, 5 whens and 4 speeds give times but no speeds (speed 0.0,
                    // flag false).
                    val cnt = trackPoints?.size ?: 0
                    if (trackPoints != null) {
                        hasTimes = whenTimes != null && cnt == whenTimes!!.size
                        hasSpeeds = speeds != null && cnt == speeds!!.size
                        hasAccuracies = accuracies != null && cnt == accuracies!!.size
                    }

                    for (i in 0 until cnt) {
                        val pos = trackPoints!![i]
                        var date: Date? = null
                        try {
                            // An unparseable time is logged, and that point gets a null date.
                            if (hasTimes) date = IsoDateFormat.parseIso(whenTimes!![i])
                        } catch (e: ParseException) {
                            AppLog.logException(e)
                        }

                        val speed = if (hasSpeeds) speeds!![i] else 0.0
                        val accuracy = if (hasAccuracies) accuracies!![i] else 0.0
                        collector.addPoint(pos.latitude, pos.longitude, true, pos.altitude, date, hasSpeeds, speed, hasAccuracies, accuracy)
                    }
                    // A missing name becomes "Unnamed" and a missing description becomes an empty
                    // string.
                    collector.endTrack(name ?: "Unnamed", description ?: "", hasTimes, true, hasSpeeds, hasAccuracies)
                    listener?.onElement(ElementListener.ElementType.Track)
                    placemarkCount++

                    inGxTrack = false
                }
                "gx:coord" -> {
                    // Space-separated coordinates are taken only inside a gx:Track.
                    if (inGxTrack) {
                        val coord = KmlUtils.parseSpaceCoordinates(coordBuf!!.toString())
                        trackPoints!!.add(coord)
                    }
                    inGxCoord = false
                }
                "gx:value" -> {
                    // The value goes to whichever SimpleArrayData list is open. A bad number is
                    // logged and dropped, which shortens that list so the length check at the
                    // gx:Track end turns the array off.
                    if (inAccuracy || inSpeed) {
                        try {
                            val v = java.lang.Double.parseDouble(valueBuf!!.toString())
                            (if (inAccuracy) accuracies else speeds)!!.add(v)
                        } catch (e: NumberFormatException) {
                            AppLog.logException(e)
                        }

                    }
                }
                "gx:simplearraydata" -> {
                    if (inAccuracy) {
                        inAccuracy = false
                    }
                    if (inSpeed) {
                        inSpeed = false
                    }
                }
                "when" -> whenTimes!!.add(valueBuf!!.toString())
                "extendeddata" -> {
                    // the values are collected from the nested SimpleData elements
                }
                "simpledata" -> if (extendedData != null && StringUtils.isNotEmpty(dataName)) {
                    // A later SimpleData with the same name overwrites the earlier value.
                    extendedData!![dataName!!] = valueBuf!!.toString()
                }
                "placemark" -> {
                    inPlacemark = false

                    // Zero or no points add nothing. Exactly one point becomes a waypoint, and
                    // more points become an untimed track.
                    placemarkPoints?.run {
                        if (size == 1) {
                            val nd = extractNameDesc(extendedData)
                            val pos = this[0]

                            // The name element wins over an ExtendedData name, and the description
                            // element wins over an ExtendedData description. Altitude is copied
                            // only when set.
                            val wp = WayPoint(name ?: "", pos.latitude, pos.longitude, -1L)
                            if (name == null && nd.name != null) {
                                wp.name = nd.name
                            }
                            if (description != null) {
                                wp.description = description
                            } else if (nd.description != null) {
                                wp.description = nd.description
                            }
                            if (pos.isAltitudeSet) {
                                wp.altitude = pos.altitude.toFloat()
                            }
                            collector.addWaypoint(wp)

                            listener?.onElement(ElementListener.ElementType.Waypoint)

                        } else if (size > 1) {

                            this.forEach { coord ->
                                collector.addPoint(coord.latitude, coord.longitude, true, coord.altitude, null, false, 0.0, false, 0.0)
                            }
                            placemarkCount++

                            collector.endTrack(name, "", false, true, false, false)

                            listener?.onElement(ElementListener.ElementType.Track)
                        }
                    }
                    // the points belong to this placemark only
                    placemarkPoints = null
                }
                "kml" -> {
                    // Loose coordinates added outside any Placemark are closed as one track only
                    // if no Placemark or gx:Track track was ended.
                    if (placemarkCount == 0 && collector.pointCount > 0) {
                        collector.endTrack(placemarkName ?: name, "", false, true, false, false)
                    }
                }
            }

            // Any element end stops text collection. So text after a nested child closes is not
            // added to the parent's buffer.
            collectingText = false
        }

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes?) {
            when (qName.lowercase()) {
                "linestring" -> inLineString = true
                "coordinates" -> {
                    coordBuf = StringBuilder()
                    placemarkPoints = ArrayList()
                    inCoordinates = true
                }
                "description", "name", "when", "gx:value" -> collectingText = true
                "gx:track" -> {
                    // Resets the parallel lists. Speeds and accuracies stay null until their
                    // arrays are declared.
                    whenTimes = ArrayList()
                    speeds = null
                    accuracies = null
                    trackPoints = ArrayList()
                    inGxTrack = true
                }
                "gx:multitrack" -> inMultiTrack = true
                "placemark" -> {
                    // Clears the name and the description (both null) and the extended data, so no
                    // values leak from the previous Placemark.
                    name = null
                    description = name
                    extendedData = null
                    inPlacemark = true
                }
                "multigeometry" -> inMultiGeometry = true
                "gx:coord" -> {
                    coordBuf = StringBuilder()
                    inGxCoord = true
                }
                "folder" -> {
                    folderName = null
                    inFolder = true
                }
                "extendeddata" -> extendedData = HashMap()
                "simpledata" -> {
                    // SimpleData needs an attributes object here.
                    dataName = attributes!!.getValue("name")
                    collectingText = true
                }
                "gx:simplearraydata" -> attributes?.run {
                    val name = getValue("name")
                    if ("accuracy" == name) {
                        accuracies = ArrayList()
                        inAccuracy = true
                    } else if ("speed" == name) {
                        speeds = ArrayList()
                        inSpeed = true
                    }
                }
            }

            // Flags set just above get a fresh buffer; other elements leave the last buffer in
            // place.
            if (collectingText) {
                valueBuf = StringBuilder()
            }
        }
    }
}
