/*
 * Reads GPX XML through a SAX handler and feeds tracks, routes and waypoints into a TrackBuilder,
 * reporting each finished element to an optional listener. SaxImporter asks createHandler for a
 * handler and runs the parse. startElement resets per-element state and opens a text buffer,
 * characters fills that buffer, and endElement converts the text and hands finished points and
 * items to the builder. Coordinates, elevation, speed and time are kept in handler fields between
 * the start and end of each point, while three validity flags summarize a whole track.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.IsoDateFormat;

import java.text.ParseException;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * GPX XML file importer.
 */
public final class GpxImporter extends SaxImporter {

    /**
     * When false, time elements are never parsed, so every point reaches the builder with a null
     * time.
     */
    private final boolean requireTime;

    public GpxImporter() {
        this(false);
    }

    public GpxImporter(boolean requireTime) {
        super();
        this.requireTime = requireTime;
    }

    @Override
    public DefaultHandler createHandler(TrackBuilder dCol, ElementListener listener) {
        return newHandler(dCol, listener);
    }

    public GpxHandler newHandler(TrackBuilder dCol, ElementListener listener) {
        return new GpxHandler(dCol, listener, requireTime);
    }

    public static final class GpxHandler extends DefaultHandler {

        private final TrackBuilder collector;
        private final ElementListener listener;
        private final boolean requireTime;

        private boolean inName, inDesc, inTrk, inTrkseg, inEle, inTime, inSpeed,
                inTrkpt, inRte, inRtept, inWpt;
        /**
         * A new builder is made at the start of each name, desc, ele, time or speed element, so
         * text never carries over from an earlier element. Text is appended because SAX may split
         * one text node over several characters calls.
         */
        private StringBuilder textBuffer;
        private double lat, lon;
        private boolean hasElevation;
        private float elevation;
        private String trackName, description;
        private Date time;
        /**
         * Each flag starts true and is cleared by any track point that lacks its value or whose
         * value fails to parse. The flags are passed to endTrack and set back to true after each
         * track.
         */
        private boolean timesValid, elevationsValid, speedsValid;
        private GeoPosition currentPoint;
        private boolean hasSpeed;
        private float speed;

        public GpxHandler(TrackBuilder dCol, ElementListener listener, boolean requireTimeFlag) {
            super();
            this.collector = dCol;
            this.listener = listener;
            this.requireTime = requireTimeFlag;
            this.timesValid = true;
            this.elevationsValid = true;
            this.speedsValid = true;
        }

        private void parseLatLon(Attributes attributes) {
            String latStr = attributes.getValue("lat");
            String lonStr = attributes.getValue("lon");

            // If either attribute is missing, lat and lon keep the values of the previous point. A
            // malformed number throws NumberFormatException out of the parse.
            if (latStr != null && lonStr != null) {
                lat = Double.parseDouble(latStr);
                lon = Double.parseDouble(lonStr);
            }
        }

        private void notifyElement(ElementListener.ElementType type) {
            if (listener != null) {
                listener.onElement(type);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (inName || inDesc || inEle || inTime || inSpeed) {
                textBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            // Every name element, including one nested in a point, overwrites trackName, so the
            // enclosing element uses whichever name ended last.
            if ("name".equals(localName)) {
                trackName = textBuffer.toString().trim();
                inName = false;
            } else if ("desc".equals(localName)) {
                description = textBuffer.toString().trim();
                inDesc = false;
            } else if ("ele".equals(localName)) {
                try {
                    elevation = Float.parseFloat(textBuffer.toString().trim());
                    hasElevation = true;
                } catch (NumberFormatException e) {
                    AppLog.logException(e);
                    elevationsValid = false;
                }
                inEle = false;
            } else if ("time".equals(localName) && requireTime) {
                try {
                    this.time = IsoDateFormat.parseIso(textBuffer.toString());
                } catch (ParseException e) {
                    AppLog.logException(e);
                    timesValid = false;
                }
                inTime = false;
            } else if ("speed".equals(localName)) {
                try {
                    this.speed = Float.parseFloat(textBuffer.toString().trim());
                    hasSpeed = true;
                } catch (NumberFormatException e) {
                    AppLog.logException(e);
                    speedsValid = false;
                }
                inSpeed = false;
            } else if ("trk".equals(localName)) {
                // Example: if the second of a track's two points has no ele element, this call
                // receives elevationsValid false. The flags then reset so that the next track
                // starts valid again.
                this.collector.endTrack(trackName == null ? "" : trackName, description, timesValid, elevationsValid, speedsValid, false);
                timesValid = elevationsValid = speedsValid = true;
                notifyElement(ElementListener.ElementType.Track);
                inTrk = false;
            } else if (localName.equalsIgnoreCase("trkseg")) {
                notifyElement(ElementListener.ElementType.Tracksegment);
                inTrkseg = false;
            } else if ("trkpt".equals(localName)) {
                // The coordinates come from currentPoint, built when the point started. The checks
                // and resets that follow keep one point's elevation, speed and time from leaking
                // into the next point.
                this.collector.addPoint(currentPoint.getLatitude(), currentPoint.getLongitude(), hasElevation, elevation, time, hasSpeed, speed, false, 0);
                if (requireTime && time == null)
                    timesValid = false;
                time = null;

                if (!hasElevation)
                    elevationsValid = false;

                if (!hasSpeed)
                    speedsValid = false;
                hasElevation = false;
                hasSpeed = false;
                inTrkpt = false;
            } else if ("rte".equals(localName)) {
                this.collector.endTrack(trackName, description, false, false, false, false);
                notifyElement(ElementListener.ElementType.Route);
                inRte = false;
            } else if ("rtept".equals(localName)) {
                // Route points carry no time or speed, and endTrack for a route receives false for
                // every validity flag.
                this.collector.addPoint(currentPoint.getLatitude(), currentPoint.getLongitude(), hasElevation, elevation, null, false, 0f, false, 0);
                hasElevation = false;
                inRtept = false;
            } else if ("wpt".equals(localName)) {
                // A waypoint without a time gets -1 as its timestamp. Its name and description are
                // the last ones read inside it, because startElement cleared both when the
                // waypoint opened.
                WayPoint wp = new WayPoint(trackName, lat, lon, time != null ? time.getTime() : -1);
                if (description != null)
                    wp.setDescription(description);

                if (hasElevation)
                    wp.setAltitude(elevation);

                this.collector.addWaypoint(wp);
                notifyElement(ElementListener.ElementType.Waypoint);
                this.inWpt = false;
            }
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);

            if ("name".equals(localName)) {
                textBuffer = new StringBuilder();
                inName = true;
            } else if ("desc".equals(localName)) {
                textBuffer = new StringBuilder();
                inDesc = true;
            } else if ("ele".equals(localName)) {
                textBuffer = new StringBuilder();
                inEle = true;
            } else if ("time".equals(localName)) {
                textBuffer = new StringBuilder();
                inTime = true;
            } else if ("speed".equals(localName)) {
                textBuffer = new StringBuilder();
                inSpeed = true;
            } else if ("trk".equals(localName)) {
                inTrk = true;
                // Cleared so that a track without its own name ends with an empty name rather than
                // the previous track's name.
                trackName = description = null;
            } else if ("trkseg".equals(localName)) {
                // The builder is told about the new segment before any of its points arrive.
                this.collector.trackSegmentParsed(null);
                inTrkseg = true;
            } else if ("trkpt".equals(localName)) {
                parseLatLon(attributes);
                currentPoint = new GeoPosition(lat, lon);
                inTrkpt = true;
            } else if ("rte".equals(localName)) {
                inRte = true;
            } else if ("rtept".equals(localName)) {
                parseLatLon(attributes);
                currentPoint = new GeoPosition(lat, lon);
                inRtept = true;
            } else if ("wpt".equals(localName)) {
                parseLatLon(attributes);
                inWpt = true;
                // Clears values left by earlier points, so a waypoint keeps only the elevation and
                // time read inside it.
                hasSpeed = hasElevation = false;
                time = null;
                trackName = description = null;
            }
        }
    }
}
